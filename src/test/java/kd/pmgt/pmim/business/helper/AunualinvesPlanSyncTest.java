/*
 * Tests AunualinvesPlanHelper against stored records. Each test saves base data, projects, project
 * proposals with version sub-rows ("pmsgentry") and proposal copies ("pmim_projectproposal_f7").
 * It then builds an annual plan whose "inventry" rows point at those records and calls one or more
 * helper methods. Results are checked by reloading from storage, so each assertion sees what was
 * written, not what is in memory. Several tests depend on call order: copies are synced before
 * report, submit or audit, and audit runs before the matching unaudit or unsubmit.
 */
package kd.pmgt.pmim.business.helper;

import static kd.pmgt.pmim.business.helper.TestData.addRow;
import static kd.pmgt.pmim.business.helper.TestData.build;
import static kd.pmgt.pmim.business.helper.TestData.date;
import static kd.pmgt.pmim.business.helper.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

/**
 * Every date uses a year of its own (2132 to 2141), so records saved by one test never share a
 * plan year with another test's records.
 */
class AunualinvesPlanSyncTest {

    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so each test gets
     * its own helper.
     */
    private final AunualinvesPlanHelper helper = new AunualinvesPlanHelper();

    @Test
    void packInvestItemFillsRowFromLibraryProjectAndItsApproval() {
        DynamicObject org = named("bos_org");
        DynamicObject status = named("bd_projectstatus");
        DynamicObject industry = named("bd_industrycategory");
        DynamicObject project = save("bd_project", "org", org);
        // The approval's projectarea "outsideprovince" is expected as overseapro "2"; the next
        // test expects "abroad" as "1".
        save("pmas_pro_approval", "pro", project, "prostatus", status, "projcetbugamt", 500,
                "projectarea", "outsideprovince", "industrykind", industry);
        // Only this contract's completeamt of 70 exists, and the test expects it as
        // finishinvestamt.
        save("pmct_outcontract", "project", project, "paydirection", "out", "completeamt", 70);

        // The target row belongs to a fresh, unsaved plan, so only packInvestItem fills it.
        DynamicObject item = helper.packInvestItem(newItem(), project);
        assertEquals(id(project), item.getLong("projectno"));
        assertEquals("bd_project", item.getString("projecttype"));
        assertEquals("project", item.getString("inventry_datasource"));
        assertEquals("coninvest", item.getString("inventry_declaretype"));
        assertEquals(id(org), item.getLong("inventry_sourceorg"));
        assertEquals(id(status), item.getLong("projectstatus"));
        assertEquals(id(industry), item.getLong("industrykind"));
        assertEquals("2", item.getString("overseapro"));
        amt("500", item.getBigDecimal("projcetbugappamt"));
        amt("70", item.getBigDecimal("finishinvestamt"));
    }

    @Test
    void packInvestItemFromProposalAndFromLaterCopyWithEarlierPassedVersion() {
        DynamicObject org = named("bos_org");
        DynamicObject industry = named("bd_industrycategory");
        // The proposal's "projectstatus" field is given an industry-category record. Later
        // assertions expect that record back as the row's industrykind.
        DynamicObject proposal = build("pmim_projectproposal", "org", org, "projectstatus", industry,
                "projectarea", "abroad", "yearbugamt", 80, "yearfiamt", 30, "projcetbugamt", 600,
                "planbegindate", date(2132, 3, 1), "planenddate", date(2133, 6, 1));
        // Versions are compared as numbers, not strings. For year 2132 with current version 1.002,
        // version 1.003 is higher and 0.5 belongs to 2131. Version 1.001 did not pass. That leaves
        // 1 and 1.0005 as passed earlier versions, and 1.0005 is the larger.
        version(proposal, "1.003", 2132, "PASS");
        version(proposal, "0.5", 2131, "PASS");
        DynamicObject passed = version(proposal, "1", 2132, "PASS");
        passed.set("yearbugappamt", 10);
        passed.set("yearfiappamt", 4);
        DynamicObject latestPassed = version(proposal, "1.0005", 2132, "PASS");
        latestPassed.set("yearbugappamt", 45);
        latestPassed.set("yearfiappamt", 18);
        version(proposal, "1.001", 2132, "NO_PASS");
        // The current version has an empty result, so it is not yet approved. The copy saved next
        // reuses this sub-row's primary key as its own id.
        DynamicObject current = version(proposal, "1.002", 2132, "");
        store(proposal);
        // The copy carries its own yearly amounts (50 and 25), separate from the proposal's 80 and
        // 30.
        DynamicObject copy = save("pmim_projectproposal_f7", "id", current.getPkValue(), "year", date(2132, 1, 1),
                "datasource", "projectProposal", "projectproposalid", proposal.getPkValue(), "version", "1.002",
                "yearbugamt", 50, "yearfiamt", 25);

        DynamicObject item = helper.packInvestItem(newItem(), proposal);
        assertEquals("pmim_proposalbill_f7", item.getString("projecttype"));
        assertEquals(id(proposal), item.getLong("projectno"));
        assertEquals(id(org), item.getLong("inventry_sourceorg"));
        assertEquals(id(industry), item.getLong("industrykind"));
        assertEquals("1", item.getString("overseapro"));
        // planbegindate 2132-03-01 and planenddate 2133-06-01 are expected to come out as
        // year/month, joined by a dash.
        assertEquals("2132/03-2133/06", item.getString("startendtime"));
        // Packing the proposal itself is expected to give declare type "addnew", with the approved
        // amount taken from the proposal's yearbugamt of 80.
        assertEquals("addnew", item.getString("inventry_declaretype"));
        amt("80", item.getBigDecimal("inventry_approveamt"));

        // a later version is an adjustment of the latest passed earlier version (1.0005) of the same year
        item = helper.packInvestItem(newItem(), copy);
        // The row keeps the copy's primary key as a string, which later helpers use to find the
        // copy again.
        assertEquals(copy.getPkValue().toString(), item.getString("inventry_investlistid"));
        assertEquals(id(proposal), item.getLong("projectno"));
        amt("45", item.getBigDecimal("inventry_oriannualincest"));
        amt("18", item.getBigDecimal("inventry_orifinancialex"));
        // The expected 5 equals the copy's yearbugamt of 50 minus the 45 recorded on version
        // 1.0005.
        amt("5", item.getBigDecimal("inventry_investbudincrea"));
        assertEquals("adjust", item.getString("inventry_declaretype"));
    }

    @Test
    void syncProjectProposalF7CreatesCopiesAndBackupAndWritesResults() {
        DynamicObject org = named("bos_org");
        DynamicObject type = named("bd_fundsourcetype");
        DynamicObject project = save("bd_project", "name", "Pro13");
        // The fund-source bill is valid and dated in the plan's year 2134. Its version 1.5, total
        // 900 and entry amounts are expected to show up again in the backup copy.
        DynamicObject fund = build("pmas_projfundsource", "project", project, "isvalid", true, "year", date(2134, 5, 1),
                "version", "1.5", "totalamount", 900);
        addRow(fund, "fundentry", "sourcetype", type, "amount", 600, "oldamount", 500, "diffamount", 100);
        store(fund);
        DynamicObject proposal = save("pmim_projectproposal", "billno", "PP13");
        // This copy is version 1.001, and the proposal row that references it expects a new copy
        // one step higher, at 1.002.
        DynamicObject earlier = save("pmim_projectproposal_f7", "version", "1.001");
        DynamicObject passed = save("pmim_projectproposal_f7");
        // This copy starts with an approved amount of 1, so the later 0 shows that the unpass
        // result clears it.
        DynamicObject rejected = save("pmim_projectproposal_f7", "yearbugappamt", 1);
        DynamicObject plan = plan(org, 2134);
        DynamicObject fromProject = row(plan, project, "inventry_approveamt", 50);
        addRow(fromProject, "funsourceentry", "fundsourcetype", type, "entryamt", 40);
        // This row references an existing copy but has no approval conclusion, so a new copy is
        // still expected under this row's key.
        DynamicObject fromProposal = row(plan, proposal, "inventry_investlistid", earlier.getPkValue());
        row(plan, proposal, "inventry_approvalcon", "pass", "inventry_investlistid", passed.getPkValue(),
                "inventry_approveamt", 30);
        row(plan, proposal, "inventry_approvalcon", "unpass", "inventry_investlistid", rejected.getPkValue(),
                "inventry_approveamt", 30);
        store(plan);

        helper.syncProjectProposalF7(plan);
        // The second call must not add anything. The backup count asserted below stays at exactly
        // one.
        helper.syncProjectProposalF7(plan);

        DynamicObject copy = f7(fromProject.getPkValue());
        assertEquals("project", copy.getString("datasource"));
        assertEquals(id(project), copy.getLong("project"));
        // The copy made from a project row is expected to start at version 1 and carry the row's
        // approved amount and fund-source entries.
        amt("1", copy.getBigDecimal("version"));
        amt("50", copy.getBigDecimal("yearbugappamt"));
        DynamicObject source = copy.getDynamicObjectCollection("funsourceentry").get(0);
        amt("40", source.getBigDecimal("entryamt"));

        copy = f7(fromProposal.getPkValue());
        // A copy made from a proposal row is expected to have datasource "inveslist", the
        // proposal's billno as its number and the proposal id as text.
        assertEquals("inveslist", copy.getString("datasource"));
        assertEquals("PP13", copy.getString("number"));
        assertEquals(proposal.getPkValue().toString(), copy.getString("projectproposalid"));
        amt("1.002", copy.getBigDecimal("version"));

        // The fund-source backup is stored as a proposal copy with datasource "fundsource" and the
        // project's id. Test 9 depends on this backup to restore the bill on unaudit.
        DynamicObject[] backups = BusinessDataServiceHelper.load("pmim_projectproposal_f7", "id", new QFilter[]{
                new QFilter("project", "=", project.getPkValue()), new QFilter("datasource", "=", "fundsource")});
        assertEquals(1, backups.length);
        amt("1.5", backups[0].getBigDecimal("version"));
        amt("900", backups[0].getBigDecimal("yearbugamt"));
        source = backups[0].getDynamicObjectCollection("funsourceentry").get(0);
        amt("600", source.getBigDecimal("entryamt"));
        amt("500", source.getBigDecimal("oldamount"));

        copy = reload(passed);
        // A passed row is expected to give the referenced copy PASS, the plan org as audit org,
        // the accepted flag and the row's approved amount of 30.
        assertEquals("PASS", copy.getString("budgetapplyresult"));
        assertEquals(id(org), copy.getLong("auditorg"));
        assertTrue(copy.getBoolean("accepted"));
        amt("30", copy.getBigDecimal("yearbugappamt"));
        copy = reload(rejected);
        // An unpassed row is expected to give NO_PASS and an approved amount of 0, even though the
        // row carries 30 and the copy had 1.
        assertEquals("NO_PASS", copy.getString("budgetapplyresult"));
        amt("0", copy.getBigDecimal("yearbugappamt"));
    }

    @Test
    void synProjectProposalWritesPassedNewRowToProposalAndSubEntry() {
        DynamicObject org = named("bos_org");
        DynamicObject industry = named("bd_industrycategory");
        DynamicObject proposal = build("pmim_projectproposal");
        // Version 1 has already passed with 5, and version 1.001 (the next row) is the one this
        // plan approves.
        addRow(proposal, "pmsgentry", "version", "1", "budgetapplyresult", "PASS", "yearbugappamt", 5);
        DynamicObject sub = addRow(proposal, "pmsgentry", "version", "1.001");
        store(proposal);
        // The copy's id is the primary key of the 1.001 sub-row, which is how the audit is
        // expected to reach that sub-row.
        DynamicObject copy = save("pmim_projectproposal_f7", "id", sub.getPkValue(), "datasource", "projectProposal",
                "projectproposalid", proposal.getPkValue(), "year", date(2135, 1, 1));
        DynamicObject plan = plan(org, 2135);
        row(plan, proposal, "inventry_approvalcon", "pass", "inventry_declaretype", "addnew",
                "inventry_investlistid", copy.getPkValue(), "inventry_approveamt", 40, "inventry_finanapproveamt", 15,
                "inventry_anlinvesdeclamt", 45, "projcetbugamt", 900, "projcetbugappamt", 800,
                "industrykind", industry, "overseapro", "0");
        store(plan);

        helper.synProjectProposal(plan, "audit");

        DynamicObject stored = reload(proposal);
        // Index 1 is the 1.001 sub-row, which is the second row added.
        sub = stored.getDynamicObjectCollection("pmsgentry").get(1);
        assertEquals("PASS", sub.getString("budgetapplyresult"));
        assertEquals(id(org), sub.getLong("auditorg"));
        amt("40", sub.getBigDecimal("yearbugappamt"));
        amt("15", sub.getBigDecimal("yearfiappamt"));
        // The expected 45 matches both the earlier pass plus this one (5 + 40) and the row's
        // declared 45, so this assertion alone does not show which one the helper uses.
        amt("45", stored.getBigDecimal("sumyearbugappamt"));
        assertEquals(id(industry), stored.getLong("projectstatus"));
        assertEquals("province", stored.getString("projectarea"));
        assertTrue(stored.getBoolean("proinplan"));
        assertTrue(stored.getBoolean("approvalstatus"));
        assertNotNull(stored.getDate("approvaltime"));
        amt("45", stored.getBigDecimal("yearbugamt"));
        // The row's projcetbugappamt of 800 is expected on the proposal as proinvestbudappamt. The
        // row's projcetbugamt of 900 is not checked.
        amt("800", stored.getBigDecimal("proinvestbudappamt"));
        amt("40", stored.getBigDecimal("yearbugapprovalamt"));
    }

    @Test
    void auditOfCopiedReportRowPassesLatestReportedVersionOfSpecialDeclaration() {
        DynamicObject org = named("bos_org");
        DynamicObject proposal = build("pmim_projectproposal");
        DynamicObject[] subs = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            // "1.00" + i gives versions 1.000, 1.001 and 1.002, stored at indexes 0 to 2.
            subs[i] = addRow(proposal, "pmsgentry", "version", "1.00" + i);
        }
        store(proposal);
        for (int i = 0; i < 3; i++) {
            // the highest version is not reported for budget, so version 1.001 is the latest
            save("pmim_projectproposal_f7", "id", subs[i].getPkValue(), "datasource", "projectProposal",
                    "projectproposalid", proposal.getPkValue(), "year", date(2136, 1, 1), "version", "1.00" + i,
                    "reportbudget", i < 2);
        }
        // This copy has no id of its own set and no version. It ties back to the proposal only
        // through projectproposalid.
        DynamicObject copy = save("pmim_projectproposal_f7", "datasource", "inveslist",
                "projectproposalid", proposal.getPkValue());
        DynamicObject plan = plan(org, 2136);
        // The field name "docuimenttype" is used exactly as the plan entity defines it.
        plan.set("docuimenttype", "spedeclare");
        row(plan, proposal, "inventry_approvalcon", "pass", "inventry_declaretype", "addnew",
                "inventry_investlistid", copy.getPkValue(), "inventry_approveamt", 40);
        store(plan);

        helper.synProjectProposal(plan, "audit");

        DynamicObject stored = reload(proposal);
        // Unlike the normal "addnew" audit in the test above, proinplan is expected to stay false
        // for a special declaration.
        assertFalse(stored.getBoolean("proinplan"));
        assertEquals("", stored.getDynamicObjectCollection("pmsgentry").get(0).getString("budgetapplyresult"));
        assertEquals("PASS", stored.getDynamicObjectCollection("pmsgentry").get(1).getString("budgetapplyresult"));
        assertEquals("", stored.getDynamicObjectCollection("pmsgentry").get(2).getString("budgetapplyresult"));
        // With no earlier pass, the expected sum is just this row's 40.
        amt("40", stored.getBigDecimal("sumyearbugappamt"));
    }

    @Test
    void updateProjectProposalF7TracksReportSubmitUnauditAndUnsubmit() {
        DynamicObject proposal = build("pmim_projectproposal");
        addRow(proposal, "pmsgentry", "version", "1");
        store(proposal);
        // The proposal's copy uses the only sub-row's key as its id, so submit can reach
        // "pmsgentry" through it.
        DynamicObject proposalCopy = save("pmim_projectproposal_f7", "id", first(proposal, "pmsgentry").getPkValue(),
                "datasource", "projectProposal", "projectproposalid", proposal.getPkValue(), "year", date(2137, 1, 1));
        DynamicObject lower = plan(named("bos_org"), 2137);
        DynamicObject reported = row(lower, proposal, "inventry_approveamt", 70, "inventry_finanapproveamt", 20,
                "investdirection", "dir");
        store(lower);
        // After the sync, the lower row's primary key is also the id of the copy made for it, so
        // f7(copyId) finds that copy.
        Object copyId = reported.getPkValue();
        helper.syncProjectProposalF7(lower);
        // Report and cancelreport only toggle reportbudget on the copy. The pair is checked before
        // the upper plan uses the copy.
        helper.updateProjectProposalF7(lower, "report");
        assertTrue(f7(copyId).getBoolean("reportbudget"));
        helper.updateProjectProposalF7(lower, "cancelreport");
        assertFalse(f7(copyId).getBoolean("reportbudget"));

        // the upper plan selects the copy of the reported row (found through that row) and the proposal's copy
        DynamicObject upper = plan(named("bos_org"), 2137);
        // Packing from an "inveslist" copy is expected to take the lower row's investdirection and
        // approved amount of 70.
        DynamicObject item = helper.packInvestItem(upper.getDynamicObjectCollection("inventry").addNew(), f7(copyId));
        assertEquals("inveslist", item.getString("inventry_datasource"));
        assertEquals("dir", item.getString("investdirection"));
        amt("70", item.getBigDecimal("inventry_approveamt"));
        helper.packInvestItem(upper.getDynamicObjectCollection("inventry").addNew(), proposalCopy);
        // The upper plan is saved before submit, so submit works on stored rows.
        store(upper);
        helper.updateProjectProposalF7(upper, "submit");
        assertTrue(f7(copyId).getBoolean("isquote") && f7(copyId).getBoolean("accepted"));
        assertTrue(first(lower, "inventry").getBoolean("inventry_accepted"));
        assertTrue(reload(proposalCopy).getBoolean("isquote"));
        assertFalse(reload(proposalCopy).getBoolean("accepted"));
        assertTrue(first(proposal, "pmsgentry").getBoolean("pmsgentry_isquote"));

        for (DynamicObject row : upper.getDynamicObjectCollection("inventry")) {
            row.set("inventry_approvalcon", "pass");
        }
        // Only the in-memory row changes, to 60. The sync that follows has to carry it to the copy
        // before the audit, or the copy would keep the lower plan's 70.
        item.set("inventry_approveamt", 60);
        helper.syncProjectProposalF7(upper);
        // The audit is expected to pass the proposal's only sub-row through the proposal copy
        // selected on the upper plan.
        helper.synProjectProposal(upper, "audit");
        amt("60", f7(copyId).getBigDecimal("yearbugappamt"));
        assertEquals("PASS", first(proposal, "pmsgentry").getString("budgetapplyresult"));

        helper.updateProjectProposalF7(upper, "unaudit");
        DynamicObject copy = f7(copyId);
        assertFalse(copy.getBoolean("isquote") || copy.getBoolean("accepted"));
        // Unaudit is expected to reset the result to a single space (not an empty string), clear
        // the audit org and both quote and accept flags, and put back the lower row's 70 and 20.
        assertEquals(" ", copy.getString("budgetapplyresult"));
        assertNull(copy.getDynamicObject("auditorg"));
        amt("70", copy.getBigDecimal("yearbugappamt"));
        amt("20", copy.getBigDecimal("yearfiappamt"));
        assertFalse(first(lower, "inventry").getBoolean("inventry_accepted"));
        assertFalse(reload(proposalCopy).getBoolean("isquote"));
        DynamicObject sub = first(proposal, "pmsgentry");
        assertEquals(" ", sub.getString("budgetapplyresult"));
        assertNull(sub.getDynamicObject("auditorg"));
        assertFalse(sub.getBoolean("pmsgentry_isquote"));
        // The proposal sub-row's approved amount is expected to drop to 0, rather than go back to
        // a reported value.
        amt("0", sub.getBigDecimal("yearbugappamt"));

        helper.updateProjectProposalF7(upper, "submit");
        // Unsubmit right after a second submit is expected to clear the same flags that unaudit
        // cleared, without any audit in between.
        helper.updateProjectProposalF7(upper, "unsubmit");
        assertFalse(f7(copyId).getBoolean("isquote") || f7(copyId).getBoolean("accepted"));
        assertFalse(first(lower, "inventry").getBoolean("inventry_accepted"));
        assertFalse(reload(proposalCopy).getBoolean("isquote"));
        assertFalse(first(proposal, "pmsgentry").getBoolean("pmsgentry_isquote"));
    }

    @Test
    void deleteProjectProposalF7DeletesOnlyCopiesOfReportedRows() {
        DynamicObject proposal = save("pmim_projectproposal", "billno", "PP16");
        DynamicObject referenced = save("pmim_projectproposal_f7", "datasource", "inveslist");
        DynamicObject plan = plan(named("bos_org"), 2138);
        DynamicObject reported = row(plan, proposal);
        // This row references an existing copy and has a conclusion, so sync is not expected to
        // create a copy under this row's key.
        row(plan, proposal, "inventry_approvalcon", "pass", "inventry_investlistid", referenced.getPkValue());
        store(plan);
        helper.syncProjectProposalF7(plan);
        assertNotNull(f7(reported.getPkValue()));

        helper.deleteProjectProposalF7(plan);
        assertNull(f7(reported.getPkValue()));
        assertNotNull(reload(referenced));
    }

    @Test
    void synFunSourceBillWritesNewProjectBillAndProposalSourceRows() {
        DynamicObject org = named("bos_org");
        DynamicObject type = named("bd_fundsourcetype");
        DynamicObject kind = named("bd_projectkind");
        DynamicObject project = save("bd_project", "number", "P17");
        // The approval supplies the bill name and project kind. The bill number is built from the
        // project's number P17.
        save("pmas_pro_approval", "pro", project, "billname", "Appr17", "org", org, "kind", kind);
        DynamicObject proposal = save("pmim_projectproposal");
        DynamicObject plan = plan(org, 2139);
        DynamicObject fromProject = row(plan, project, "inventry_approvalcon", "pass", "projcetbugamt", 900,
                "inventry_approveamt", 300);
        addRow(fromProject, "funsourceentry", "fundsourcetype", type, "entryamt", 100);
        DynamicObject fromProposal = row(plan, proposal, "inventry_approvalcon", "pass");
        addRow(fromProposal, "funsourceentry", "fundsourcetype", type, "entryamt", 60, "formofinvest", "f");
        store(plan);

        helper.synFunSourceBill(plan, "audit");

        DynamicObject bill = BusinessDataServiceHelper.loadSingle("pmas_projfundsource",
                new QFilter[]{new QFilter("project", "=", project.getPkValue())});
        // The bill number is expected as the project number followed by "_FUND". The name is
        // expected as the approval's billname followed by a fixed suffix.
        assertEquals("P17_FUND", bill.getString("billno"));
        assertEquals("Appr17_资金来源", bill.getString("billname"));
        assertEquals(id(kind), bill.getLong("projkind"));
        assertTrue(bill.getBoolean("isvalid"));
        assertTrue(bill.getBoolean("issys"));
        assertEquals("new", bill.getString("type"));
        amt("1", bill.getBigDecimal("version"));
        // The header is expected to take its total from the row's projcetbugamt (900) and its
        // yearly approved amount from inventry_approveamt (300).
        amt("900", bill.getBigDecimal("totalamount"));
        amt("300", bill.getBigDecimal("yearbudgetapproveamt"));
        DynamicObject entry = bill.getDynamicObjectCollection("fundentry").get(0);
        assertEquals(id(type), entry.getLong("sourcetype"));
        amt("100", entry.getBigDecimal("amount"));
        // first() reloads the proposal, so this checks the stored "sourceentry" rather than the
        // unsaved object.
        entry = first(proposal, "sourceentry");
        assertEquals(id(type), entry.getLong("sourceentry_fundresource"));
        assertEquals("f", entry.getString("sourceentry_formofinvest"));
        amt("60", entry.getBigDecimal("sourceentry_amount"));
    }

    @Test
    void synFunSourceBillUnauditRestoresBackupOrDeletesBillCreatedByAudit() {
        DynamicObject org = named("bos_org");
        DynamicObject type = named("bd_fundsourcetype");
        DynamicObject kept = save("bd_project", "number", "P17a");
        DynamicObject created = save("bd_project", "number", "P17b");
        save("pmas_pro_approval", "pro", created, "org", org);
        DynamicObject bill = build("pmas_projfundsource", "project", kept, "isvalid", true, "year", date(2140, 1, 1),
                "type", "adjust", "version", 2, "totalamount", 700, "yearbudgetapproveamt", 200, "totaloldamount", 650);
        addRow(bill, "fundentry", "sourcetype", type, "amount", 50, "oldamount", 40, "diffamount", 10);
        store(bill);
        DynamicObject proposal = save("pmim_projectproposal");
        // This proposal copy holds the entry of 33 that the proposal's "sourceentry" is expected
        // to return to after unaudit.
        DynamicObject copy = build("pmim_projectproposal_f7", "datasource", "projectProposal",
                "projectproposalid", proposal.getPkValue());
        addRow(copy, "funsourceentry", "fundsourcetype", type, "entryamt", 33);
        store(copy);
        DynamicObject plan = plan(org, 2140);
        // Each of the three records gets one passed row with a single fund entry of 100, so the
        // audit overwrites all of them with that entry.
        for (DynamicObject project : new DynamicObject[]{kept, created, proposal}) {
            addRow(row(plan, project, "inventry_approvalcon", "pass"), "funsourceentry", "fundsourcetype", type,
                    "entryamt", 100);
        }
        store(plan);
        // The sync must run before the audit so the kept bill's backup copy exists for unaudit to
        // restore from.
        helper.syncProjectProposalF7(plan);
        helper.synFunSourceBill(plan, "audit");
        // The audit is expected to overwrite the kept bill as version 1 with the plan's 100,
        // replacing version 2 and 50.
        amt("1", reload(bill).getBigDecimal("version"));
        amt("100", first(bill, "fundentry").getBigDecimal("amount"));
        QFilter ofCreated = new QFilter("project", "=", created.getPkValue());
        assertNotNull(BusinessDataServiceHelper.loadSingle("pmas_projfundsource", new QFilter[]{ofCreated}));

        helper.synFunSourceBill(plan, "unaudit");

        DynamicObject restored = reload(bill);
        // Each header and entry value is expected to return to what was stored before the audit:
        // type, issys, version and the three totals.
        assertEquals("adjust", restored.getString("type"));
        assertFalse(restored.getBoolean("issys"));
        amt("2", restored.getBigDecimal("version"));
        amt("700", restored.getBigDecimal("totalamount"));
        amt("200", restored.getBigDecimal("yearbudgetapproveamt"));
        amt("650", restored.getBigDecimal("totaloldamount"));
        DynamicObject entry = restored.getDynamicObjectCollection("fundentry").get(0);
        amt("50", entry.getBigDecimal("amount"));
        amt("40", entry.getBigDecimal("oldamount"));
        amt("10", entry.getBigDecimal("diffamount"));
        // No "fundsource" backup copy is expected for the kept project once it has been restored.
        assertEquals(0, BusinessDataServiceHelper.load("pmim_projectproposal_f7", "id", new QFilter[]{
                new QFilter("project", "=", kept.getPkValue()), new QFilter("datasource", "=", "fundsource")}).length);
        assertNull(BusinessDataServiceHelper.loadSingle("pmas_projfundsource", new QFilter[]{ofCreated}));
        amt("33", first(proposal, "sourceentry").getBigDecimal("sourceentry_amount"));
    }

    @Test
    void synProjectDataSuspendsRejectedProjectsAndUnauditRestoresKeptStatus() {
        // ProjectStatusEnum gives the suspend status id as a string. A status record is saved
        // under that numeric id so the reference can be loaded and compared.
        long suspend = Long.parseLong(ProjectStatusEnum.SUSPEND.getId());
        save("bd_projectstatus", "id", suspend, "number", "suspend");
        // named() saves a new record on every call, so "running" and "approved" are two distinct
        // statuses.
        DynamicObject running = named("bd_projectstatus");
        DynamicObject approved = named("bd_projectstatus");
        DynamicObject industry = named("bd_industrycategory");
        DynamicObject rejectedProject = save("bd_project", "prostatus", running);
        DynamicObject passedProject = save("bd_project", "prostatus", running);
        DynamicObject rejectedApproval = save("pmas_pro_approval", "pro", rejectedProject, "prostatus", approved);
        DynamicObject passedApproval = save("pmas_pro_approval", "pro", passedProject, "prostatus", approved);
        DynamicObject plan = plan(named("bos_org"), 2141);
        row(plan, rejectedProject, "inventry_approvalcon", "unpass", "projectstatus", approved);
        row(plan, passedProject, "inventry_approvalcon", "pass", "projectstatus", approved, "projcetbugamt", 900,
                "industrykind", industry);
        store(plan);

        helper.synProjectData(plan, "audit");

        assertEquals(suspend, reload(rejectedProject).getLong("prostatus"));
        assertEquals(suspend, reload(rejectedApproval).getLong("prostatus"));
        // A passed project is expected to keep its status of "running", not take the row's
        // "approved".
        assertEquals(id(running), reload(passedProject).getLong("prostatus"));
        DynamicObject approval = reload(passedApproval);
        amt("900", approval.getBigDecimal("projcetbugamt"));
        assertEquals(id(industry), approval.getLong("industrykind"));
        DynamicObject stored = reload(plan);
        assertNotNull(stored.getDate("auditdate"));
        // The first row's projectstatus changes from "approved" to the project's previous
        // "running". After unaudit, both suspended records are expected back at "running".
        assertEquals(id(running), stored.getDynamicObjectCollection("inventry").get(0).getLong("projectstatus"));

        // The reloaded plan is passed in, so unaudit works from the stored rows, including the
        // saved previous status.
        helper.synProjectData(stored, "unaudit");
        assertEquals(id(running), reload(rejectedProject).getLong("prostatus"));
        assertEquals(id(running), reload(rejectedApproval).getLong("prostatus"));
    }

    /**
     * Each call saves a fresh base-data record with placeholder number and name. Callers tell
     * records apart only by their primary keys.
     */
    private static DynamicObject named(String entity) {
        return save(entity, "number", "n", "name", "n");
    }

    /**
     * Returns the same object it saved, so callers can go on using it, for example to read its
     * primary key.
     */
    private static DynamicObject store(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    private static DynamicObject reload(DynamicObject object) {
        // Loads by primary key and the entity name of the object's type, ignoring any unsaved
        // changes on the object passed in.
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getDynamicObjectType().getName());
    }

    private static DynamicObject first(DynamicObject object, String entry) {
        // Reloads before reading, so the row comes from storage. Code that reads the object's rows
        // in memory would miss the helper's writes.
        return reload(object).getDynamicObjectCollection(entry).get(0);
    }

    private static DynamicObject f7(Object id) {
        // All copies share one entity, so loading needs only an id. Tests expect null here once a
        // copy has been deleted.
        return BusinessDataServiceHelper.loadSingle(id, "pmim_projectproposal_f7");
    }

    private static DynamicObject plan(DynamicObject org, int year) {
        // The plan has the same org as both owning and creating org, and a year stored as January
        // 1 of that year.
        return build("pmim_aunualinvestplan", "org", org, "createorg", org, "year", date(year, 1, 1));
    }

    private static DynamicObject row(DynamicObject plan, DynamicObject project, Object... fieldsAndValues) {
        // Project rows keep "bd_project". A row for any other record type, such as a proposal or a
        // copy, is marked "pmim_proposalbill_f7".
        String type = project.getDynamicObjectType().getName();
        type = "bd_project".equals(type) ? type : "pmim_proposalbill_f7";
        DynamicObject row = addRow(plan, "inventry", "projecttype", type, "projectno", project);
        // Arguments are read as name and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }

    private static DynamicObject version(DynamicObject proposal, String version, int year, String result) {
        // Adds a sub-row to the in-memory proposal only. Callers must store the proposal
        // afterwards for the versions to be saved.
        return addRow(proposal, "pmsgentry", "version", version, "pmsgentry_year", date(year, 1, 1),
                "budgetapplyresult", result);
    }

    private static DynamicObject newItem() {
        // The row belongs to a plan that is built but never stored, which leaves the row empty for
        // packInvestItem to fill.
        return build("pmim_aunualinvestplan").getDynamicObjectCollection("inventry").addNew();
    }

    private static long id(DynamicObject object) {
        // The cast assumes a Long primary key and throws ClassCastException for any other key
        // type.
        return (Long) object.getPkValue();
    }

    private static void amt(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "1" matches a stored 1.000. A null actual throws
        // NullPointerException instead of failing with the message.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }
}
