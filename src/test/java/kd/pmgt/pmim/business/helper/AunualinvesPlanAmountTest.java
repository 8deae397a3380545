/*
 * Exercises AunualinvesPlanHelper against saved records. It covers strategic plan amounts,
 * approved budget volume, whether a declaration exists, invest lists per org and year, derived
 * amounts on invest rows, the project kind map, both summary builders, audit write-back and
 * switching the effective adjustment. Every test creates fresh orgs and projects and uses a year
 * no other test uses. bill builds an unsaved object so rows can be added before saved stores it,
 * reload reads stored values back, and ints turns decimal fields into exact integers for compact
 * list assertions.
 */
package kd.pmgt.pmim.business.helper;

import static kd.pmgt.pmim.business.helper.TestData.addRow;
import static kd.pmgt.pmim.business.helper.TestData.date;
import static kd.pmgt.pmim.business.helper.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Amounts, invest lists, summaries and the effective adjustment of the annual investment plan.
 */
class AunualinvesPlanAmountTest {
    /**
     * Entity keys of the declaration, special declaration, adjustment, strategic plan and project
     * proposal bills that the tests create.
     */
    private static final String DECLARE = "pmim_aunualinvestplan";
    private static final String SPECIAL = "pmim_specialdeclarainvest";
    private static final String ADJUST = "pmim_investplanadjustment";
    private static final String PLAN = "pmim_tacticinvestplan";
    private static final String PROPOSAL = "pmim_projectproposal";

    /**
     * Under JUnit 5's default per-method lifecycle, each test method gets a new instance of this
     * class and therefore a new helper.
     */
    private final AunualinvesPlanHelper helper = new AunualinvesPlanHelper();

    /**
     * Expected order of lookup: the org's own checked, effective plan total first, then its row's
     * currentyearamount in another org's plan, then zero.
     */
    @Test
    void strategicPlanAmountIsOwnPlanElseParentPlanRowElseZero() {
        DynamicObject parent = org(), own = org(), child = org(), none = org();
        // The parent's plan has rows for own and child. own also has a plan of its own, and that
        // total of 500 is expected to win over its row value of 11.
        DynamicObject plan = bill(PLAN, parent, 2151, "billstatus", "C", "effectivestatus", "1",
                "totalinvestamount", 900);
        addRow(plan, "treeentryentity", "orgfield", own, "currentyearamount", 11);
        addRow(plan, "treeentryentity", "orgfield", child, "currentyearamount", 70);
        saved(plan);
        saved(bill(PLAN, own, 2151, "billstatus", "C", "effectivestatus", "1", "totalinvestamount", 500));
        // Unchecked or not effective plans are not read.
        saved(bill(PLAN, none, 2151, "billstatus", "B", "effectivestatus", "1", "totalinvestamount", 1));
        saved(bill(PLAN, none, 2151, "billstatus", "C", "effectivestatus", "0", "totalinvestamount", 2));

        assertEquals(900, helper.getAnnualStrategicPlanAmt(2151, parent).intValue());
        assertEquals(500, helper.getAnnualStrategicPlanAmt(2151, own).intValue());
        assertEquals(70, helper.getAnnualStrategicPlanAmt(2151, child).intValue());
        // none has only a plan in status B and a plan that is not effective, so the expected
        // result falls through to zero.
        assertEquals(0, helper.getAnnualStrategicPlanAmt(2151, none).intValue());
    }

    /**
     * Volume is the checked declaration's investbudamt plus the checked specials' amounts, unless
     * an effective adjustment exists, in which case that adjustment's investbudamtafadjust is used
     * alone.
     */
    @Test
    void approvalVolumeIsEffectiveAdjustmentElseDeclarationPlusSpecials() {
        DynamicObject org = org();
        saved(bill(DECLARE, org, 2152, "billstatus", "C", "investbudamt", 1000));
        saved(bill(SPECIAL, org, 2152, "billstatus", "C", "investbudamt", 200));
        saved(bill(SPECIAL, org, 2152, "billstatus", "C", "investbudamt", 300));
        saved(bill(SPECIAL, org, 2152, "billstatus", "B", "investbudamt", 999));
        // This adjustment has no effectivestatus "1", so it is ignored. The expected result is
        // 1000 + 200 + 300 = 1500, leaving out the status B special's 999 and this 777.
        saved(bill(ADJUST, org, 2152, "billstatus", "C", "investbudamtafadjust", 777));
        assertEquals(1500, helper.getAnnualApprovalBudVol(2152, org).intValue());

        // Once an adjustment is effective, its 1800 is expected to replace the whole sum.
        saved(bill(ADJUST, org, 2152, "billstatus", "C", "effectivestatus", "1", "investbudamtafadjust", 1800));
        assertEquals(1800, helper.getAnnualApprovalBudVol(2152, org).intValue());
    }

    /**
     * A declaration counts only for its own org and year, and only in status C or D.
     */
    @Test
    void hasInvestDeclareOnlyForCheckedOrDDeclarationOfTheYear() {
        DynamicObject org = org(), other = org();
        saved(bill(DECLARE, org, 2153, "billstatus", "B"));
        saved(bill(DECLARE, org, 2154, "billstatus", "C"));
        saved(bill(DECLARE, other, 2153, "billstatus", "D"));

        // org's declaration for this year is in status B, while its checked one belongs to the
        // next year.
        assertFalse(helper.judgeHasInvestDeclare(2153, org));
        assertTrue(helper.judgeHasInvestDeclare(2154, org));
        assertTrue(helper.judgeHasInvestDeclare(2153, other));
    }

    /**
     * Checks which rows make up the annual, special and adjust lists, and how a reported row is
     * replaced.
     */
    @Test
    void investListTakesPassedRowsAndReplacesReportedRowsByTheirPassedRows() {
        DynamicObject org = org(), p1 = project(), p2 = project(), p3 = project();
        DynamicObject declare = bill(DECLARE, org, 2155, "billstatus", "C");
        // p1 passes, p2 is rejected, and p3 is only reported, so p3's row is expected to come from
        // another declaration.
        row(declare, p1, "pass", 1);
        row(declare, p2, "unpass", 2);
        row(declare, p3, "report", 3);
        saved(declare);
        // The reported project passed in the parent's declaration of that year.
        DynamicObject upper = bill(DECLARE, org(), 2155, "billstatus", "D");
        // upper belongs to an org created with no parent link, yet its row amount of 33 is
        // expected in org's annual list.
        row(upper, p3, "pass", 33);
        saved(upper);
        DynamicObject special = bill(SPECIAL, org, 2155, "billstatus", "C");
        row(special, project(), "pass", 4);
        row(special, p2, "unpass", 5);
        saved(special);

        Map<String, List<DynamicObject>> lists = helper.getInvestListByOrgYear(2155, org);
        // Annual keeps the passed row 1 and the replacement 33, and drops the rejected 2.
        assertEquals(Arrays.asList(1, 33), ints(lists.get("annual"), "inventry_approveamt"));
        // Special keeps only its passed row, 4, and leaves out the rejected 5.
        assertEquals(Arrays.asList(4), ints(lists.get("special"), "inventry_approveamt"));
        // No adjust key is present while no effective adjustment exists.
        assertFalse(lists.containsKey("adjust"));

        // An effective adjustment replaces the declaration; specials stay.
        DynamicObject adjust = bill(ADJUST, org, 2155, "billstatus", "C", "effectivestatus", "1");
        addRow(adjust, "investentry", "approvalcon", "pass", "yearapproveamt", 7);
        addRow(adjust, "investentry", "approvalcon", "unpass", "yearapproveamt", 8);
        saved(adjust);
        lists = helper.getInvestListByOrgYear(2155, org);
        // With an effective adjustment, only its passed row 7 forms the adjust list, annual
        // disappears, and special is unchanged.
        assertEquals(Arrays.asList(7), ints(lists.get("adjust"), "yearapproveamt"));
        assertFalse(lists.containsKey("annual"));
        assertEquals(Arrays.asList(4), ints(lists.get("special"), "inventry_approveamt"));
    }

    /**
     * Checks the amounts packageInvestList derives onto adjustment rows, and how proposal rows
     * take on the budget use of their approvals' projects.
     */
    @Test
    void investListRowsGetUsedBudgetAndOwnAndExternalFunds() {
        DynamicObject org = org(), p = project(), other = project();
        // This contract is signed twice within the year, and the expected totals count its 100
        // once.
        DynamicObject signed = contract(p, "out", 100);
        save("pmct_contsign", "contract", signed, "signdate", date(2156, 2, 1));
        save("pmct_contsign", "contract", signed, "signdate", date(2156, 5, 1));
        save("pmct_contsign", "contract", contract(p, "out", 50), "signdate", date(2150, 1, 1));
        // An incoming contract, so its 999 is expected in neither total.
        save("pmct_contsign", "contract", contract(p, "in", 999), "signdate", date(2156, 1, 1));
        save("pmco_procostsplit", "project", p, "billstatus", "C", "auditdate", date(2156, 3, 1),
                "totalcostamt", 30);
        // A split in status B, so its 999 is not expected to count.
        save("pmco_procostsplit", "project", p, "billstatus", "B", "auditdate", date(2156, 3, 1),
                "totalcostamt", 999);
        // Only p's entry amount of 20 from this multi-project split is expected to count; other's
        // 7 is not.
        DynamicObject multi = TestData.build("pmco_procostsplit", "billstatus", "C", "enablemultipro", true,
                "auditdate", date(2156, 3, 1));
        addRow(multi, "procostsplitentry", "entryproject", p, "costamt", 20);
        addRow(multi, "procostsplitentry", "entryproject", other, "costamt", 7);
        saved(multi);
        // The approved proposal links to an approval of p, so its row is expected to show p's
        // budget use.
        DynamicObject approved = TestData.build(PROPOSAL, "bizstatus", "approval");
        addRow(approved, "project", "fbasedataid", save("pmas_pro_approval", "pro", p));
        saved(approved);
        // This proposal has no approval rows, and its row is expected to show zero use.
        DynamicObject unapproved = save(PROPOSAL, "bizstatus", "unapproval");

        DynamicObject declare = bill(DECLARE, org, 2156, "billstatus", "C");
        DynamicObject first = row(declare, p, "pass", 10);
        first.set("projcetbugappamt", 100);
        addRow(first, "funsourceentry", "fundsourcetype", fundType("ownfunds"), "entryamt", 60,
                "currententryamt", 6);
        addRow(first, "funsourceentry", "fundsourcetype", fundType("bank"), "entryamt", 40,
                "currententryamt", 4);
        for (DynamicObject proposal : Arrays.asList(approved, unapproved)) {
            addRow(declare, "inventry", "projecttype", "pmim_proposalbill_f7", "projectno", proposal,
                    "inventry_declaretype", "addnew", "inventry_approvalcon", "pass");
        }
        saved(declare);

        DynamicObjectCollection entries = entries();
        // Filled from the annual list: one entry for p's row and one for each of the two proposal
        // rows.
        helper.packageInvestList(entries, helper.getInvestListByOrgYear(2156, org).get("annual"), DECLARE, 2156);
        assertEquals(3, entries.size());
        // entry is p's row. Its expected use is 200 = contracts 100 + 50 plus splits 30 + 20. Its
        // year use is 150, which drops the contract signed in an earlier year.
        DynamicObject entry = entries.get(0);
        // investlistid links the entry back to its declaration row through that row's key as a
        // string.
        assertEquals(declare.getDynamicObjectCollection("inventry").get(0).getPkValue().toString(),
                entry.getString("investlistid"));
        // The expected status is execution with the row in plan, and both fund source rows are
        // expected to be copied across.
        assertEquals("pass|execution|true|2", entry.getString("approvalcon") + "|"
                + entry.getString("approvalstatus") + "|" + entry.getBoolean("isinplan") + "|"
                + entry.getDynamicObjectCollection("budgetfundssource").size());
        // Used budget: contracts 100 + 50 (all years), splits 30 + 20; own funds are "ownfunds" only.
        assertEquals(Arrays.asList(200, 150, 100, 10, 60, 40, 6, 4), ints(entry, "usebudgetamt",
                "yearusebudgetamt", "probudappamtafadjust", "yearappamtafadjust", "proownedfunds",
                "proexternalfunds", "proyearownedfunds", "proyearexternalfunds"));
        // A proposal uses the budget of its approvals' projects; an unapproved one uses none.
        assertEquals("approval", entries.get(1).getString("approvalstatus"));
        // The same 200 and 150 as p's row, because the approved proposal points at p.
        assertEquals(Arrays.asList(200, 150), ints(entries.get(1), "usebudgetamt", "yearusebudgetamt"));
        assertEquals("unapproval", entries.get(2).getString("approvalstatus"));
        // The unapproved proposal is expected to show no budget use.
        assertEquals(Arrays.asList(0, 0), ints(entries.get(2), "usebudgetamt", "yearusebudgetamt"));

        // Rows of an effective adjustment start again from its adjusted amounts.
        entry.set("probudappamtafadjust", 120);
        entry.set("yearappamtafadjust", 12);
        DynamicObjectCollection again = entries();
        // Fed back as an adjustment list, the adjusted 120 and 12 become both the base and
        // adjusted amounts. Use is recomputed to 200, and the funds stay at 60 own and 4 external
        // for the year.
        helper.packageInvestList(again, Arrays.asList(entry), ADJUST, 2156);
        assertEquals(Arrays.asList(200, 120, 120, 12, 12, 60, 4), ints(again.get(0), "usebudgetamt",
                "projcetbugappamt", "probudappamtafadjust", "yearapproveamt", "yearappamtafadjust",
                "proownedfunds", "proyearexternalfunds"));
        // The two fund source rows are copied again.
        assertEquals(2, again.get(0).getDynamicObjectCollection("budgetfundssource").size());
    }

    /**
     * Every kind is keyed by its id and keeps its parent reference.
     */
    @Test
    void projectKindMapHoldsEveryKindById() {
        DynamicObject root = save("bd_projectkind", "number", "K", "name", "Root");
        DynamicObject leaf = save("bd_projectkind", "number", "K.1", "name", "Leaf", "parent", root);

        Map<Long, DynamicObject> kinds = helper.getProjectKindMap();
        assertEquals("Root", kinds.get((Long) root.getPkValue()).getString("name"));
        assertEquals(root.getPkValue(), kinds.get((Long) leaf.getPkValue()).getDynamicObject("parent").getPkValue());
    }

    @Test
    void adjustmentSummaryHasOneRowPerSourceOrgWithoutUnpassRows() {
        DynamicObject a = org(), b = org();
        saved(bill(PLAN, a, 2157, "billstatus", "C", "effectivestatus", "1", "totalinvestamount", 700));
        // Each row's i-th amount is its base times i + 1, so every sum can be read as base total
        // times position.
        String[] amounts = {"projcetbugappamt", "probudappamtafadjust", "proownedfunds", "proexternalfunds",
            "yearapproveamt", "yearappamtafadjust", "proyearownedfunds", "proyearexternalfunds"};
        DynamicObject adjust = bill(ADJUST, org(), 2157);
        // a has passes of 1 and 2 plus a rejected 100, and b has a single pass of 5.
        Object[][] rows = {{a, "pass", 1}, {a, "pass", 2}, {a, "unpass", 100}, {b, "pass", 5}};
        for (Object[] values : rows) {
            DynamicObject row = addRow(adjust, "investentry", "sourceorg", values[0], "approvalcon", values[1]);
            for (int i = 0; i < amounts.length; i++) {
                row.set(amounts[i], (Integer) values[2] * (i + 1));
            }
        }

        helper.packageSumInvestListByAdjust(adjust);
        // Two summary rows are expected, one for each source org.
        assertEquals(2, adjust.getDynamicObjectCollection("suminvestlist").size());
        String[] sums = {"strategicinvestplanamt", "proqty", "sumprobudappamt", "sumprobudappamtafadjust",
            "sumownfunds", "sumexternalfunds", "sumyearbudappamt", "sumyearbudappamtafadjust", "sumyearownfunds",
            "sumyearexternalfunds"};
        // For a, the base is 1 + 2 = 3, and 3 times positions 1 to 8 gives 3 to 24. 700 is a's own
        // strategic plan total, and proqty counts its two passed rows.
        assertEquals(Arrays.asList(700, 2, 3, 6, 9, 12, 15, 18, 21, 24), ints(sumRow(adjust, a), sums));
        // b has no plan, so its strategic amount is 0, and its single row with base 5 gives 5 to
        // 40.
        assertEquals(Arrays.asList(0, 1, 5, 10, 15, 20, 25, 30, 35, 40), ints(sumRow(adjust, b), sums));
    }

    @Test
    void declarationSummarySplitsOwnAndExternalFundsAndSkipsUnpassRows() {
        DynamicObject parent = org(), a = org(), own = fundType("ownfunds"), bank = fundType("bank");
        DynamicObject plan = bill(PLAN, parent, 2158, "billstatus", "C", "effectivestatus", "1");
        addRow(plan, "treeentryentity", "orgfield", a, "currentyearamount", 70);
        saved(plan);
        DynamicObject declare = bill(DECLARE, parent, 2158);
        // The pass and report rows are counted and the unpass row is not, so two budgets of 100
        // give 200.
        for (String approval : new String[]{"pass", "report", "unpass"}) {
            DynamicObject row = addRow(declare, "inventry", "inventry_sourceorg", a, "inventry_approvalcon",
                    approval, "projcetbugappamt", 100, "inventry_approveamt", 10);
            addRow(row, "funsourceentry", "fundsourcetype", own, "entryamt", 60, "currententryamt", 6);
            addRow(row, "funsourceentry", "fundsourcetype", bank, "entryamt", 40, "currententryamt", 4);
            // a row without a source type counts in neither total
            addRow(row, "funsourceentry", "entryamt", 5, "currententryamt", 1);
        }

        helper.packageSumInvestListByDeclare(declare);
        assertEquals(1, declare.getDynamicObjectCollection("suminvestlist").size());
        // Over the two counted rows: own funds 60 times 2 = 120, external 80, year amount 20, own
        // year funds 12, external year funds 8. The untyped fund rows add to no fund total, and 70
        // is a's row in the parent's plan.
        assertEquals(Arrays.asList(70, 2, 200, 120, 80, 20, 12, 8), ints(sumRow(declare, a),
                "strategicinvestplanamt", "proqty", "sumprobudappamt", "sumownfunds", "sumexternalfunds",
                "sumyearbudappamt", "sumyearownfunds", "sumyearexternalfunds"));
    }

    /**
     * Auditing an adjustment is expected to write its adjusted amounts onto the proposal, stamp
     * approvaltime and set the linked declaration's adjuststatus to "1". Unauditing is expected to
     * restore the amounts, clear the time and set "0".
     */
    @Test
    void adjustmentAuditWritesProposalAmountsAndUnauditRestoresThem() {
        DynamicObject org = org();
        DynamicObject proposal = save(PROPOSAL, "proinvestbudappamt", 100, "yearbugapprovalamt", 10);
        DynamicObject declare = bill(DECLARE, org, 2159, "billstatus", "C");
        row(declare, project(), "pass", 10);
        saved(declare);
        DynamicObject adjust = bill(ADJUST, org, 2159, "billstatus", "C");
        // investlistid ties this row to the declaration's first invest row, which is the
        // declaration the audit marks.
        addRow(adjust, "investentry", "projecttype", "pmim_proposalbill_f7", "projectno", proposal,
                "investlistid", declare.getDynamicObjectCollection("inventry").get(0).getPkValue().toString(),
                "projcetbugappamt", 100, "probudappamtafadjust", 120, "yearapproveamt", 10,
                "yearappamtafadjust", 12);
        saved(adjust);

        helper.updateProposalAndDeclare(adjust, "audit");
        DynamicObject stored = reload(proposal);
        assertEquals(Arrays.asList(120, 12), ints(stored, "proinvestbudappamt", "yearbugapprovalamt"));
        assertNotNull(stored.getDate("approvaltime"));
        assertEquals("1", reload(declare).getString("adjuststatus"));
        // An adjusted declaration is no longer a source of invest rows.
        assertFalse(helper.getInvestListByOrgYear(2159, org).containsKey("annual"));

        helper.updateProposalAndDeclare(adjust, "unaudit");
        stored = reload(proposal);
        // The restored 100 and 10 equal both the proposal's starting values and the row's
        // pre-adjustment amounts.
        assertEquals(Arrays.asList(100, 10), ints(stored, "proinvestbudappamt", "yearbugapprovalamt"));
        assertNull(stored.getDate("approvaltime"));
        assertEquals("0", reload(declare).getString("adjuststatus"));
        // After unaudit the declaration is a source of annual rows again.
        assertTrue(helper.getInvestListByOrgYear(2159, org).containsKey("annual"));
    }

    /**
     * Making an adjustment effective is expected to stop only the earlier effective adjustment of
     * the same org and year, stamping its stoptime, and to mark the new one effective with an
     * effectivetime.
     */
    @Test
    void effectiveAdjustmentStopsThePreviousOneOfItsOrgAndYear() {
        DynamicObject org = org();
        DynamicObject previous = saved(bill(ADJUST, org, 2160, "billstatus", "C", "effectivestatus", "1"));
        // An adjustment of another org in the same year is expected to stay effective.
        DynamicObject otherOrg = saved(bill(ADJUST, org(), 2160, "billstatus", "C", "effectivestatus", "1"));
        // An adjustment of the same org in another year is expected to stay effective as well.
        DynamicObject otherYear = saved(bill(ADJUST, org, 2161, "billstatus", "C", "effectivestatus", "1"));
        DynamicObject adjust = saved(bill(ADJUST, org, 2160, "billstatus", "C"));

        helper.updateEffectiveBill(adjust);
        DynamicObject stopped = reload(previous), effective = reload(adjust);
        assertEquals("0", stopped.getString("effectivestatus"));
        assertNotNull(stopped.getDate("stoptime"));
        assertEquals("1", effective.getString("effectivestatus"));
        assertNotNull(effective.getDate("effectivetime"));
        assertEquals("1", reload(otherOrg).getString("effectivestatus"));
        assertEquals("1", reload(otherYear).getString("effectivestatus"));
    }

    /**
     * Each call saves a new org, so no two tests share an org.
     */
    private static DynamicObject org() {
        return save("bos_org", "name", "Org");
    }

    private static DynamicObject project() {
        return save("bd_project", "name", "Project");
    }

    /**
     * Saves a fund source type with the given capitaltype code.
     */
    private static DynamicObject fundType(String capitalType) {
        return save("bd_fundsourcetype", "capitaltype", capitalType);
    }

    /**
     * The amount is stored in originaloftaxamount, which is the field the used-budget expectations
     * add up.
     */
    private static DynamicObject contract(DynamicObject project, String payDirection, int amount) {
        return save("pmct_outcontract", "project", project, "paydirection", payDirection, "originaloftaxamount",
                amount);
    }

    /** A bill of the org for a day of the year, not saved. */
    private static DynamicObject bill(String entity, DynamicObject org, int year, Object... fieldsAndValues) {
        DynamicObject bill = TestData.build(entity, fieldsAndValues);
        bill.set("org", org);
        // The year field holds a Date inside that year, not an int.
        bill.set("year", date(year, 3, 1));
        return bill;
    }

    /**
     * Adds a declaration invest row for a bd_project with the given approval result and year
     * amount.
     */
    private static DynamicObject row(DynamicObject declare, DynamicObject project, String approval, int yearAmt) {
        return addRow(declare, "inventry", "projecttype", "bd_project", "projectno", project,
                "inventry_approvalcon", approval, "inventry_approveamt", yearAmt);
    }

    /**
     * An empty investentry collection of an unsaved adjustment, for packageInvestList to fill.
     */
    private static DynamicObjectCollection entries() {
        return TestData.build(ADJUST).getDynamicObjectCollection("investentry");
    }

    /**
     * Returns the same object it saves, so a call can be built and saved inline.
     */
    private static DynamicObject saved(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * Loads a fresh copy by key and entity name, so assertions check stored values rather than the
     * in-memory object.
     */
    private static DynamicObject reload(DynamicObject object) {
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getDynamicObjectType().getName());
    }

    /**
     * Finds the summary row whose orgbysource is the given org. A missing row fails the test with
     * AssertionError.
     */
    private static DynamicObject sumRow(DynamicObject bill, DynamicObject org) {
        return bill.getDynamicObjectCollection("suminvestlist").stream()
                .filter(r -> org.getPkValue().equals(r.getDynamicObject("orgbysource").getPkValue()))
                .findFirst().orElseThrow(AssertionError::new);
    }

    /**
     * intValueExact throws when a value has a nonzero fraction or falls outside the int range, so
     * every field read here must hold a whole number.
     */
    private static List<Integer> ints(DynamicObject object, String... fields) {
        List<Integer> values = new ArrayList<>();
        for (String field : fields) {
            values.add(object.getBigDecimal(field).intValueExact());
        }
        return values;
    }

    /**
     * Reads one field from each row, in list order.
     */
    private static List<Integer> ints(List<DynamicObject> rows, String field) {
        List<Integer> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(row.getBigDecimal(field).intValueExact());
        }
        return values;
    }
}
