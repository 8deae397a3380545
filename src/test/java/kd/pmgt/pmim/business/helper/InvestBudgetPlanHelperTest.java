/*
 * Tests for InvestBudgetPlanHelper that build proposals, their "_f7" copies, budget plans and
 * declarations through TestData and SaveServiceHelper. Each test calls one helper method and then
 * reloads what was stored to assert on it. Plan entries carry amounts 10n+1 to 10n+5 for the n-th
 * entry, and declaration entries carry base+1 to base+5. assertAmounts checks these in AMOUNTS
 * order against audit-bill entries and pmim_budgetbase ledger rows. Most tests pair an "audit"
 * call with an "unaudit" call to show that the second reverses the first, and each test works in a
 * year of its own.
 */
package kd.pmgt.pmim.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InvestBudgetPlanHelperTest {

    private static final String PLAN = "pmim_investbugetplan";
    private static final String AUDIT = "pmim_budgetaudit";
    private static final String ANNUAL = "pmim_aunualinvestplan";
    private static final String SPECIAL = "pmim_specialdeclarainvest";
    /**
     * The order matters: assertAmounts expects the i-th field to hold base+i+1. With base 10,
     * yearbugamt is 11 and lastyearfiamt is 15, matching the order in which plan() and
     * declaration() fill the five entry amounts.
     */
    private static final String[] AMOUNTS = {"yearbugamt", "yearfiamt", "arrearsamt", "lastyearbugamt", "lastyearfiamt"};

    /**
     * Only syncProjectProposalIsQuote is called statically; every other helper method under test
     * goes through this instance.
     */
    private final InvestBudgetPlanHelper helper = new InvestBudgetPlanHelper();

    @Test
    void quoteFlagGoesToTheCopiesAndOnlyTheirSubEntries() {
        DynamicObject first = copyOfNewProposal(2111);
        DynamicObject second = copyOfNewProposal(2111);
        DynamicObject plan = plan(2111, false, first, second);
        // True runs first and false second, so the second pass proves the flag is cleared rather
        // than left over from the first pass.
        for (boolean quoted : new boolean[]{true, false}) {
            InvestBudgetPlanHelper.syncProjectProposalIsQuote(plan, quoted);
            for (DynamicObject copy : new DynamicObject[]{first, second}) {
                assertEquals(quoted, reload(copy).getBoolean("isquote"));
                DynamicObjectCollection rows = subEntries(copy);
                // Sub-entry 0 shares its id with the copy (see copyOfNewProposal), so only it
                // follows the flag; sub-entry 1 stays false in both passes.
                assertEquals(quoted, rows.get(0).getBoolean("pmsgentry_isquote"));
                assertFalse(rows.get(1).getBoolean("pmsgentry_isquote"));
            }
        }
    }

    @Test
    void auditBillCopiesThePlanAndTakesTheCodeRuleNumberOrThePlanNumber() {
        DynamicObject copy = copyOfNewProposal(2112);
        DynamicObject plan = plan(2112, true, copy);
        // The context org is set to the plan's report org before the bill is built, and the bill's
        // org is expected to be that same org.
        RequestContext.get().setOrgId(plan.getLong("reportorg"));
        helper.syncBudgetAuditBill(plan);
        DynamicObject[] bills = auditBills(plan);
        assertEquals(1, bills.length);
        DynamicObject bill = bills[0];
        // No code rule exists for the audit entity yet, so the bill number is expected to fall
        // back to the plan's own billno, "BP2112".
        assertEquals("BP2112", bill.getString("billno"));
        assertEquals("plan2112的审批单", bill.getString("billname"));
        assertEquals(plan.get("reportorg_id"), bill.get("org_id"));
        assertEquals(plan.get("org_id"), bill.get("fillorg_id"));
        assertEquals(plan.getPkValue(), bill.get("yearbugappno_id"));
        assertEquals(plan.getDate("year"), bill.getDate("year"));
        // The bill's yearbugamt is the plan header's 500, not a sum of the entry amounts (the only
        // entry holds 11).
        assertEquals(500, bill.getBigDecimal("yearbugamt").intValue());
        assertEquals("A", bill.getString("billstatus"));
        DynamicObject entry = bill.getDynamicObjectCollection("inventry").get(0);
        assertEquals(copy.getPkValue(), entry.get("inventry_projectproposal_id"));
        // The bill's single entry copies the plan's first entry, giving amounts 11 to 15.
        assertAmounts(entry, "inventry_", 10);

        // This rule for the audit entity has prefix "BA-" and serial 7; the next sync is expected
        // to number its bill "BA-8".
        DynamicObject rule = TestData.save("bos_coderule", "bizobject", AUDIT, "prefix", "BA-", "serial", 7);
        try {
            helper.syncBudgetAuditBill(plan);
        } finally {
            DeleteServiceHelper.delete(rule.getDynamicObjectType(), new Object[]{rule.getPkValue()});
        }
        // A second sync adds a new bill instead of replacing the first, so two bills now point at
        // the plan.
        assertEquals(2, auditBills(plan).length);
        assertEquals(1, BusinessDataServiceHelper.load(AUDIT, "id", new QFilter[]{
                new QFilter("investbudgetplan", "=", plan.getPkValue()).and("billno", "=", "BA-8")}).length);
    }

    @Test
    void proposalDataGetsTheAuditResultOnAuditAndIsClearedOnUnaudit() {
        DynamicObject copy = copyOfNewProposal(2113);
        DynamicObject plan = plan(2113, false, copy);
        helper.synProjectProposalData(plan, "audit");
        // Audit writes "PASS", the plan's report org, and the entry's year amounts 11 and 12 into
        // both the copy and its sub-entry 0.
        assertResult(copy, "PASS", plan.get("reportorg_id"), 11, 12);
        // Sub-entry 1 has no matching copy, so its result keeps the empty string.
        assertEquals("", subEntries(copy).get(1).getString("budgetapplyresult"));

        helper.synProjectProposalData(plan, "unaudit");
        // Unaudit resets the result to a single space rather than an empty string, the audit org
        // to 0L and both amounts to 0.
        assertResult(copy, " ", 0L, 0, 0);
    }

    @Test
    void auditedBudgetPlanSavesLedgerRowsAndPassesItsProposalsAndUnauditUndoesBoth() {
        DynamicObject copy = copyOfNewProposal(2114);
        DynamicObject plan = plan(2114, false, copy);
        helper.syncBudgetBaseData(plan, PLAN, "audit");
        // Ledger rows are found by their investbudgetplan field, which holds the id of the audited
        // bill.
        DynamicObject[] rows = ledger("investbudgetplan", plan.getPkValue());
        assertEquals(1, rows.length);
        DynamicObject row = rows[0];
        assertEquals("BP2114", row.getString("number"));
        assertEquals("plan2114", row.getString("name"));
        assertEquals(plan.getDate("year"), row.getDate("year"));
        // The orgs cross over: the ledger's reportorg is the plan's org, and its replyorg is the
        // plan's reportorg.
        assertEquals(plan.get("org_id"), row.get("reportorg_id"));
        assertEquals(plan.get("reportorg_id"), row.get("replyorg_id"));
        assertEquals(copy.getLong("projectproposalid"), row.get("proproposal_id"));
        assertAmounts(row, "", 10);
        // Auditing a non-report plan also passes its proposals, with the same values that
        // synProjectProposalData writes.
        assertResult(copy, "PASS", plan.get("reportorg_id"), 11, 12);

        // Unaudit both deletes the plan's ledger rows and resets the copy, as asserted in the next
        // two lines.
        helper.syncBudgetBaseData(plan, PLAN, "unaudit");
        assertEquals(0, ledger("investbudgetplan", plan.getPkValue()).length);
        assertResult(copy, " ", 0L, 0, 0);
    }

    @Test
    void reportedPlanPassesItsProposalsOnlyThroughItsAuditedAuditBill() {
        DynamicObject copy = copyOfNewProposal(2115);
        DynamicObject plan = plan(2115, true, copy);
        helper.syncBudgetBaseData(plan, PLAN, "audit");
        assertEquals(1, ledger("investbudgetplan", plan.getPkValue()).length);
        // For a report plan, its own audit writes the ledger row but leaves the copy's result
        // empty.
        assertEquals("", reload(copy).getString("budgetapplyresult"));

        helper.syncBudgetAuditBill(plan);
        DynamicObject bill = auditBills(plan)[0];
        // Auditing the audit bill writes a second ledger row, keyed by the bill's id rather than
        // the plan's id, and that audit is what passes the proposal.
        helper.syncBudgetBaseData(bill, AUDIT, "audit");
        DynamicObject[] rows = ledger("investbudgetplan", bill.getPkValue());
        assertEquals(1, rows.length);
        assertEquals(copy.getLong("projectproposalid"), rows[0].get("proproposal_id"));
        assertAmounts(rows[0], "", 10);
        assertEquals(plan.get("reportorg_id"), rows[0].get("replyorg_id"));
        assertResult(copy, "PASS", plan.get("reportorg_id"), 11, 12);
    }

    @Test
    void auditedDeclarationBuildsAndUpdatesLedgerRowsAndUnauditRestoresThePreviousVersion() {
        int year = 2116;
        // One library project has a pmas_proappf7 approval row and the other has none, so only the
        // first is expected to reach the ledger.
        DynamicObject project = TestData.save("bd_project", "name", "library project");
        DynamicObject approval = TestData.save("pmas_proappf7", "pro", project, "org", org());
        DynamicObject unapproved = TestData.save("bd_project", "name", "no pmas_proappf7");
        DynamicObject proposal = TestData.save("pmim_projectproposal", "org", org());
        DynamicObject rejected = TestData.save("pmim_projectproposal", "org", org());
        DynamicObject reportOrg = org();
        // The two library copies differ only in createtime; libCopy2 belongs to the later
        // declaration.
        DynamicObject libCopy1 = passedCopy(year, "project", project, "createtime", TestData.date(year, 1, 1));
        DynamicObject libCopy2 = passedCopy(year, "project", project, "createtime", TestData.date(year, 2, 1));
        // Copy1 is version 1 and carries reportbudget with its own reportOrg, which the proposal's
        // ledger row takes as its reportorg.
        DynamicObject copy1 = passedCopy(year, "projectproposalid", proposal.getPkValue(), "version", 1,
                "datasource", "projectProposal", "reportbudget", true, "reportorg", reportOrg);
        DynamicObject copy2 = passedCopy(year, "projectproposalid", proposal.getPkValue(), "version", 2);

        // Only passed entries count; a library project needs its pmas_proappf7 row.
        DynamicObject first = declaration(ANNUAL, year, 10, library(project, libCopy1), proposal(proposal, copy1),
                library(unapproved, libCopy1),
                new Object[]{"projecttype", "pmim_proposalbill_f7", "projectno", rejected, "inventry_approvalcon", "report"});
        // Of the four entries, only the approved library project and the passed proposal qualify;
        // the unapproved project and the "report" proposal are skipped, which leaves 2 rows.
        helper.syncBudgetBaseData(first, ANNUAL, "audit");
        assertEquals(2, ledger("investbudgetplan", first.getPkValue()).length);
        // The library row is found through the approval's id in projectname, not through the
        // project's id.
        DynamicObject libRow = only(ledger("projectname.fbasedataid_id", approval.getPkValue()));
        assertEquals(approval.get("org_id"), libRow.get("reportorg_id"));
        assertEquals(first.get("org_id"), libRow.get("replyorg_id"));
        // The ledger row takes its number from the declaration's billno, "D10", because base 10
        // was passed to declaration().
        assertEquals("D10", libRow.getString("number"));
        assertEquals(first.getDate("year"), libRow.getDate("year"));
        assertAmounts(libRow, "", 10);
        DynamicObject proposalRow = only(ledger("proproposal", proposal.getPkValue()));
        assertEquals(reportOrg.getPkValue(), proposalRow.get("reportorg_id"));
        assertAmounts(proposalRow, "", 10);

        // A later version updates the same rows.
        DynamicObject second = declaration(ANNUAL, year, 20, library(project, libCopy2), proposal(proposal, copy2));
        // The second declaration uses base 20 and the later copies of the same library project and
        // proposal.
        helper.syncBudgetBaseData(second, ANNUAL, "audit");
        DynamicObject updated = only(ledger("projectname.fbasedataid_id", approval.getPkValue()));
        // The row keeps its id, so it is updated in place, and its investbudgetplan now points at
        // the second declaration.
        assertEquals(libRow.getPkValue(), updated.getPkValue());
        assertEquals(second.getString("id"), updated.getString("investbudgetplan"));
        assertAmounts(updated, "", 20);
        assertEquals(proposalRow.getPkValue(), only(ledger("proproposal", proposal.getPkValue())).getPkValue());

        // Unauditing the second declaration points both rows back at the first one and restores
        // its amounts of base 10.
        helper.syncBudgetBaseData(second, ANNUAL, "unaudit");
        assertEquals(0, ledger("investbudgetplan", second.getPkValue()).length);
        assertEquals(2, ledger("investbudgetplan", first.getPkValue()).length);
        assertAmounts(only(ledger("projectname.fbasedataid_id", approval.getPkValue())), "", 10);
        DynamicObject restored = only(ledger("proproposal", proposal.getPkValue()));
        assertAmounts(restored, "", 10);

        // The next year's declaration gives the proposal a row of that year; this year's row stays.
        DynamicObject next = declaration(ANNUAL, year + 1, 30,
                proposal(proposal, passedCopy(year + 1, "projectproposalid", proposal.getPkValue(), "version", 3)));
        // The next year uses base 30 and a version 3 copy of the same proposal.
        helper.syncBudgetBaseData(next, ANNUAL, "audit");
        // Rows are kept per year, so the proposal now has two: this year's restored row and next
        // year's new one.
        assertEquals(2, ledger("proproposal", proposal.getPkValue()).length);
        DynamicObject nextRow = only(ledger("investbudgetplan", next.getPkValue()));
        assertEquals(next.getDate("year"), nextRow.getDate("year"));
        assertAmounts(nextRow, "", 30);
        // The earlier row is reloaded to show that the next year's audit left its year and its
        // amounts of base 10 unchanged.
        DynamicObject thisYearRow = reload(restored);
        assertEquals(first.getDate("year"), thisYearRow.getDate("year"));
        assertAmounts(thisYearRow, "", 10);
    }

    @Test
    void unauditRestoresTheRowsOfEachEntrysPreviousBillOfEveryKind() {
        int year = 2117;
        DynamicObject[] proposals = new DynamicObject[4];
        Object[][] entries = new Object[4][];
        for (int kind = 0; kind < 4; kind++) {
            DynamicObject proposal = TestData.save("pmim_projectproposal", "org", org());
            // "last" (version 1) is the copy the previous bill refers to; the current
            // declaration's entry uses a version 2 copy.
            DynamicObject last = passedCopy(year, "projectproposalid", proposal.getPkValue(), "version", 1);
            proposals[kind] = proposal;
            entries[kind] = proposal(proposal, passedCopy(year, "projectproposalid", proposal.getPkValue(), "version", 2));
            if (kind < 2) {
                // Kinds 0 and 1 leave a checked annual or special declaration with base 10, which
                // is saved but not synced.
                declaration(kind == 0 ? ANNUAL : SPECIAL, year, 10, proposal(proposal, last));
            } else {
                // Kind 2: a non-report budget plan; kind 3: the audited audit bill of a report plan.
                DynamicObject plan = plan(year, kind == 3, last);
                if (kind == 3) {
                    helper.syncBudgetAuditBill(plan);
                    DynamicObject bill = auditBills(plan)[0];
                    // The audit bill starts in status "A", so it is set to "C" and saved before it
                    // can act as the previous bill.
                    bill.set("billstatus", "C");
                    SaveServiceHelper.update(bill);
                }
            }
        }
        // One current bill whose four entries each have a previous bill of another kind.
        DynamicObject current = declaration(SPECIAL, year, 20, entries);
        helper.syncBudgetBaseData(current, SPECIAL, "audit");
        // None of the previous bills was synced, so each proposal has exactly one ledger row after
        // this audit; kind 3's row holds base 20.
        assertAmounts(only(ledger("proproposal", proposals[3].getPkValue())), "", 20);
        helper.syncBudgetBaseData(current, SPECIAL, "unaudit");
        for (int kind = 0; kind < 4; kind++) {
            DynamicObject[] rows = ledger("proproposal", proposals[kind].getPkValue());
            // The message names the kind whose previous bill failed to restore.
            assertEquals(1, rows.length, "previous bill kind " + kind);
            assertAmounts(rows[0], "", 10);
        }
    }

    private static DynamicObject org() {
        return TestData.save("bos_org", "name", "org");
    }

    /**
     * A proposal with two sub-entries and a copy of the first one (same id).
     */
    private static DynamicObject copyOfNewProposal(int year) {
        DynamicObject proposal = TestData.build("pmim_projectproposal", "org", org());
        TestData.addRow(proposal, "pmsgentry", "version", 1);
        TestData.addRow(proposal, "pmsgentry", "version", 2);
        SaveServiceHelper.save(new DynamicObject[]{proposal});
        return TestData.save("pmim_projectproposal_f7", "id", proposal.getDynamicObjectCollection("pmsgentry").get(0).getPkValue(),
                "projectproposalid", proposal.getPkValue(), "year", TestData.date(year, 1, 1), "version", 1);
    }

    /**
     * Field/value pairs are applied by TestData.build, and then the year is set to 1 January and
     * the result to "PASS".
     */
    private static DynamicObject passedCopy(int year, Object... fields) {
        DynamicObject copy = TestData.build("pmim_projectproposal_f7", fields);
        copy.set("year", TestData.date(year, 1, 1));
        copy.set("budgetapplyresult", "PASS");
        SaveServiceHelper.save(new DynamicObject[]{copy});
        return copy;
    }

    /**
     * A checked budget plan, one entry per copy; the n-th entry's amounts are 10n+1 .. 10n+5.
     */
    private static DynamicObject plan(int year, boolean report, DynamicObject... copies) {
        DynamicObject plan = TestData.build(PLAN, "billno", "BP" + year, "billname", "plan" + year, "org", org(),
                "reportorg", org(), "isreport", report, "year", TestData.date(year, 3, 1), "billstatus", "C", "yearbugamt", 500);
        int base = 0;
        for (DynamicObject copy : copies) {
            base += 10;
            TestData.addRow(plan, "inventry", "inventry_projectproposal", copy, "inventry_yearbugamt", base + 1,
                    "inventry_yearfiamt", base + 2, "inventry_arrearsamt", base + 3, "inventry_lastyearbugamt", base + 4,
                    "inventry_lastyearfiamt", base + 5);
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
        // The reloaded object is returned, so callers see the saved state, including its ids and
        // reference fields such as reportorg_id.
        return reload(plan);
    }

    /**
     * A checked declaration; each entry is passed (unless its fields say otherwise) with amounts base+1 .. base+5.
     */
    private static DynamicObject declaration(String entity, int year, int base, Object[]... entries) {
        DynamicObject bill = TestData.build(entity, "billno", "D" + base, "billname", "declaration", "org", org(),
                "year", TestData.date(year, 3, 1), "billstatus", "C");
        for (Object[] fields : entries) {
            DynamicObject entry = TestData.addRow(bill, "inventry", "inventry_approvalcon", "pass", "inventry_approveamt", base + 1,
                    "inventry_finanapproveamt", base + 2, "inventry_arrearsamt", base + 3, "inventry_lastyearbugamt", base + 4,
                    "inventry_lastyearfiamt", base + 5);
            // Overrides are read as name/value pairs, so an odd-length array throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < fields.length; i += 2) {
                entry.set((String) fields[i], fields[i + 1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return reload(bill);
    }

    private static Object[] library(DynamicObject project, DynamicObject copy) {
        // A library entry refers to a bd_project, and inventry_investlistid links it to its copy.
        return new Object[]{"projecttype", "bd_project", "projectno", project, "inventry_investlistid", copy.getPkValue()};
    }

    private static Object[] proposal(DynamicObject proposal, DynamicObject copy) {
        return new Object[]{"projecttype", "pmim_proposalbill_f7", "projectno", proposal, "inventry_investlistid", copy.getPkValue()};
    }

    private static DynamicObject reload(DynamicObject object) {
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getDataEntityType().getName());
    }

    private static DynamicObjectCollection subEntries(DynamicObject copy) {
        // The parent proposal is found through the copy's projectproposalid, and its pmsgentry
        // sub-entries are returned in stored order.
        return BusinessDataServiceHelper.loadSingle(copy.getString("projectproposalid"), "pmim_projectproposal")
                .getDynamicObjectCollection("pmsgentry");
    }

    private static DynamicObject[] auditBills(DynamicObject plan) {
        return BusinessDataServiceHelper.load(AUDIT, "id", new QFilter[]{new QFilter("investbudgetplan", "=", plan.getPkValue())});
    }

    private static DynamicObject[] ledger(String field, Object value) {
        // The filter field may be a path, such as projectname.fbasedataid_id, and any number of
        // rows may match.
        return BusinessDataServiceHelper.load("pmim_budgetbase", "id", new QFilter[]{new QFilter(field, "=", value)});
    }

    private static DynamicObject only(DynamicObject[] rows) {
        assertEquals(1, rows.length);
        return rows[0];
    }

    private static void assertAmounts(DynamicObject row, String prefix, int base) {
        for (int i = 0; i < AMOUNTS.length; i++) {
            assertEquals(base + i + 1, row.getBigDecimal(prefix + AMOUNTS[i]).intValue(), AMOUNTS[i]);
        }
    }

    /**
     * The copy and its sub-entry carry the result, audit org and approved amounts.
     */
    private static void assertResult(DynamicObject copy, String result, Object auditOrg, int bugAmt, int fiAmt) {
        DynamicObject saved = reload(copy);
        DynamicObject row = subEntries(copy).get(0);
        for (DynamicObject object : new DynamicObject[]{saved, row}) {
            assertEquals(result, object.getString("budgetapplyresult"));
            assertEquals(auditOrg, object.get("auditorg_id"));
            assertEquals(bugAmt, object.getBigDecimal("yearbugappamt").intValue());
            assertEquals(fiAmt, object.getBigDecimal("yearfiappamt").intValue());
        }
    }
}
