/*
 * Tests for InvestScreenService that feed it a JSON request of orgId, year and includeSub together
 * with a form view. They then read back the result JSONObject, the view's entryentity table, its
 * tips, its downloads and its updated keys. Amounts saved as 30000 come back as 3, so the screen
 * figures are expected divided by 10000, while investregister amounts are saved already in those
 * units. Breakdowns and monthly figures are turned into short strings by beans, months,
 * investByKind and entryRows, so that one assertEquals checks a whole list in order.
 */
package kd.pmgt.pmim.business.helper;

import static java.util.stream.Collectors.joining;
import static kd.pmgt.pmim.business.helper.TestData.addRow;
import static kd.pmgt.pmim.business.helper.TestData.build;
import static kd.pmgt.pmim.business.helper.TestData.date;
import static kd.pmgt.pmim.business.helper.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Calendar;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.StandInFormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InvestScreenServiceTest {

    /**
     * Label expected for the group into which kinds beyond the seventh are merged.
     */
    private static final String OTHER = "其他";
    private static final String PROPOSAL = "pmim_proposalbill_f7";
    private final InvestScreenService service = new InvestScreenService();
    /**
     * The view records tip notifications, download URLs and updated keys, which the tests read
     * after each call.
     */
    private final StandInFormView view = new StandInFormView("pmim_investment_screen");
    /**
     * JUnit creates a new test instance per method, so each test starts with an empty result and a
     * new view.
     */
    private final JSONObject result = new JSONObject();

    @Test
    void getInitDataFillsTheContextOrgsFiguresOfTheCurrentYear() {
        // getInitData takes no request, so the test data use the current calendar year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        DynamicObject root = org(null);
        DynamicObject org = org(root);
        DynamicObject kind = kind(root, "K");
        reserve(org, year, "C", kind, 30000);
        DynamicObject project = save("bd_project");
        approval(org, kind, 50000, "pro", project, "projectapplydate", date(year, 2, 1));
        save("pmsc_pro_comp_acc", "project", project, "billstatus", "C", "proendtime", date(year, 6, 1), "prototalinvest", 70000);
        register(org, kind, date(year, 4, 10), 2);
        // The context org is the child org, and it is expected back as defaultOrg.
        RequestContext.get().setOrgId((Long) org.getPkValue());

        service.getInitData(result, view);

        JSONObject r = json(result);
        assertEquals("CNY", r.getString("currency"));
        assertEquals(year, r.getIntValue("year"));
        assertEquals(org.getPkValue(), r.getJSONObject("defaultOrg").getLong("id"));
        assertTrue(r.getJSONArray("orgList").toJSONString().contains("\"" + root.getPkValue() + "\""));
        // 30000 reserved, 50000 approved and 70000 accepted give 3, 5 and 7, each with a count of
        // 1.
        assertEquals("3 1 5 1 7 1", n(r.get("proAmount")) + " " + r.get("proCount") + " " + n(r.get("approvalProAmount")) + " "
                + r.get("approvalProCount") + " " + n(r.get("completeProAmount")) + " " + r.get("completeProCount"));
        // The single kind holds the whole reserve, so its percentage is 100.
        assertEquals("K 3 1 100;", beans(r, "reserveAmountByKind"));
        assertEquals(kind.getPkValue(), r.getJSONArray("projectKinds").getJSONObject(0).getLong("id"));
        // The register of 2 dated in April fills only month 4, and the total "all" is 2.
        assertEquals("4=2 all=2", months(r.getJSONArray("investData")));
        assertEquals("K 4=2 all=2;", entryRows());
    }

    @Test
    void getAllDataCountsSubordinateOrgsOnlyWithIncludeSubAndTipsWhenTheOrgHasNoCurrency() {
        DynamicObject top = org(null);
        DynamicObject mid = org(top);
        DynamicObject low = org(mid);
        DynamicObject kind = kind(top, "K");
        kind(mid, "M");
        // The disabled kind on mid is excluded from projectKinds even though it belongs to the
        // requested org.
        save("bd_projectkind", "name", "off", "createorg", mid, "enable", "0");
        kind(low, "L");
        approval(low, kind, 10000, "projectapplydate", date(2171, 3, 1));
        register(low, kind, date(2171, 3, 1), 1);

        // With includeSub the approval and the register of the subordinate org low are counted,
        // but low's kind L is still not listed.
        service.getAllData(request(mid, 2171, true), result, view);
        JSONObject r = json(result);
        // kinds of the org and its parents that are enabled, not those of its subordinates
        assertEquals("K M", r.getJSONArray("projectKinds").stream().map(k -> ((JSONObject) k).getString("name")).collect(joining(" ")));
        assertEquals(1, r.getIntValue("approvalProCount"));
        assertEquals("3=1 all=1", months(r.getJSONArray("investData")));

        JSONObject own = new JSONObject();
        // Without includeSub the approval made in low is not counted for mid.
        service.getAllData(request(mid, 2171, false), own, view);
        assertEquals(0, own.getIntValue("approvalProCount"));

        // This org has no basecurrency, so a tip is shown and projectKinds comes back empty.
        DynamicObject noCurrency = save("bos_org", "name", "N");
        JSONObject none = new JSONObject();
        service.getAllData(request(noCurrency, 2171, false), none, view);
        assertEquals("[该组织的核算组织本位币未找到。]", view.getTipNotifications().toString());
        assertEquals("[]", none.getJSONArray("projectKinds").toJSONString());
    }

    @Test
    void getReserveProDataSumsPassedProposalRowsOfCheckedPlansOfTheYear() {
        DynamicObject org = org(null);
        DynamicObject a = kind(org, "A");
        DynamicObject b = kind(org, "B");
        DynamicObject plan = reserve(org, 2172, "C", a, 40000);
        row(plan, PROPOSAL, "pass", a, 20000);
        row(plan, PROPOSAL, "pass", b, 30000);
        row(plan, PROPOSAL, "report", b, 1000);
        row(plan, "bd_project", "pass", b, 2000);
        // The plan was already saved by reserve(), so it is saved again with its four added rows.
        SaveServiceHelper.save(new DynamicObject[]{plan});
        // A plan in status "B" and a plan of 2173 are both left out of the 2172 totals.
        reserve(org, 2172, "B", a, 4000);
        reserve(org, 2173, "C", a, 8000);

        service.getReserveProData(request(org, 2172, false), result);

        JSONObject r = json(result);
        // Only passed proposal rows count: A has 40000 and 20000, and B has 30000, for 9 over 3
        // rows; B's "report" row and its bd_project row are dropped.
        assertEquals("9 3", n(r.get("proAmount")) + " " + r.get("proCount"));
        assertEquals("A 6 2 66.67;B 3 1 33.33;", beans(r, "reserveAmountByKind"));
        assertEquals("A 6 2 66.67;B 3 1 33.33;", beans(r, "reserveCountByKind"));
    }

    @Test
    void getApprovalProDataCountsReportedApprovalsOnlyWithACheckedDefenceAudit() {
        DynamicObject org = org(null);
        DynamicObject a = kind(org, "A");
        DynamicObject b = kind(org, "B");
        // A non-reported checked approval counts without any defence audit.
        approval(org, a, 10000, "projectapplydate", date(2173, 3, 1));
        DynamicObject audited = approval(org, a, 20000, "isreport", true, "projectapplydate", date(2173, 3, 1));
        save("pmas_proj_audit", "project", audited, "billstatus", "C");
        DynamicObject unaudited = approval(org, a, 100, "isreport", true, "projectapplydate", date(2173, 3, 1));
        // This reported approval's audit is in status "B", so its 100 is left out.
        save("pmas_proj_audit", "project", unaudited, "billstatus", "B");
        // without an apply date the creation time decides the year
        approval(org, b, 40000, "createtime", date(2173, 5, 1));
        // The apply date of 2172 decides here, even though the approval was created in 2173.
        approval(org, b, 300, "projectapplydate", date(2172, 12, 31), "createtime", date(2173, 5, 1));

        service.getApprovalProData(request(org, 2173, false), result);

        JSONObject r = json(result);
        // The counted amounts are 10000, 20000 and 40000, giving 7 over 3 approvals.
        assertEquals("7 3", n(r.get("approvalProAmount")) + " " + r.get("approvalProCount"));
        // The amount breakdown puts B (4 of 7, 57.14%) ahead of A (3, 42.86%), while the count
        // breakdown puts A (2 of 3) first.
        assertEquals("B 4 1 57.14;A 3 2 42.86;", beans(r, "approvalAmountByKind"));
        assertEquals("A 3 2 66.67;B 4 1 33.33;", beans(r, "approvalCountByKind"));
    }

    @Test
    void getCompleteProDataCountsAcceptancesOfTheYearElseClosedExecutionStatuses() {
        DynamicObject org = org(null);
        DynamicObject a = kind(org, "A");
        DynamicObject b = kind(org, "B");
        // Two statuses share the number "close", but only the one with issys true is expected to
        // count.
        DynamicObject close = save("bd_projectstatus", "number", "close", "issys", true);
        DynamicObject userClose = save("bd_projectstatus", "number", "close", "issys", false);
        DynamicObject accepted = completable(org, a, 10000);
        // An acceptance contributes its prototalinvest of 50000, not the approval's 10000.
        save("pmsc_pro_comp_acc", "project", accepted, "billstatus", "C", "proendtime", date(2174, 6, 1), "prototalinvest", 50000);
        DynamicObject closed = completable(org, b, 30000);
        save("pmsc_projectexecstatus", "project", closed, "billstatus", "C", "newstatus", close, "createtime", date(2174, 7, 1));
        DynamicObject noEndTime = completable(org, a, 20000);
        // With no proendtime, the acceptance's createtime in 2174 places it in the year, adding
        // 10000 to A, so A is 6.
        save("pmsc_pro_comp_acc", "project", noEndTime, "billstatus", "C", "createtime", date(2174, 6, 1), "prototalinvest", 10000);
        DynamicObject other = completable(org, a, 900);
        // Here proendtime of 2173 decides over a createtime of 2174, so this acceptance is outside
        // the year.
        save("pmsc_pro_comp_acc", "project", other, "billstatus", "C", "proendtime", date(2173, 6, 1), "createtime", date(2174, 1, 1),
                "prototalinvest", 800);
        save("pmsc_projectexecstatus", "project", other, "billstatus", "C", "newstatus", userClose, "createtime", date(2174, 7, 1));
        // Its user "close" status is not a system status, and its system close falls in 2175, so
        // this project is not counted.
        save("pmsc_projectexecstatus", "project", other, "billstatus", "C", "newstatus", close, "createtime", date(2175, 1, 1));

        service.getCompleteProData(request(org, 2174, false), result);

        JSONObject r = json(result);
        // A is 50000 plus 10000 from acceptances, and B is the closed project's approval of 30000,
        // giving 9 over 3.
        assertEquals("9 3", n(r.get("completeProAmount")) + " " + r.get("completeProCount"));
        assertEquals("A 6 2 66.67;B 3 1 33.33;", beans(r, "completeAmountByKind"));
        assertEquals("A 6 2 66.67;B 3 1 33.33;", beans(r, "completeCountByKind"));
    }

    @Test
    void getInvestDataSumsRegistersAndProgressReportsByKindAndMonth() {
        DynamicObject org = org(null);
        DynamicObject a = kind(org, "A");
        DynamicObject b = kind(org, "B");
        register(org, a, date(2175, 3, 10), 2);
        // The 2174 register of 7 falls outside the requested year.
        register(org, a, date(2174, 3, 10), 7);
        // 5000 is 0.5, which with the March register of 2 gives A 2.5 in month 3.
        save("pmfs_progressreport", "org", org, "billstatus", "C", "projectkind", a, "period", date(2175, 3, 20), "periodinvest", 5000);
        // a multi-wbs report counts its entry rows, not its header amount
        DynamicObject multi = build("pmfs_progressreport", "org", org, "billstatus", "C", "projectkind", b, "period", date(2175, 5, 1),
                "mutiwbs", true, "periodinvest", 99999);
        addRow(multi, "entryentity", "entryperiodinvest", 10000);
        addRow(multi, "entryentity", "entryperiodinvest", 20000);
        SaveServiceHelper.save(new DynamicObject[]{multi});
        JSONObject request = request(org, 2175, false);
        // Kind ids are given both as a number and as a string, and both are expected to be
        // accepted.
        request.put("projectKindIds", new JSONArray().fluentAdd(a.getPkValue()).fluentAdd(String.valueOf(b.getPkValue())));

        service.getInvestData(request, result, view);

        JSONObject r = json(result);
        // B's multi-wbs rows give 1 plus 2, making 3 in May, and B is listed ahead of A's 2.5.
        assertEquals("B 5=3 all=3;A 3=2.5 all=2.5;", entryRows());
        assertEquals("B 5=3 all=3;A 3=2.5 all=2.5;", investByKind(r));
        assertEquals("3=2.5 5=3 all=5.5", months(r.getJSONArray("investData")));
        // Only the entryentity table is reported as updated on the view.
        assertEquals("[entryentity]", view.getUpdatedKeys().toString());
    }

    @Test
    void kindsPastTheEighthAreGroupedAsOtherInBreakdownsAndTheMonthlyTable() {
        DynamicObject org = org(null);
        // These sum to 100, so each percentage below equals its amount.
        int[] amounts = {30, 20, 15, 10, 8, 6, 5, 4, 2};
        JSONArray kindIds = new JSONArray();
        DynamicObject plan = build("pmim_aunualinvestplan", "org", org, "billstatus", "C", "year", date(2176, 1, 1));
        StringBuilder breakdown = new StringBuilder();
        StringBuilder table = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            DynamicObject kind = kind(org, "K" + i);
            kindIds.add(kind.getPkValue());
            row(plan, PROPOSAL, "pass", kind, amounts[i] * 10000);
            register(org, kind, date(2176, 1, 5), amounts[i]);
            // Only the first seven kinds are expected by name; the eighth and ninth (4 and 2) are
            // merged into the OTHER group.
            if (i < 7) {
                breakdown.append("K").append(i).append(' ').append(amounts[i]).append(" 1 ").append(amounts[i]).append(';');
                table.append("K").append(i).append(" 1=").append(amounts[i]).append(" all=").append(amounts[i]).append(';');
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});

        JSONObject request = request(org, 2176, false);
        service.getReserveProData(request, result);
        // Kind ids are added only before getInvestData, and both calls write into the same result.
        request.put("projectKindIds", kindIds);
        service.getInvestData(request, result, view);

        JSONObject r = json(result);
        // The OTHER group holds 4 plus 2, giving 6 over 2 kinds, which is 6% of 100.
        assertEquals(breakdown + OTHER + " 6 2 6;", beans(r, "reserveAmountByKind"));
        JSONArray byCount = r.getJSONArray("reserveCountByKind");
        // Seven named kinds plus the OTHER group make eight count entries.
        assertEquals(8, byCount.size());
        assertEquals(OTHER + " 2", byCount.getJSONObject(7).getString("proKindName") + " " + byCount.getJSONObject(7).get("count"));
        assertEquals(table + OTHER + " 1=6 all=6;", entryRows());
        assertEquals(table + OTHER + " 1=6 all=6;", investByKind(r));
    }

    @Test
    void exportInvestDataDownloadsTheMonthlyTableAsXls() throws Exception {
        DynamicObject row = view.getModel().getEntryEntity("entryentity").addNew();
        row.set("projectkind", "A");
        // Month 3 and the total column month_13 are set, and every other month is left empty.
        row.set("month_3", new BigDecimal("2.5"));
        row.set("month_13", new BigDecimal("2.5"));

        service.exportInvestData(view);

        String url = view.getDownloadUrls().get(0);
        assertTrue(url.endsWith("月度投资完成情况.xls"));
        // The downloaded file is read back from the temp file cache through its URL.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             HSSFWorkbook book = new HSSFWorkbook(in)) {
            assertEquals("月度投资完成情况", book.getSheetName(0));
            Row header = book.getSheetAt(0).getRow(0);
            Row data = book.getSheetAt(0).getRow(1);
            assertEquals("项目分类 1月 12月 累计", header.getCell(0) + " " + header.getCell(1) + " " + header.getCell(12) + " " + header.getCell(13));
            // The empty month 1 is written as 0.0, and cell 3 holds March because cell 0 is the
            // kind column.
            assertEquals("A 0.0 2.5 2.5", data.getCell(0) + " " + data.getCell(1) + " " + data.getCell(3) + " " + data.getCell(13));
            // The sheet holds only the header row and the single data row.
            assertEquals(2, book.getSheetAt(0).getPhysicalNumberOfRows());
        }
    }

    private static DynamicObject org(DynamicObject parent) {
        // Each org gets a new currency named "CNY", which getInitData reports as its currency.
        return save("bos_org", "name", "O", "parent", parent, "basecurrency", save("bd_currency", "name", "CNY"));
    }

    private static DynamicObject kind(DynamicObject org, String name) {
        return save("bd_projectkind", "name", name, "createorg", org);
    }

    /**
     * An annual plan for 1 May of the year with one passed proposal row; the status decides
     * whether it is counted.
     */
    private static DynamicObject reserve(DynamicObject org, int year, String status, DynamicObject kind, int amount) {
        DynamicObject plan = build("pmim_aunualinvestplan", "org", org, "billstatus", status, "year", date(year, 5, 1));
        row(plan, PROPOSAL, "pass", kind, amount);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan;
    }

    /**
     * The row is only added to the plan, so the caller must save the plan afterwards.
     */
    private static void row(DynamicObject plan, String type, String conclusion, DynamicObject kind, int amount) {
        addRow(plan, "inventry", "projecttype", type, "inventry_approvalcon", conclusion, "inventry_projectkind", kind, "inventry_approveamt", amount);
    }

    /** A checked, not reported approval of the org; more field/value pairs override. */
    private static DynamicObject approval(DynamicObject org, DynamicObject kind, int amount, Object... more) {
        DynamicObject approval = build("pmas_pro_approval", "org", org, "kind", kind, "projcetbugamt", amount, "billstatus", "C");
        for (int i = 0; i < more.length; i += 2) {
            // Overrides come as name/value pairs, so an odd-length array throws
            // ArrayIndexOutOfBoundsException.
            approval.set((String) more[i], more[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{approval});
        return approval;
    }

    /** A project with a checked approval of the org; returns the project. */
    private static DynamicObject completable(DynamicObject org, DynamicObject kind, int amount) {
        DynamicObject project = save("bd_project");
        approval(org, kind, amount, "pro", project);
        return project;
    }

    private static void register(DynamicObject org, DynamicObject kind, Object created, int tenThousands) {
        // investamount is given in the screen's units, so 2 is shown as 2 and not divided.
        save("pmfs_investregister", "org", org, "projectkind", kind, "billstatus", "C", "createtime", created, "investamount", tenThousands);
    }

    private static JSONObject request(DynamicObject org, int year, boolean includeSub) {
        JSONObject request = new JSONObject();
        request.put("orgId", org.getPkValue());
        request.put("year", year);
        request.put("includeSub", includeSub);
        return request;
    }

    private static JSONObject json(JSONObject result) {
        // Serializing and re-parsing turns whatever the service put into the result into plain
        // JSONObject, JSONArray and number values.
        return JSON.parseObject(JSON.toJSONString(result));
    }

    private static String n(Object value) {
        // Trailing zeros are stripped, so 3.0000 gives "3" and 66.670 gives "66.67".
        return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
    }

    /** "name amount count percentage;" per kind of the breakdown. */
    private static String beans(JSONObject r, String key) {
        StringBuilder text = new StringBuilder();
        for (JSONObject bean : r.getJSONArray(key).toJavaList(JSONObject.class)) {
            text.append(bean.getString("proKindName")).append(' ').append(n(bean.get("amount"))).append(' ').append(bean.get("count"))
                    .append(' ').append(n(bean.get("percentage"))).append(';');
        }
        return text.toString();
    }

    /** "month=amount" of the non-zero months, separated by blanks. */
    private static String months(JSONArray amounts) {
        StringBuilder text = new StringBuilder();
        for (JSONObject amount : amounts.toJavaList(JSONObject.class)) {
            // Zero months are skipped, but the "all" total is always written, even when it is
            // zero.
            if (amount.getBigDecimal("amount").signum() != 0 || "all".equals(amount.getString("month"))) {
                text.append(text.length() > 0 ? " " : "").append(amount.getString("month")).append('=').append(n(amount.get("amount")));
            }
        }
        return text.toString();
    }

    private static String investByKind(JSONObject r) {
        StringBuilder text = new StringBuilder();
        for (JSONObject kind : r.getJSONArray("investDataByMonth").toJavaList(JSONObject.class)) {
            text.append(kind.getString("proKindName")).append(' ').append(months(kind.getJSONArray("investInfoList"))).append(';');
        }
        return text.toString();
    }

    /** The view's monthly table in the form of {@link #investByKind}. */
    private String entryRows() {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            JSONArray amounts = new JSONArray();
            for (int month = 1; month <= 13; month++) {
                // Columns month_1 to month_12 become months "1" to "12", and month_13 becomes
                // "all".
                amounts.add(new JSONObject().fluentPut("month", month == 13 ? "all" : String.valueOf(month))
                        .fluentPut("amount", row.getBigDecimal("month_" + month)));
            }
            text.append(row.getString("projectkind")).append(' ').append(months(amounts)).append(';');
        }
        return text.toString();
    }
}
