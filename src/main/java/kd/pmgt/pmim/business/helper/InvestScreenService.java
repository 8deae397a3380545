/*
 * Builds the data behind an investment dashboard for one organization and one year, with the
 * option to add its subordinate organizations. It covers four sections: reserve plan entries,
 * project applications, completed projects, and monthly investment per project kind, all written
 * into a JSONObject for the front end. getInitData and getAllData run every section in turn. The
 * narrower get*Data methods read the same orgId, includeSub and year keys and refresh one section
 * each. The three project sections build per-kind amount and count maps and pass them to
 * projectTypeAnalysis, which ranks the kinds and merges the tail into an "other" entry.
 * getInvestInfo also rebuilds the form's entryentity grid, which exportInvestData turns into a
 * spreadsheet.
 */
package kd.pmgt.pmim.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.ksql.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmbs.business.projectkind.ProjectKindService;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.MapSortUtil;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;
import kd.pmgt.pmim.business.bean.investscreen.InvestAmountBean;
import kd.pmgt.pmim.business.bean.investscreen.InvestByKindBean;
import kd.pmgt.pmim.business.bean.investscreen.OrgBean;
import kd.pmgt.pmim.business.bean.investscreen.ProByKindBean;
import kd.pmgt.pmim.business.bean.investscreen.ProKindBean;

public class InvestScreenService {

    /**
     * Compared with each permission item's permItemId in getOrgInfo. When no item matches, the
     * organization lookup runs with an empty permission id.
     */
    private String VIEW_PERM_ITEM_ID = "47150e89000000ac";// 查看权限id
    /**
     * Turns the four-decimal ratios of projectTypeAnalysis into percentages, so 0.3750 becomes
     * 37.5000.
     */
    private BigDecimal ONE_HUNDRED_DECIMAL = new BigDecimal(
            100);
    /**
     * Export column keys, matched by position to the fourteen titles from getHeader. month_13
     * holds each row's yearly total, the same key getInvestInfo fills.
     */
    private final String[] COLUMNKEY = {"projectkind", "month_1", "month_2", "month_3", "month_4", "month_5", "month_6", "month_7", "month_8", "month_9", "month_10", "month_11", "month_12", "month_13"};
    /**
     * Built on the first getHeader call and then reused by the same instance.
     */
    private String[] header = null;
    /**
     * Supplies the project kinds the organization may use, read in getProjectKindsInfo.
     */
    private ProjectKindService projectKindService = new ProjectKindService();

    /**
     * 获取初始化数据
     *
     * @param returnData 返回结果
     * @param view       视图
     */
    public void getInitData(JSONObject returnData, IFormView view) {
        // The first load takes the organization from the request context rather than from request
        // parameters, and it always works without subordinates.
        long orgId = RequestContext.get().getOrgId();
        DynamicObject currency = CurrencyHelper.getCurrency(orgId);
        // Without a base currency, only placeholder empty lists from initReturnData are written,
        // so the charts render empty. The org list, totals and grid are not touched.
        if (currency == null) {
            view.showTipNotification(ResManager.loadKDString("该组织的核算组织本位币未找到。","InvestScreenService_17","pmgt-pmim-business"));
            this.initReturnData(returnData);
            return;
        }
        returnData.put("currency", currency.getLocaleString("name").getLocaleValue());
        // 组织
        this.getOrgInfo(returnData);
        // Uses the current calendar year from the server clock. Project kinds must be read before
        // getInvestInfo, because the id list they return decides which kinds get monthly rows.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // 当前年
        returnData.put("year", year);
        // 储备项目信息
        this.getReserveProInfo(orgId, false, year, returnData);
        // 申报项目信息
        this.getApprovalProInfo(orgId, false, year, returnData);
        // 已完成项目信息
        this.getCompleteProInfo(orgId, false, year, returnData);
        // 项目分类信息
        List<Long> projectKindIds = this.getProjectKindsInfo(orgId, false, returnData);
        // 获取当前年不同项目分类下的月度投资完成情况
        this.getInvestInfo(orgId, false, year, projectKindIds, returnData, view);
    }

    /**
     * 获取所有数据
     *
     * @param returnData 返回结果
     * @param view       视图
     */
    public void getAllData(JSONObject requestParams, JSONObject returnData, IFormView view) {
        // orgId, includeSub and year must all be present, because each is unboxed into a
        // primitive. A missing key throws before any data is read.
        long orgId = requestParams.getLong("orgId");
        DynamicObject currency = CurrencyHelper.getCurrency(orgId);
        if (currency == null) {
            view.showTipNotification(ResManager.loadKDString("该组织的核算组织本位币未找到。","InvestScreenService_17","pmgt-pmim-business"));
            this.initReturnData(returnData);
            return;
        }
        // Unlike getInitData, this does not reload the org list or defaultOrg, so the front end
        // keeps the ones from the first load.
        returnData.put("currency", currency.getLocaleString("name").getLocaleValue());
        // When true, every section below widens its organization filter to the subordinates
        // returned by OrgUnitServiceHelper.
        boolean includeSub = requestParams.getBoolean("includeSub");
        int year = requestParams.getInteger("year");
        // 项目分类信息
        List<Long> projectKindIds = this.getProjectKindsInfo(orgId, includeSub, returnData);
        // 储备项目信息
        this.getReserveProInfo(orgId, includeSub, year, returnData);
        // 申报项目信息
        this.getApprovalProInfo(orgId, includeSub, year, returnData);
        // 已完成项目信息
        this.getCompleteProInfo(orgId, includeSub, year, returnData);
        // 获取当前年不同项目分类下的月度投资完成情况
        this.getInvestInfo(orgId, includeSub, year, projectKindIds, returnData, view);
    }

    /**
     * 获取储备项目数据
     *
     * @param requestParams 请求参数
     * @param returnData    返回结果
     */
    public void getReserveProData(JSONObject requestParams, JSONObject returnData) {
        // Refreshes only the reserve section. When no passing entry exists, that section's keys
        // are not written at all.
        long orgId = requestParams.getLong("orgId");
        boolean includeSub = requestParams.getBoolean("includeSub");
        int year = requestParams.getInteger("year");
        this.getReserveProInfo(orgId, includeSub, year, returnData);
    }

    /**
     * 获取申报项目数据
     *
     * @param requestParams 请求参数
     * @param returnData    返回结果
     */
    public void getApprovalProData(JSONObject requestParams, JSONObject returnData) {
        // Refreshes only the approval section, which always writes its totals and lists, even when
        // they are empty.
        long orgId = requestParams.getLong("orgId");
        boolean includeSub = requestParams.getBoolean("includeSub");
        int year = requestParams.getInteger("year");
        // 申报项目信息
        this.getApprovalProInfo(orgId, includeSub, year, returnData);
    }

    /**
     * 获取已完成项目数据
     *
     * @param requestParams 请求参数
     * @param returnData    返回结果
     */
    public void getCompleteProData(JSONObject requestParams, JSONObject returnData) {
        // Refreshes only the completed section, using the same three request keys as the other
        // refresh methods.
        long orgId = requestParams.getLong("orgId");
        boolean includeSub = requestParams.getBoolean("includeSub");
        int year = requestParams.getInteger("year");
        // 已完成项目信息
        this.getCompleteProInfo(orgId, includeSub, year, returnData);
    }

    /**
     * 获取项目投资数据
     *
     * @param requestParams 请求参数
     * @param returnData    返回结果
     * @param view 视图
     */
    public void getInvestData(JSONObject requestParams, JSONObject returnData, IFormView view) {
        long orgId = requestParams.getLong("orgId");
        boolean includeSub = requestParams.getBoolean("includeSub");
        int year = requestParams.getInteger("year");
        // Each element is parsed from its string form, so ["101", 102] gives [101, 102]. A
        // non-numeric element throws NumberFormatException.
        List<Long> projectKindIds =
                requestParams.getJSONArray("projectKindIds").stream().map(kind -> Long.parseLong(kind.toString())).collect(Collectors.toList());
        // 获取当前年不同项目分类下的月度投资完成情况
        this.getInvestInfo(orgId, includeSub, year, projectKindIds, returnData, view);
    }

    /**
     * 获取组织信息
     *
     * @param returnData 返回结果
     */
    public void getOrgInfo(JSONObject returnData) {
        // 当前用户
        long userId = UserServiceHelper.getCurrentUserId();
        // 查询权限项
        List<Map<String, String>> permObjectList = PermissionServiceHelper.getPermObjectsByNumber("pmim_investment_screen");
        // Stays empty when no permission item of the screen matches VIEW_PERM_ITEM_ID.
        String permId = "";
        for (Map<String, String> map : permObjectList) {
            // The null check comes before equals. The first matching item wins and the loop stops.
            if (map.get("permItemId") != null && map.get("permItemId").equals(VIEW_PERM_ITEM_ID)) {
                permId = map.get("permItemId");
                break;
            }
        }
        // 获取有权组织
        List<Long> allPermOrgIds = PermissionServiceHelper.getAllPermissionOrgs(userId, "pmim", "pmim_investment_screen", permId);
        // 获取组织
        DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org", "name", new QFilter[]{new QFilter("id", "in", allPermOrgIds)});
        // One bean per permitted organization, loaded with its name field only. The bean id is the
        // string form of the primary key.
        List<OrgBean> orgBeanList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : orgArr) {
            OrgBean orgBean = new OrgBean();
            orgBean.setId(String.valueOf(dynamicObject.getPkValue()));
            // Falls back to the plain name value when the localized name is empty. Every name in
            // this class is read with the same fallback.
            String orgName = dynamicObject.getLocaleString("name").getLocaleValue();
            if (StringUtils.isEmpty(orgName)) {
                orgName = dynamicObject.getString("name");
            }
            orgBean.setName(orgName);
            // Compares the boxed primary key with the boxed context org id. defaultOrg is
            // therefore set only when the current organization is among the permitted ones, and is
            // absent otherwise.
            if (dynamicObject.getPkValue().equals(RequestContext.get().getOrgId())) {
                returnData.put("defaultOrg", orgBean);
            }
            orgBeanList.add(orgBean);
        }
        returnData.put("orgList", orgBeanList);
        // Starts unchecked, matching the false that getInitData passes to every section.
        returnData.put("includeSub", Boolean.FALSE);
    }

    /**
     * 获取项目分类信息
     *
     * @param orgId      组织id
     * @param includeSub 是否包含下级组织
     * @param returnData 返回结果
     * @return 项目分类ID列表
     */
    public List<Long> getProjectKindsInfo(long orgId, boolean includeSub, JSONObject returnData) {
        // Ids and beans are filled in the same order, so the n-th id belongs to the n-th entry
        // under projectKinds.
        List<ProKindBean> projectKinds = new ArrayList<>(10);
        List<Long> projectKindIds = new ArrayList<>(10);
        // The first argument is null and only the organization narrows the result. includeSub
        // plays no part in which kinds are listed.
        DynamicObject[] projectKindArr = this.projectKindService.getAuthorizedProjectKindList(null, orgId);
        for (DynamicObject projectKind : projectKindArr) {
            ProKindBean proKindBean = new ProKindBean();
            proKindBean.setId(String.valueOf(projectKind.getPkValue()));
            String projectKindName = projectKind.getLocaleString("name").getLocaleValue();
            if (StringUtils.isEmpty(projectKindName)) {
                projectKindName = projectKind.getString("name");
            }
            proKindBean.setName(projectKindName);
            projectKinds.add(proKindBean);
            // The key is parsed through its string form, so a non-numeric key throws
            // NumberFormatException.
            projectKindIds.add(Long.parseLong(projectKind.getPkValue().toString()));
        }
        returnData.put("projectKinds", projectKinds);
        // These ids become the kind filter in getInvestInfo.
        return projectKindIds;
    }

    /**
     * 获取储备项目信息 （项目规划年度投资计划） 获取编制状态为已审核，审批结果为通过的
     *
     * @param orgId      组织id
     * @param includeSub 是否包含下级组织
     * @param year       年度
     * @param returnData 返回结果
     */
    public void getReserveProInfo(long orgId, boolean includeSub, int year, JSONObject returnData) {
        // Both year bounds are inclusive in the filters built below.
        Date yearStartTime = DateUtil.getYearStartTime(year);
        Date yearEndTime = DateUtil.getYearEndTime(year);
        // 储备项目数据
        List<DynamicObject> passDeclareBills = new ArrayList<>(16);
        // 获取组织ID
        List<Long> orgList = new ArrayList<>(10);
        // The requested organization always starts the list.
        orgList.add(orgId);
        // With includeSub, the list is replaced by the result of getAllSubordinateOrgs, called
        // with the fixed value 15, the starting list and true.
        if (includeSub) {
            //获取下级组织
            orgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), orgList, true);
        }
        QFilter orgFilter = new QFilter("org", "in", orgList);
        QFilter auditFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // The plan's year field must fall inside the requested year, bounds included.
        QFilter dateFilter = new QFilter("year", ">=", yearStartTime).and("year", "<=", yearEndTime);
        // 获取已审核的单据
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // 获取对应年份的单据
        DynamicObject[] declareBills = BusinessDataServiceHelper.load("pmim_aunualinvestplan",
                String.join(",", "inventry", "projectno", "inventry_approveamt", "projecttype", "inventry_approvalcon", "inventry_projectkind"),
                new QFilter[]{statusFilter, auditFilter, orgFilter, dateFilter});
        // Only the inventry entries of each loaded plan are used; the plan header adds nothing by
        // itself.
        if (declareBills.length > 0) {
            // 获取申报明细 中 项目类型为规划立项且结论为通过的申报信息
            for (DynamicObject declareBill : declareBills) {
                DynamicObjectCollection entries = declareBill.getDynamicObjectCollection("inventry");
                // An entry counts only when its approval conclusion is "pass" and its project type
                // is pmim_proposalbill_f7. Other entries of the same plan are ignored.
                if (entries.size() > 0) {
                    // 获取申报明细中 项目类型为规划立项且结论为通过的申报信息
                    List<DynamicObject> passReserves = entries.stream().filter(o -> StringUtil.equals(o.getString("inventry_approvalcon"), "pass"))
                            .filter(o -> StringUtil.equals(o.getString("projecttype"), "pmim_proposalbill_f7")).collect(Collectors.toList());
                    if (passReserves.size() > 0) {
                        passDeclareBills.addAll(passReserves);
                    }
                }
            }
        }
        // With no passing entry, none of proAmount, proCount, reserveAmountByKind or
        // reserveCountByKind is written, so those keys stay absent or keep earlier values. The
        // approval and completed sections always write theirs.
        if (passDeclareBills.size() > 0) {
            // 批准金额合计
            BigDecimal reserveProAmount = passDeclareBills.stream().map(bill -> bill.getBigDecimal("inventry_approveamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The approved amounts of all passing entries are summed before display scaling,
            // including entries that have no kind.
            returnData.put("proAmount", NumberHelper.getBigDecimalDivideTenthousand(reserveProAmount));
            // 项目数量合计
            int reserveProCount = passDeclareBills.size();
            // The total counts entries, not distinct projects, and includes entries without a
            // kind. For example, five passing entries with one kindless give proCount 5, while the
            // per-kind counts add up to 4 and percentages are still taken against 5.
            returnData.put("proCount", reserveProCount);
            //储备项目信息分类
            Map<Object, BigDecimal> reserveAmountMap = new HashMap<>(16);
            Map<Object, Integer> reserveCountMap = new HashMap<>(16);
            // Per-kind totals are keyed by the kind's primary key. Both maps gain the same keys
            // together, which projectTypeAnalysis relies on when it reads counts by the amount
            // map's keys.
            for (DynamicObject reservePro : passDeclareBills) {
                DynamicObject projectKind = reservePro.getDynamicObject("inventry_projectkind");
                BigDecimal amount = reservePro.getBigDecimal("inventry_approveamt");
                // Entries without a kind stay in the totals but are left out of every per-kind
                // figure.
                if (projectKind == null) {
                    continue;
                }
                // 1.1统计金额
                BigDecimal amountByKind = reserveAmountMap.get(projectKind.getPkValue());
                // The first entry of a kind seeds its total and later ones add to it. Amounts 100
                // and 50 for one kind give 150 with a count of 2.
                if (amountByKind == null) {
                    reserveAmountMap.put(projectKind.getPkValue(), amount);
                } else {
                    reserveAmountMap.put(projectKind.getPkValue(), amountByKind.add(amount));
                }
                //1.2统计项目数量
                Integer countByKind = reserveCountMap.get(projectKind.getPkValue());
                if (countByKind == null) {
                    reserveCountMap.put(projectKind.getPkValue(), 1);
                } else {
                    reserveCountMap.put(projectKind.getPkValue(), countByKind + 1);
                }
            }
            // 2.统计项目数量和金额占比
            this.projectTypeAnalysis(reserveAmountMap, reserveCountMap, reserveProAmount, reserveProCount, "reserveAmountByKind",
                    "reserveCountByKind", returnData);
        }
    }

    /**
     * 获取申报项目信息 （项目--项目立项申请单） 获取编制状态为已审核的立项申请单，汇报立项的需存在已审核的答辩审核
     *
     * @param orgId      组织id
     * @param includeSub 是否包含下级组织
     * @param year       年度
     * @param returnData 返回结果
     */
    public void getApprovalProInfo(long orgId, boolean includeSub, int year, JSONObject returnData) {
        Date yearStartTime = DateUtil.getYearStartTime(year);
        Date yearEndTime = DateUtil.getYearEndTime(year);
        // 获取组织ID
        List<Long> orgList = new ArrayList<>(10);
        orgList.add(orgId);
        if (includeSub) {
            //获取下级组织
            orgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), orgList, true);
        }
        QFilter orgFilter = new QFilter("org", "in", orgList);
        QFilter auditFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // 项目申报日期
        QFilter createTimeStartFilter = new QFilter("createtime", ">=", yearStartTime);
        QFilter createTimeEndFilter = new QFilter("createtime", "<=", yearEndTime);
        // An application's date is its projectapplydate when set, otherwise its createtime. An
        // application created this year but dated to the next year is excluded, because the apply
        // date takes precedence.
        QFilter applyDateFilter = new QFilter("projectapplydate", "is not null", null).and("projectapplydate", ">=", yearStartTime)
                .and("projectapplydate", "<=", yearEndTime);
        QFilter createDateFilter = new QFilter("projectapplydate", "is null", null).and(createTimeStartFilter).and(createTimeEndFilter);
        QFilter dateFilter = applyDateFilter.or(createDateFilter);
        // Only the report flag, budget amount and kind are loaded, which is all the later steps
        // read.
        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "isreport,projcetbugamt,kind", new QFilter[]{auditFilter, orgFilter, dateFilter});
        // 获取申报项目
        List<DynamicObject> approvalPros = Arrays.stream(proApps).filter(proApp -> {
            // Applications that are not reports pass straight through.
            boolean isReport = proApp.getBoolean("isreport");
            if (!isReport) {
                return true;
            } else {
                //有汇报立项的时候需要判断是否存在答辩审核成功
                DynamicObject audit = BusinessDataServiceHelper.loadSingle("pmas_proj_audit", "id", new QFilter[]{new QFilter("project", "=", String.valueOf(proApp.getPkValue())),
                        auditFilter});

                // A report application counts only if an audited pmas_proj_audit record points to
                // it by the string form of its key. This check costs one query per report
                // application.
                return audit != null;
            }
        }).collect(Collectors.toList());
        // 申报项目金额合计
        BigDecimal approvalProAmount = approvalPros.stream().map(proApp -> proApp.getBigDecimal("projcetbugamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Written even when nothing matches: a zero amount, a zero count and, through
        // projectTypeAnalysis, two empty lists.
        returnData.put("approvalProAmount", NumberHelper.getBigDecimalDivideTenthousand(approvalProAmount));
        // 项目数量合计
        int approvalProCount = approvalPros.size();
        returnData.put("approvalProCount", approvalProCount);
        //申报项目信息分类
        Map<Object, BigDecimal> approvalAmountMap = new HashMap<>(16);
        Map<Object, Integer> approvalCountMap = new HashMap<>(16);
        // Per-kind tallying works as in the reserve section, keyed by the application's kind.
        // Kindless applications count only in the totals.
        for (DynamicObject approvalPro : approvalPros) {
            DynamicObject projectKind = approvalPro.getDynamicObject("kind");
            BigDecimal amount = approvalPro.getBigDecimal("projcetbugamt");
            if (projectKind == null) {
                continue;
            }
            // 1.1统计金额
            BigDecimal amountByKind = approvalAmountMap.get(projectKind.getPkValue());
            if (amountByKind == null) {
                approvalAmountMap.put(projectKind.getPkValue(), amount);
            } else {
                approvalAmountMap.put(projectKind.getPkValue(), amountByKind.add(amount));
            }
            //1.2统计项目数量
            Integer countByKind = approvalCountMap.get(projectKind.getPkValue());
            if (countByKind == null) {
                approvalCountMap.put(projectKind.getPkValue(), 1);
            } else {
                approvalCountMap.put(projectKind.getPkValue(), countByKind + 1);
            }
        }
        // 2.统计项目数量和金额占比
        this.projectTypeAnalysis(approvalAmountMap, approvalCountMap, approvalProAmount, approvalProCount, "approvalAmountByKind",
                "approvalCountByKind", returnData);
    }

    /**
     * 获取已完成项目（项目竣工验收单，或新状态是业务关闭的已审核项目执行状态中关联的项目）
     *
     * @param orgId      组织id
     * @param includeSub 是否包含下级组织
     * @param year       年度
     * @param returnData 返回结果
     */
    public void getCompleteProInfo(long orgId, boolean includeSub, int year, JSONObject returnData) {
        Date yearStartTime = DateUtil.getYearStartTime(year);
        Date yearEndTime = DateUtil.getYearEndTime(year);
        List<Long> orgList = new ArrayList<>(10);
        orgList.add(orgId);
        if (includeSub) {
            //获取下级组织
            orgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), orgList, true);
        }
        QFilter orgFilter = new QFilter("org", "in", orgList);
        QFilter auditFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // 项目创建日期
        QFilter createTimeStartFilter = new QFilter("createtime", ">=", yearStartTime);
        QFilter createTimeEndFilter = new QFilter("createtime", "<=", yearEndTime);
        // Running totals over every application that turns out to be completed. Both are written
        // at the end even if they stay zero.
        BigDecimal completeProAmount = BigDecimal.ZERO;
        int completeProCount = 0;
        Map<Object, BigDecimal> completeAmountMap = new HashMap<>(16);
        Map<Object, Integer> completeCountMap = new HashMap<>(16);
        //竣工验收单-按照竣工日期（为空时按创建时间）是否在当前年度内。
        QFilter proEndTimeFilter = new QFilter("proendtime", "is not null", null)
                .and("proendtime", ">=", yearStartTime).and("proendtime", "<=", yearEndTime);
        // An acceptance belongs to the year by its proendtime when set, otherwise by its
        // createtime.
        QFilter createDateFilter = new QFilter("proendtime", "is null", null).and(createTimeStartFilter).and(createTimeEndFilter);
        QFilter dateFilter = proEndTimeFilter.or(createDateFilter);
        // An execution status counts only when its new status has the BUSSINESS_CLOSE number and
        // is flagged as a system status.
        QFilter newStatusFilter = new QFilter("newstatus.number", "=", ProjectStatusEnum.BUSSINESS_CLOSE.getValue())
                .and("newstatus.issys", "=", true);
        //直接从立项单找到项目
        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "pro,kind,projcetbugamt", new QFilter[]{auditFilter, orgFilter});
        // Every audited application of the organizations is examined regardless of date. The year
        // is applied through the acceptance or execution status found for its project, with up to
        // two single-record queries per application.
        for (DynamicObject proApp : proApps) {
            BigDecimal amount = BigDecimal.ZERO;
            DynamicObject pro = proApp.getDynamicObject("pro");
            // Applications with no linked project are skipped entirely.
            if (pro != null) {
                QFilter proFilter = new QFilter("project", "=", pro.getPkValue());
                // 以竣工验收完成的项目
                boolean complete = false;
                // 已完成项目信息
                DynamicObject proCompleteAccept = BusinessDataServiceHelper.loadSingle("pmsc_pro_comp_acc",
                        "prototalinvest", new QFilter[]{proFilter, dateFilter, auditFilter});
                // An audited acceptance within the year takes priority and supplies its
                // prototalinvest as the amount. The execution-status check runs only when no such
                // acceptance is found.
                if (proCompleteAccept != null) {
                    amount = proCompleteAccept.getBigDecimal("prototalinvest");
                    completeProAmount = completeProAmount.add(amount);
                    completeProCount += 1;
                    complete = true;
                } else {
                    // 已完成项目信息
                    DynamicObject projectExecStatus = BusinessDataServiceHelper.loadSingle("pmsc_projectexecstatus", "",
                            new QFilter[]{proFilter, auditFilter, newStatusFilter, createTimeStartFilter, createTimeEndFilter});
                    // A closing execution status created within the year also marks the project
                    // complete. In that case the amount comes from the application's budget, since
                    // the status record is loaded with no fields.
                    if (projectExecStatus != null) {
                        amount = proApp.getBigDecimal("projcetbugamt");
                        completeProAmount = completeProAmount.add(amount);
                        completeProCount += 1;
                        complete = true;
                    }
                }
                // 以竣工验收或业务关闭完成的项目
                if (complete) {
                    // The kind comes from the application, not from the acceptance or status
                    // record. Kindless completions count only in the totals.
                    DynamicObject projectKind = proApp.getDynamicObject("kind");
                    if (projectKind != null) {
                        //1.1统计金额
                        BigDecimal amountByKind = completeAmountMap.get(projectKind.getPkValue());
                        if (amountByKind == null) {
                            completeAmountMap.put(projectKind.getPkValue(), amount);
                        } else {
                            completeAmountMap.put(projectKind.getPkValue(), amountByKind.add(amount));
                        }
                        //1.2统计项目数量
                        Integer countByKind = completeCountMap.get(projectKind.getPkValue());
                        if (countByKind == null) {
                            completeCountMap.put(projectKind.getPkValue(), 1);
                        } else {
                            completeCountMap.put(projectKind.getPkValue(), countByKind + 1);
                        }
                    }

                }
            }
        }
        // Totals are written unconditionally, unlike the reserve section.
        returnData.put("completeProAmount", NumberHelper.getBigDecimalDivideTenthousand(completeProAmount));
        returnData.put("completeProCount", completeProCount);
        // 2.统计项目数量和金额占比
        this.projectTypeAnalysis(completeAmountMap, completeCountMap, completeProAmount, completeProCount, "completeAmountByKind",
                "completeCountByKind", returnData);
    }

    /**
     * 获取不同项目分类下的月度投资完成情况
     *
     * @param orgId           组织
     * @param includeSub      是否包含子节点
     * @param year            年度
     * @param projectKindIds  项目分类ID
     * @param returnData      返回结果
     * @param view            视图
     */
    public void getInvestInfo(long orgId, boolean includeSub, int year, List<Long> projectKindIds, JSONObject returnData, IFormView view) {
        Date yearStartTime = DateUtil.getYearStartTime(year);
        Date yearEndTime = DateUtil.getYearEndTime(year);
        List<Long> orgList = new ArrayList<>(10);
        orgList.add(orgId);
        if (includeSub) {
            // 获取下级组织
            orgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), orgList, true);
        }
        QFilter orgFilter = new QFilter("org", "in", orgList);
        QFilter auditFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // 注册单投资批准时间
        QFilter createTimeStartFilter = new QFilter("createtime", ">=", yearStartTime);
        QFilter createTimeEndFilter = new QFilter("createtime", "<=", yearEndTime);
        // Registrations belong to the year by createtime, both bounds inclusive.
        QFilter yearFilter = createTimeStartFilter.and(createTimeEndFilter);
        //日期
        QFilter periodStartFilter = new QFilter("period", ">=", yearStartTime);
        QFilter periodEndFilter = new QFilter("period", "<=", yearEndTime);
        // Progress reports belong to the year by their period date instead of createtime.
        QFilter periodFilter = periodStartFilter.and(periodEndFilter);
        // 获取项目分类信息
        QFilter kindIdFilter = new QFilter("id", "in", projectKindIds);
        // Kinds are loaded by the given ids. If two records shared a key, the first would be kept,
        // and ids with no record get no row.
        Map<Object, DynamicObject> projectKindMap = Stream.of(BusinessDataServiceHelper.load("bd_projectkind",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf,parent,description",
                new QFilter[]{kindIdFilter})).collect(Collectors.toMap(DataEntityBase::getPkValue, a -> a,
                (k1, k2) -> k1));
        // amountByKindMap holds raw yearly totals per kind. amountByKindAndMonthMap holds the
        // twelve monthly values per kind. amountByMonthMap holds the sum over kinds for each
        // month.
        Map<Object, BigDecimal> amountByKindMap = new HashMap<>(16);
        Map<Object, Map<Integer, BigDecimal>> amountByKindAndMonthMap = new HashMap<>(16);
        Map<Integer, BigDecimal> amountByMonthMap = new HashMap<>(16);
        BigDecimal allInvestAmount = BigDecimal.ZERO;
        // Each kind costs two queries, one for registrations and one for progress reports, both
        // narrowed by organization, audit status and kind. The monthly split below reuses these
        // lists in memory.
        for (DynamicObject projectKind : projectKindMap.values()) {
            QFilter kindFilter = new QFilter("projectkind", "=", projectKind.getPkValue());
            // 投资注册单-及投资批准信息
            List<DynamicObject> investRegisterList = Arrays.asList(BusinessDataServiceHelper.load("pmfs_investregister", "investamount,createtime",
                    new QFilter[]{orgFilter, auditFilter, kindFilter, yearFilter}));
            // Registration amounts are multiplied by 10000 before being added to progress amounts.
            // Both are then summed on the same scale and later passed through
            // getBigDecimalDivideTenthousand for display.
            BigDecimal investRegisterAmount = investRegisterList.stream().map(invest -> invest.getBigDecimal("investamount")).reduce(BigDecimal.ZERO, BigDecimal::add)
                    .multiply(new BigDecimal(10000));
            // 详细进度跟踪单
            List<DynamicObject> imageProgressReportList =
                    Arrays.asList(BusinessDataServiceHelper.load("pmfs_progressreport", "mutiwbs,periodinvest,entryEntity.entryperiodinvest,period",
                            new QFilter[]{orgFilter, auditFilter, kindFilter, periodFilter}));
            BigDecimal imageProgressReportAmount = BigDecimal.ZERO;
            for (DynamicObject imageProgressReport : imageProgressReportList) {
                // A multi-WBS report is summed from the entryperiodinvest of its entry lines;
                // otherwise the header's periodinvest is used.
                boolean mutiwbs = imageProgressReport.getBoolean("mutiwbs");
                if (mutiwbs) {
                    DynamicObjectCollection entryEntity = imageProgressReport.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entryEntity) {
                        imageProgressReportAmount = imageProgressReportAmount.add(entry.getBigDecimal("entryperiodinvest"));
                    }
                } else {
                    imageProgressReportAmount = imageProgressReportAmount.add(imageProgressReport.getBigDecimal("periodinvest"));
                }
            }
            // Registrations of 2 and 1.5 give 35000; adding progress of 5000 gives 40000 for the
            // kind, which is also added to the grand total.
            BigDecimal amountByKind = investRegisterAmount.add(imageProgressReportAmount);
            amountByKindMap.put(projectKind.getPkValue(), amountByKind);
            allInvestAmount = allInvestAmount.add(amountByKind);
            // 根据项目类别统计每个月的投资 1.1 统计注册单以及详细进度跟踪单
            Map<Integer, BigDecimal> projectKindAmountMap = amountByKindAndMonthMap.get(projectKind.getPkValue());
            // Creates the kind's month map the first time the kind is seen, so the loop below can
            // fill it.
            if (projectKindAmountMap == null) {
                projectKindAmountMap = new HashMap<>(16);
                amountByKindAndMonthMap.put(projectKind.getPkValue(), projectKindAmountMap);
            }
            // Months 1 to 12 are cut from the already loaded lists by comparing epoch milliseconds
            // against inclusive month bounds from DateUtil.
            for (int month = 1; month <= 12; month++) {
                Date firstDayOfMonth = DateUtil.getMonthStartTime(year, month);
                Date lastDayOfMonth = DateUtil.getMonthEndTime(year, month);
                // 投资注册单-及投资批准信息
                List<DynamicObject> investRegisterByMonth = investRegisterList.stream()
                        .filter(invest -> invest.getDate("createtime").getTime() >= firstDayOfMonth.getTime() && invest.getDate("createtime").getTime() <= lastDayOfMonth.getTime()).collect(
                                Collectors.toList());
                // Uses the same factor of 10000 as the yearly registration sum, so monthly and
                // yearly figures share one scale.
                BigDecimal investRegisterAmountByMonth =
                        investRegisterByMonth.stream().map(invest -> invest.getBigDecimal("investamount")).reduce(BigDecimal.ZERO, BigDecimal::add).multiply(new BigDecimal(10000));
                // 详细进度跟踪单
                List<DynamicObject> imageProgressReportByMonth = imageProgressReportList.stream()
                        .filter(invest -> invest.getDate("period").getTime() >= firstDayOfMonth.getTime() && invest.getDate("period").getTime() <= lastDayOfMonth.getTime()).collect(
                                Collectors.toList());
                BigDecimal imageProgressReportAmountByMonth = BigDecimal.ZERO;
                for (DynamicObject imageProgressReport : imageProgressReportByMonth) {
                    boolean mutiwbs = imageProgressReport.getBoolean("mutiwbs");
                    if (mutiwbs) {
                        DynamicObjectCollection entryEntity = imageProgressReport.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entry : entryEntity) {
                            imageProgressReportAmountByMonth = imageProgressReportAmountByMonth.add(entry.getBigDecimal("entryperiodinvest"));
                        }
                    } else {
                        imageProgressReportAmountByMonth = imageProgressReportAmountByMonth.add(imageProgressReport.getBigDecimal("periodinvest"));
                    }
                }
                // Registrations worth 20000 and progress of 5000 in March give 25000 under month 3
                // for the kind. The same 25000 is added to month 3 of amountByMonthMap.
                BigDecimal amountByKindAndMonth = investRegisterAmountByMonth.add(imageProgressReportAmountByMonth);
                projectKindAmountMap.put(month, amountByKindAndMonth);
                // 统计每个月的投资（所有分类相加）
                BigDecimal amountByMonth = amountByMonthMap.get(month);
                if (amountByMonth == null) {
                    amountByMonthMap.put(month, amountByKindAndMonth);
                } else {
                    amountByMonthMap.put(month, amountByMonth.add(amountByKindAndMonth));
                }
            }
        }
        // 2 整理前端数据
        List<InvestByKindBean> investByKindBeanList = new ArrayList<>(10);
        // These sums cover only the kinds already listed, so the "other" row can be computed as a
        // remainder.
        Map<Integer, BigDecimal> sumAmountByMonthMap = new HashMap<>(16);
        BigDecimal sumAllAmountByKind = BigDecimal.ZERO;
        // 2.1 投资项目排序
        Map<Object, BigDecimal> proKindAmountSortMap = MapSortUtil.sortByValueDesc(amountByKindMap);
        // The grid is emptied first, so a repeated call replaces the rows instead of appending to
        // them.
        DynamicObjectCollection dynamicObjectCollection = view.getModel().getEntryEntity("entryentity");
        dynamicObjectCollection.clear();
        int index = 0;
        // Kinds are visited from the largest yearly amount down. Each becomes a chart bean and a
        // grid row.
        for (Map.Entry<Object, BigDecimal> entry : proKindAmountSortMap.entrySet()) {
            InvestByKindBean investByKindBean = new InvestByKindBean();
            DynamicObject projectKind = projectKindMap.get(entry.getKey());
            String projectKindName = projectKind.getLocaleString("name").getLocaleValue();
            if (StringUtils.isEmpty(projectKindName)) {
                projectKindName = projectKind.getString("name");
            }
            DynamicObject dynamicObject = dynamicObjectCollection.addNew();
            dynamicObject.set("projectkind", projectKindName);
            // Adds the kind's raw yearly total to the running sum of listed kinds.
            sumAllAmountByKind = sumAllAmountByKind.add(amountByKindMap.get(entry.getKey()));
            List<InvestAmountBean> investAmountBeanList = new ArrayList<>(10);
            Map<Integer, BigDecimal> amountMap = amountByKindAndMonthMap.get(entry.getKey());
            for (Map.Entry<Integer, BigDecimal> amountEntry : amountMap.entrySet()) {
                int month = amountEntry.getKey();
                BigDecimal amount = amountEntry.getValue();
                InvestAmountBean investAmountBean = new InvestAmountBean();
                investAmountBean.setMonth(String.valueOf(month));
                investAmountBean.setAmount(NumberHelper.getBigDecimalDivideTenthousand(amount));
                investAmountBeanList.add(investAmountBean);
                // Grid cells month_1 to month_12 receive the displayed monthly amounts, while the
                // running sums keep raw amounts.
                dynamicObject.set(String.format("month_%s", amountEntry.getKey()), NumberHelper.getBigDecimalDivideTenthousand(amount));
                BigDecimal sumAmountByMonth = sumAmountByMonthMap.get(month);
                if (sumAmountByMonth == null) {
                    sumAmountByMonthMap.put(month, amount);
                } else {
                    sumAmountByMonthMap.put(month, sumAmountByMonth.add(amount));
                }
            }
            InvestAmountBean investAmountBean = new InvestAmountBean();
            investAmountBean.setMonth("all");
            investAmountBean.setAmount(NumberHelper.getBigDecimalDivideTenthousand(amountByKindMap.get(entry.getKey())));
            // month_13 holds the kind's yearly total, matching the "all" bean.
            dynamicObject.set("month_13", NumberHelper.getBigDecimalDivideTenthousand(amountByKindMap.get(entry.getKey())));
            investAmountBeanList.add(investAmountBean);
            investByKindBean.setProKindName(projectKindName);
            investByKindBean.setInvestInfoList(investAmountBeanList);
            investByKindBeanList.add(investByKindBean);
            //处理其他分类
            index++;
            // With eight kinds or fewer, every kind is listed. With more, the seventh listed kind
            // triggers an "other" row and the loop stops, so at most eight rows appear. For
            // example, ten kinds give seven named rows plus "other" covering the last three.
            if (proKindAmountSortMap.size() <= 8) {
                continue;
            }
            if (index == 7) {
                InvestByKindBean otherInvestByKindBean = new InvestByKindBean();
                List<InvestAmountBean> otherInvestAmountBeanList = new ArrayList<>(10);
                DynamicObject otherDynamicObject = dynamicObjectCollection.addNew();
                otherDynamicObject.set("projectkind", ResManager.loadKDString("其他","InvestScreenService_0","pmgt-pmim-business"));
                for (int month = 1; month <= 12; month++) {
                    // Each month's "other" value is that month's all-kinds total minus the sum
                    // over the seven listed kinds.
                    BigDecimal otherAmountByMonth = amountByMonthMap.get(month).subtract(sumAmountByMonthMap.get(month));
                    InvestAmountBean otherInvestAmountBean = new InvestAmountBean();
                    otherInvestAmountBean.setAmount(NumberHelper.getBigDecimalDivideTenthousand(otherAmountByMonth));
                    otherInvestAmountBean.setMonth(String.valueOf(month));
                    otherInvestAmountBeanList.add(otherInvestAmountBean);
                    otherDynamicObject.set(String.format("month_%s", month), NumberHelper.getBigDecimalDivideTenthousand(otherAmountByMonth));
                }
                InvestAmountBean otherAllAmountBean = new InvestAmountBean();
                // The yearly "other" figure is the grand total minus the listed kinds' totals.
                otherAllAmountBean.setAmount(NumberHelper.getBigDecimalDivideTenthousand(allInvestAmount.subtract(sumAllAmountByKind)));
                otherDynamicObject.set("month_13", NumberHelper.getBigDecimalDivideTenthousand(allInvestAmount.subtract(sumAllAmountByKind)));
                otherAllAmountBean.setMonth("all");
                otherInvestAmountBeanList.add(otherAllAmountBean);
                otherInvestByKindBean.setInvestInfoList(otherInvestAmountBeanList);
                otherInvestByKindBean.setProKindName(ResManager.loadKDString("其他","InvestScreenService_0","pmgt-pmim-business"));
                investByKindBeanList.add(otherInvestByKindBean);
                break;
            }

        }
        returnData.put("investDataByMonth", investByKindBeanList);
        // Pushes the rows into the model cache and redraws the grid; exportInvestData reads this
        // state.
        view.getModel().updateEntryCache(dynamicObjectCollection);
        view.updateView("entryentity");
        List<InvestAmountBean> investAmountBeanList = new ArrayList<>(10);
        // The overall series has one bean per month present in amountByMonthMap, plus a final
        // "all" bean. With no kinds the map is empty and only the "all" bean is produced.
        for (Map.Entry<Integer, BigDecimal> entry : amountByMonthMap.entrySet()) {
            InvestAmountBean investAmountBean = new InvestAmountBean();
            investAmountBean.setMonth(String.valueOf(entry.getKey()));
            investAmountBean.setAmount(NumberHelper.getBigDecimalDivideTenthousand(entry.getValue()));
            investAmountBeanList.add(investAmountBean);
        }
        InvestAmountBean investAmountBean = new InvestAmountBean();
        investAmountBean.setMonth("all");
        investAmountBean.setAmount(NumberHelper.getBigDecimalDivideTenthousand(allInvestAmount));
        investAmountBeanList.add(investAmountBean);
        returnData.put("investData", investAmountBeanList);
    }

    /**
     * 项目类型分析
     *
     * @param amountMap       各类型金额
     * @param countMap        各类型数量
     * @param allProAmount    项目总金额
     * @param allProCount     项目总数量
     * @param amountByKindKey 分析字段
     * @param countByKindKey  分析字段
     * @param returnData      返回结果
     */
    public void projectTypeAnalysis(Map<Object, BigDecimal> amountMap, Map<Object, Integer> countMap, BigDecimal allProAmount, Integer allProCount,
                                    String amountByKindKey, String countByKindKey, JSONObject returnData) {
        // 1 按金额排序，统计各分类金额和占比
        Map<Object, BigDecimal> amountSortMap = MapSortUtil.sortByValueDesc(amountMap);
        List<ProByKindBean> amountByKindList = new ArrayList<>(10);
        int index = 0;
        int sumCountByKind = 0;
        BigDecimal sumAmountByKind = BigDecimal.ZERO;
        BigDecimal sumPerCentByKind = BigDecimal.ZERO;
        // Kinds are visited from the largest amount down. Each kind record is loaded again by key
        // to get its name, one query per kind.
        for (Map.Entry<Object, BigDecimal> entry : amountSortMap.entrySet()) {
            ProByKindBean proByKindBean = new ProByKindBean();
            DynamicObject projectKind = BusinessDataServiceHelper.loadSingle(entry.getKey(), "bd_projectkind");
            // The count comes from countMap under the same key, which every caller in this class
            // fills together with amountMap.
            int countByKind = countMap.get(projectKind.getPkValue());
            BigDecimal percentage = new BigDecimal("0.00");
            // A zero amount keeps 0.00, so no division occurs. Otherwise the ratio to the total is
            // rounded half-up to four places: 150 of 400 gives 0.3750, shown as 37.5000.
            if (entry.getValue().compareTo(BigDecimal.ZERO) != 0) {
                percentage = entry.getValue().divide(allProAmount, 4, RoundingMode.HALF_UP);
            }
            String projectKindName = projectKind.getLocaleString("name").getLocaleValue();
            if (StringUtils.isEmpty(projectKindName)) {
                projectKindName = projectKind.getString("name");
            }
            proByKindBean.setProKindName(projectKindName);
            proByKindBean.setAmount(NumberHelper.getBigDecimalDivideTenthousand(entry.getValue()));
            proByKindBean.setCount(countByKind);
            proByKindBean.setPercentage(percentage.multiply(ONE_HUNDRED_DECIMAL));
            amountByKindList.add(proByKindBean);
            // Running sums of the listed kinds feed the "other" remainders.
            sumAmountByKind = sumAmountByKind.add(entry.getValue());
            sumCountByKind += countByKind;
            sumPerCentByKind = sumPerCentByKind.add(percentage);
            index++;
            // Uses the same cut-off as the monthly grid: up to eight kinds are all listed, and
            // beyond that the first seven are listed and the rest merged into "other".
            if (amountSortMap.size() <= 8) {
                continue;
            }
            if (index == 7) {
                ProByKindBean otherProByKindBean = new ProByKindBean();
                otherProByKindBean.setProKindName(ResManager.loadKDString("其他","InvestScreenService_0","pmgt-pmim-business"));
                // "other" takes the remaining amount and count, and one minus the summed ratios as
                // its share. Listed ratios adding up to 0.9125 leave 8.7500 percent.
                otherProByKindBean.setAmount(NumberHelper.getBigDecimalDivideTenthousand(allProAmount.subtract(sumAmountByKind)));
                otherProByKindBean.setCount(allProCount - sumCountByKind);
                otherProByKindBean.setPercentage(BigDecimal.ONE.subtract(sumPerCentByKind).multiply(ONE_HUNDRED_DECIMAL));
                amountByKindList.add(otherProByKindBean);
                break;
            }
        }
        returnData.put(amountByKindKey, amountByKindList);
        //2 按照项目类型分组统计项目数量
        List<ProByKindBean> countByKindList = new ArrayList<>(10);
        // The second list ranks the same kinds by project count instead of amount.
        Map<Object, Integer> countSortMap = MapSortUtil.sortByValueDesc(countMap);
        index = 0;
        sumCountByKind = 0;
        sumAmountByKind = BigDecimal.ZERO;
        sumPerCentByKind = BigDecimal.ZERO;
        for (Map.Entry<Object, Integer> entry : countSortMap.entrySet()) {
            ProByKindBean proByKindBean = new ProByKindBean();
            DynamicObject projectKind = BusinessDataServiceHelper.loadSingle(entry.getKey(), "bd_projectkind");
            BigDecimal amountByKind = amountMap.get(projectKind.getPkValue());
            // The share here is by count, rounded half-up to four places, so 3 of 8 projects gives
            // 0.3750. For every caller in this class, allProCount is at least the sum of the kind
            // counts, so it is nonzero whenever this loop runs.
            BigDecimal percentage = new BigDecimal(entry.getValue()).divide(new BigDecimal(allProCount), 4, RoundingMode.HALF_UP);
            String projectKindName = projectKind.getLocaleString("name").getLocaleValue();
            if (StringUtils.isEmpty(projectKindName)) {
                projectKindName = projectKind.getString("name");
            }
            proByKindBean.setProKindName(projectKindName);
            proByKindBean.setAmount(NumberHelper.getBigDecimalDivideTenthousand(amountByKind));
            proByKindBean.setCount(entry.getValue());
            proByKindBean.setPercentage(percentage.multiply(ONE_HUNDRED_DECIMAL));
            countByKindList.add(proByKindBean);
            sumCountByKind += entry.getValue();
            sumAmountByKind = sumAmountByKind.add(amountByKind);
            sumPerCentByKind = sumPerCentByKind.add(percentage);
            index++;
            if (countSortMap.size() <= 8) {
                continue;
            }
            if (index == 7) {
                ProByKindBean otherProByKindBean = new ProByKindBean();
                otherProByKindBean.setProKindName(ResManager.loadKDString("其他","InvestScreenService_0","pmgt-pmim-business"));
                // "other" takes the amount left after subtracting the amounts of the kinds listed
                // by count.
                otherProByKindBean.setAmount(NumberHelper.getBigDecimalDivideTenthousand(allProAmount.subtract(sumAmountByKind)));
                otherProByKindBean.setCount(allProCount - sumCountByKind);
                otherProByKindBean.setPercentage(BigDecimal.ONE.subtract(sumPerCentByKind).multiply(ONE_HUNDRED_DECIMAL));
                countByKindList.add(otherProByKindBean);
                break;
            }
        }
        returnData.put(countByKindKey, countByKindList);
    }

    /**
     * Turns the rows currently in entryentity into a spreadsheet and starts its download. The rows
     * are those left by the last getInvestInfo call on this view.
     */
    public void exportInvestData(IFormView view) {
        JSONArray data = new JSONArray();
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        // Each row becomes one JSON object keyed like COLUMNKEY, so POIHelper can place values by
        // column key.
        for (DynamicObject entry : entryEntity) {
            JSONObject obj = new JSONObject();
            obj.put("projectkind", entry.getString("projectkind"));
            obj.put("month_1", entry.getBigDecimal("month_1"));
            obj.put("month_2", entry.getBigDecimal("month_2"));
            obj.put("month_3", entry.getBigDecimal("month_3"));
            obj.put("month_4", entry.getBigDecimal("month_4"));
            obj.put("month_5", entry.getBigDecimal("month_5"));
            obj.put("month_6", entry.getBigDecimal("month_6"));
            obj.put("month_7", entry.getBigDecimal("month_7"));
            obj.put("month_8", entry.getBigDecimal("month_8"));
            obj.put("month_9", entry.getBigDecimal("month_9"));
            obj.put("month_10", entry.getBigDecimal("month_10"));
            obj.put("month_11", entry.getBigDecimal("month_11"));
            obj.put("month_12", entry.getBigDecimal("month_12"));
            obj.put("month_13", entry.getBigDecimal("month_13"));
            data.add(obj);
        }
        // The file and sheet share one localized title, and the fifth argument is passed as null.
        // The returned url is what the view downloads.
        String url = POIHelper.exportExcel(getFileName(), getSheetName(), getHeader(), COLUMNKEY, null, data);
        view.download(url);
    }

    public String getFileName() {
        return ResManager.loadKDString("月度投资完成情况","InvestScreenService_1","pmgt-pmim-business");
    }

    public String getSheetName() {
        return ResManager.loadKDString("月度投资完成情况","InvestScreenService_1","pmgt-pmim-business");
    }

    /**
     * Titles are resolved once per instance, in the language active at that first call.
     */
    public String[] getHeader() {
        if (this.header == null) {
            String projectkind = ResManager.loadKDString("项目分类","InvestScreenService_2","pmgt-pmim-business");
            String month1 = ResManager.loadKDString("1月","InvestScreenService_3","pmgt-pmim-business");
            String month2 = ResManager.loadKDString("2月","InvestScreenService_4","pmgt-pmim-business");
            String month3 = ResManager.loadKDString("3月","InvestScreenService_5","pmgt-pmim-business");
            String month4 = ResManager.loadKDString("4月","InvestScreenService_6","pmgt-pmim-business");
            String month5 = ResManager.loadKDString("5月","InvestScreenService_7","pmgt-pmim-business");
            String month6 = ResManager.loadKDString("6月","InvestScreenService_8","pmgt-pmim-business");
            String month7 = ResManager.loadKDString("7月","InvestScreenService_9","pmgt-pmim-business");
            String month8 = ResManager.loadKDString("8月","InvestScreenService_10","pmgt-pmim-business");
            String month9 = ResManager.loadKDString("9月","InvestScreenService_11","pmgt-pmim-business");
            String month10 = ResManager.loadKDString("10月","InvestScreenService_12","pmgt-pmim-business");
            String month11 = ResManager.loadKDString("11月","InvestScreenService_13","pmgt-pmim-business");
            String month12 = ResManager.loadKDString("12月","InvestScreenService_14","pmgt-pmim-business");
            String summary = ResManager.loadKDString("累计","InvestScreenService_15","pmgt-pmim-business");
            // This order must stay aligned with COLUMNKEY: kind title, twelve months, then the
            // total.
            this.header = new String[]{projectkind, month1, month2, month3, month4, month5, month6, month7, month8, month9, month10, month11, month12, summary};
        }
        return this.header;
    }

    /**
     * 初始化数据
     *
     * @param returnData 返回结果
     */
    private void initReturnData(JSONObject returnData) {
        // One empty list is shared by all eight keys. Keys such as orgList, proCount or
        // investDataByMonth are not set here.
        List<Object> initList = new ArrayList<>(10);
        returnData.put("reserveCountByKind", initList);
        returnData.put("reserveAmountByKind", initList);
        returnData.put("approvalCountByKind", initList);
        returnData.put("approvalAmountByKind", initList);
        returnData.put("completeCountByKind", initList);
        returnData.put("completeAmountByKind", initList);
        returnData.put("projectKinds", initList);
        returnData.put("investData", initList);
    }
}
