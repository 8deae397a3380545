/*
 * Checks the amount helper of the tactic investment plan: which field names it reports as header
 * and entry amounts, and how convertMoneyUnit scales only the named amount fields by a factor,
 * multiplying or dividing. The first test needs only a built plan; the second saves a plan with
 * one entry row, reloads it and converts the loaded object in place, checking after each call.
 */
package kd.pmgt.pmim.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

class TacticInvestPlanAmountHelperTest {

    private static final String PLAN = "pmim_tacticinvestplan";

    @Test
    void listsHeaderAndEntryAmountNames() {
        DynamicObject plan = TestData.build(PLAN);
        // Order matters here: the header amount comes first, then the entry amounts.
        assertEquals(Arrays.asList("totalinvestamount", "currentyearamount", "nextyearamount"),
                TacticInvestPlanAmountHelper.getAmountName(plan));
        assertEquals(Collections.singletonList("totalinvestamount"), TacticInvestPlanAmountHelper.getBillHeadAmountName(plan));
        // given keys: only those that are header amount fields
        assertEquals(Collections.singletonList("totalinvestamount"), TacticInvestPlanAmountHelper.getBillHeadAmountName(
                plan, "year", "currentyearamount", "totalinvestamount", "nokey"));
        assertEquals(Arrays.asList("currentyearamount", "nextyearamount"), TacticInvestPlanAmountHelper.getBillEntryAmountName(plan));
    }

    @Test
    void convertMoneyUnitMultipliesAndDividesNamedHeaderAndEntryAmounts() {
        DynamicObject org = TestData.save("bos_org", "name", "TA org");
        DynamicObject saved = TestData.build(PLAN, "org", org, "year", TestData.date(2101, 1, 1),
                "totalinvestamount", new BigDecimal("12345.67"));
        TestData.addRow(saved, "treeentryentity", "orgfield", org, "currentyearamount", new BigDecimal("2.50"),
                "nextyearamount", new BigDecimal("7.00"), "remark", "r");
        SaveServiceHelper.save(new DynamicObject[]{saved});
        // The conversion runs on the reloaded plan, not on the object that was saved.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(saved.getPkValue(), PLAN);
        // The row comes from the reloaded plan, so changes convertMoneyUnit makes to that plan's
        // rows show through it.
        DynamicObject row = plan.getDynamicObjectCollection("treeentryentity").get(0);
        // non-amount keys (header and entry) are skipped; entry keys are not header fields
        List<String> keys = Arrays.asList("totalinvestamount", "year", "currentyearamount", "remark");

        // With true the factor multiplies: 12345.67 × 10000 = 123456700 and 2.50 × 10000 = 25000.
        TacticInvestPlanAmountHelper.convertMoneyUnit(plan, new BigDecimal("10000"), true, keys);
        assertAmount("123456700", plan.getBigDecimal("totalinvestamount"));
        assertAmount("25000", row.getBigDecimal("currentyearamount"));
        // nextyearamount is an entry amount but is not in keys, so it stays 7.
        assertAmount("7", row.getBigDecimal("nextyearamount"));
        // remark and year are in keys but are not amounts, so they are left as they were.
        assertEquals("r", row.getString("remark"));
        assertEquals(TestData.date(2101, 1, 1), plan.getDate("year"));

        // With false the factor divides: 123456700 / 10000 = 12345.67, and 25000 / 10000 = 2.5.
        TacticInvestPlanAmountHelper.convertMoneyUnit(plan, new BigDecimal("10000"), false, keys);
        assertAmount("12345.67", plan.getBigDecimal("totalinvestamount"));
        assertAmount("2.5", row.getBigDecimal("currentyearamount"));
        assertAmount("7", row.getBigDecimal("nextyearamount"));

        // dividing first keeps every digit, so multiplying back restores the amounts
        TacticInvestPlanAmountHelper.convertMoneyUnit(plan, new BigDecimal("10000"), false, keys);
        TacticInvestPlanAmountHelper.convertMoneyUnit(plan, new BigDecimal("10000"), true, keys);
        // Worked through: 12345.67 / 10000 = 1.234567 and 2.5 / 10000 = 0.00025, and each gives
        // its old value once multiplied back.
        assertAmount("12345.67", plan.getBigDecimal("totalinvestamount"));
        assertAmount("2.5", row.getBigDecimal("currentyearamount"));
    }

    /**
     * compareTo ignores scale, so "2.5" matches a stored 2.50, where equals would not.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }
}
