/*
 * Keeps annual investment plan declarations, their proposal snapshot records
 * (pmim_projectproposal_f7), project fund-source bills, project and approval records, and plan
 * adjustments in step as plans are reported, submitted, audited and unaudited. It also builds plan
 * entries and per-organization summaries from those sources. A snapshot created for a reported
 * entry reuses that plan entry's id, so later lookups by entry id, and SQL updates keyed on
 * FEntryID, reach the matching row. syncProjectProposalF7 stores a fund-source backup snapshot per
 * project and year, and on unaudit synFunSourceBillToProject restores the fund-source bill from it
 * or deletes the bill when none exists. The only instance state is a year/month formatter used by
 * packInvestItem.
 */
package kd.pmgt.pmim.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.ksql.util.StringUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.DocuimentTypeEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.pmas.CapitalTypeEnum;
import kd.pmgt.pmbs.common.utils.coderule.CodeRuleHelper;

public class AunualinvesPlanHelper {
    /**
     * Pattern is year and month separated by a slash. packInvestItem formats plan begin and end
     * dates with it into the startendtime text, so changing the pattern changes that stored text.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");

    /**
     * 项目申报成功后，自动创建投资建议书，并写入基础数据。
     */
    public void  syncProjectProposalF7(DynamicObject annualInvestPlan){
        // Each plan entry is handled on its own. New snapshot records are gathered in bills and
        // saved in one batch after the loop, while snapshots an entry already references are
        // updated immediately inside the loop.
        DynamicObjectCollection entries = annualInvestPlan.getDynamicObjectCollection("inventry");

        List<DynamicObject> bills = new ArrayList<>(10);
        for (DynamicObject entry : entries) {
            String projectType = entry.getString("projecttype");

            //判断是否有自动填充项目资金来源数据
            if ("bd_project".equals(projectType)) {
                // Project-library entries first get a fund-source backup snapshot for the plan
                // year. createBackupsFunSource returns null when a backup already exists or when
                // the project has no usable fund-source rows, and a null is not added to the
                // batch.
                DynamicObject projectBill = entry.getDynamicObject("projectno");
                Date curDate = annualInvestPlan.getDate("year");

                DynamicObject bill = createBackupsFunSource(projectBill, curDate);
                if (bill != null) {
                    bills.add(bill);
                }
            }

            String approvalCon = entry.getString("inventry_approvalcon");

            // Only 'report' entries produce a new snapshot. Every other result goes to the else
            // branch, which writes a pass or unpass decision back onto the snapshot the entry
            // already references.
            if("report".equals(approvalCon)) {
                DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("pmim_projectproposal_f7");
                DynamicObject bill = new DynamicObject(dynamicObjectType);

                DynamicObject projectBill = entry.getDynamicObject("projectno");
                if("bd_project".equals(projectType)){
                    // projectno points at a project or a proposal depending on projecttype. Here
                    // it is reloaded by primary key, so the snapshot's number and name come from
                    // the stored bd_project record.
                    projectBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(projectBill.getPkValue().toString()), "bd_project");
                    bill.set("number", projectBill.getString("number"));
                    bill.set("name", projectBill.getString("name"));
                    bill.set("project", projectBill);
                    bill.set("datasource", "project");
                }else{
                    // For other entries projectno is read as a pmim_projectproposal. Its billno
                    // and billname become the snapshot's number and name, and its key is kept in
                    // projectproposalid, which gainLastVersion and packInvestItem later use to
                    // find the proposal.
                    projectBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(projectBill.getPkValue().toString()), "pmim_projectproposal");
                    bill.set("number", projectBill.getString("billno"));
                    bill.set("name", projectBill.getString("billname"));
                    bill.set("projectproposalid", projectBill.getPkValue());
                    bill.set("datasource", "inveslist");
                }
                bill.set("approvalcon", "report");//审批结果
                bill.set("declaretype", entry.get("inventry_declaretype"));//申报类型
                bill.set("projectkind", entry.get("inventry_projectkind"));//项目类别
                // A new snapshot is enabled, in status C and not yet reported. reportbudget turns
                // true only when updateProjectProposalF7 runs with 'report', and gainLastVersion
                // only finds snapshots where it is true.
                bill.set("enable", "1");
                bill.set("status", "C");
                bill.set("reportbudget",false);

                //年份版本号
                String investListId = entry.getString("inventry_investlistid");
                // Version derivation: an entry that already references an existing snapshot gets
                // that snapshot's version plus 0.001, so 1.000 becomes 1.001 and then 1.002;
                // otherwise the version starts at 1. packInvestItem later compares these versions
                // to find the previous passed one, and createBackupsFunSource copies a fund-source
                // version the same way.
                if(StringUtils.isNotBlank(investListId) && QueryServiceHelper.exists("pmim_projectproposal_f7",investListId)) {
                    DynamicObject projectProposalF7 = BusinessDataServiceHelper.loadSingle(investListId, "pmim_projectproposal_f7");
                    BigDecimal version = projectProposalF7.getBigDecimal("version");
                    bill.set("version", version.add(BigDecimal.valueOf(0.001)));
                }else{
                    bill.set("version", BigDecimal.ONE);//年份版本号
                }

                // The plan org fills both org and source org, while the entry's reporting org
                // fills both the reporting and the auditing org. The auditing org is replaced by
                // the plan org when a pass or unpass decision is written back.
                bill.set("org", annualInvestPlan.getDynamicObject("org"));//归口部门
                bill.set("year",annualInvestPlan.getDate("year"));//年份
                bill.set("reportorg", entry.getDynamicObject("inventry_reportorg"));//申报部门
                bill.set("auditorg", entry.getDynamicObject("inventry_reportorg"));//审批部门
                bill.set("sourceorg", annualInvestPlan.getDynamicObject("org"));
                bill.set("accepted",false);
                // The snapshot takes the plan entry's own primary key as its id.
                // updateProjectProposalF7 and deleteProjectProposalF7 find snapshots by entry id,
                // packInvestItem finds the producing plan by it, and syncInvestList updates
                // t_pmim_auinvestplanentry with the snapshot id, so all of them depend on this
                // shared id.
                bill.set("id",Long.parseLong(entry.getPkValue().toString()));
                bill.set("investlistid",entry.getLong("inventry_investlistid"));

                bill.set("oriannualincest",entry.getBigDecimal("inventry_oriannualincest"));//原年度投资额
                bill.set("orifinancialex",entry.getBigDecimal("inventry_orifinancialex"));//原年度财政资金支出预算申请金额
                bill.set("yearbugappamt",entry.getBigDecimal("inventry_approveamt"));//年度预算审批金额
                bill.set("yearfiappamt",entry.getBigDecimal("inventry_finanapproveamt"));//年度财政资金支出计划金额
                bill.set("arrearsamt",entry.getBigDecimal("inventry_arrearsamt"));//年底拖欠工程款金额（元）
                bill.set("lastyearbugamt",entry.getBigDecimal("inventry_lastyearbugamt"));//上年下达预算金额（元）
                bill.set("lastyearfiamt",entry.getBigDecimal("inventry_lastyearfiamt"));//上年资金实际到位额（元）
                bill.set("currency", entry.getDynamicObject("inventry_currency"));
                bill.set("createtime", new Date());


                //写入项目资金来源数据
                DynamicObjectCollection funSources = entry.getDynamicObjectCollection(
                        "funsourceentry");
                // Fund-source rows are copied only when the entry has some. The target collection
                // is cleared first and seq is read after addNew, so rows are numbered from 1 in
                // source order.
                if(funSources.size() > 0){
                    DynamicObjectCollection sourceEntry = bill.getDynamicObjectCollection("funsourceentry");
                    sourceEntry.clear();
                    funSources.forEach(funSource -> {
                        DynamicObject source = sourceEntry.addNew();
                        source.set("seq", sourceEntry.size());
                        source.set("fundsourcetype", funSource.getDynamicObject("fundsourcetype"));
                        source.set("investcurrency", funSource.getDynamicObject("investcurrency"));
                        source.set("entryamt", funSource.getBigDecimal("entryamt"));
                        source.set("formofinvest", funSource.getString("formofinvest"));
                        source.set("currententryamt", funSource.getBigDecimal("currententryamt"));
                        source.set("scale", funSource.getBigDecimal("scale"));
                        source.set("comment", funSource.getString("comment"));
                    });
                }
                bills.add(bill);
            } else {
                //已引用的投资建议书回写审批结果
                if (StringUtils.isBlank(entry.getString("inventry_investlistid"))) {
                    // Entries that reference no snapshot have nothing to write back and are
                    // skipped.
                    continue;
                }
                long billId = entry.getLong("inventry_investlistid");
                boolean exists = QueryServiceHelper.exists("pmim_projectproposal_f7", billId);
                if (exists) {
                    DynamicObject projectProposal = BusinessDataServiceHelper.loadSingle(billId, "pmim_projectproposal_f7");
                    // Pass copies the approved annual and finance amounts and marks the snapshot
                    // accepted; unpass zeros both amounts and also marks it accepted. Any other
                    // result changes no field, yet the loaded record is still passed to update.
                    if ("pass".equals(approvalCon)) {
                        projectProposal.set("budgetapplyresult", "PASS");
                        projectProposal.set("approvalcon", "pass");
                        projectProposal.set("auditorg", annualInvestPlan.getDynamicObject("org"));
                        projectProposal.set("yearbugappamt", entry.getBigDecimal("inventry_approveamt"));
                        projectProposal.set("yearfiappamt", entry.getBigDecimal("inventry_finanapproveamt"));
                        projectProposal.set("accepted", Boolean.TRUE);
                    } else if ("unpass".equals(approvalCon)) {
                        projectProposal.set("budgetapplyresult", "NO_PASS");
                        projectProposal.set("approvalcon", "unpass");
                        projectProposal.set("auditorg", annualInvestPlan.getDynamicObject("org"));
                        projectProposal.set("yearbugappamt", BigDecimal.ZERO);
                        projectProposal.set("yearfiappamt", BigDecimal.ZERO);
                        projectProposal.set("accepted", Boolean.TRUE);
                    }
                    SaveServiceHelper.update(new DynamicObject[]{projectProposal});
                }
            }
        }
        // New snapshots, including fund-source backups, are saved together only when at least one
        // was built.
        if(bills.size() > 0) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
    }

    /* 创建投资建议书并写入资金来源数据 */
    private static DynamicObject createBackupsFunSource(DynamicObject project, Date curDate) {
        DynamicObject bill = null;
        // Builds, without saving, a fund-source backup snapshot for one project. The plan date is
        // turned into a calendar year in the system default zone, and that year scopes both
        // queries below through YEAR(year).
        LocalDate curYear = curDate.toInstant().atZone(ZoneId.systemDefault())
            .toLocalDate();
        //判断是否已存在来源为资金来源的投资建议书数据，不存在时才新增
        QFilter qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
        // Duplicate guard: if a backup snapshot for this project and year already exists, null is
        // returned, so repeated calls keep the first backup instead of overwriting it with a later
        // state of the fund-source bill.
        qFilter.and("YEAR(year)", "=", curYear.getYear());
        qFilter.and("datasource", "=", "fundsource");
        DynamicObject proposalF7 = BusinessDataServiceHelper.loadSingle("pmim_projectproposal_f7", "id",
            new QFilter[] {qFilter});
        if(proposalF7 != null){
            return null;
        }
        // Looks for the project's valid fund-source bill of the same year. Only the id is queried
        // first; the full bill with its fund rows is loaded afterwards.
        qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
        qFilter.and("isvalid", "=", Boolean.TRUE);
        qFilter.and("YEAR(year)", "=", curYear.getYear());
        DynamicObject funSourceBill =
            BusinessDataServiceHelper.loadSingle("pmas_projfundsource", "id",
                new QFilter[] {qFilter});
        if (funSourceBill != null) {
            funSourceBill = BusinessDataServiceHelper.loadSingle(funSourceBill.getPkValue(),
                "pmas_projfundsource");
            DynamicObjectCollection fundEntry =
                funSourceBill.getDynamicObjectCollection("fundentry");
            // A fund-source bill without rows yields no backup. On unaudit,
            // synFunSourceBillToProject then finds no backup and deletes the fund-source bill
            // instead of restoring it.
            if (fundEntry.size() > 0) {
                MainEntityType dt = EntityMetadataCache.getDataEntityType("pmim_projectproposal_f7");
                bill = new DynamicObject(dt);
                bill.set("project", project);
                bill.set("year", curDate);
                bill.set("datasource", "fundsource");
                // Version and the three totals are copied so the unaudit restore can put them back
                // on the fund-source bill; a backed-up version other than 1 makes that restore
                // mark the bill as an adjustment.
                bill.set("version", funSourceBill.getBigDecimal("version"));

                bill.set("yearbugappamt", funSourceBill.getBigDecimal("yearbudgetapproveamt"));
                bill.set("yearbugamt", funSourceBill.getBigDecimal("totalamount"));
                bill.set("totaloldamount", funSourceBill.getBigDecimal("totaloldamount"));
                bill.set("totaldiffamount", funSourceBill.getBigDecimal("totaldiffamount"));

                DynamicObjectCollection funSourceEntry = bill.getDynamicObjectCollection("funsourceentry");
                funSourceEntry.clear();
                // Field mapping is the reverse of doFunSourceEntry: sourcetype, amount and note
                // become fundsourcetype, entryamt and comment. oldamount and diffamount are kept
                // here because only the unaudit restore copies them back.
                fundEntry.forEach(funSource -> {
                    DynamicObject entry = funSourceEntry.addNew();
                    entry.set("fundsourcetype", funSource.getDynamicObject("sourcetype"));
                    entry.set("investcurrency", funSource.getDynamicObject("investcurrency"));
                    entry.set("entryamt", funSource.getBigDecimal("amount"));
                    entry.set("formofinvest", funSource.getString("formofinvest"));
                    entry.set("currententryamt", funSource.getBigDecimal("currententryamt"));
                    entry.set("scale", funSource.getBigDecimal("scale"));
                    entry.set("comment", funSource.getString("note"));
                    entry.set("oldamount", funSource.getBigDecimal("oldamount"));
                    entry.set("diffamount", funSource.getBigDecimal("diffamount"));
                });
            }
        }
        // Null when a backup already exists, when no valid fund-source bill exists for the year,
        // or when that bill has no rows.
        return bill;
    }

    /**
     * 项目申报审批后，同步更新投资建议书的审批信息。
     */
    public void  synProjectProposal(DynamicObject annualInvestPlan, String operationKey){
        // Every entry is first handed to syncInvestList with the same operation key inside the
        // forEach, so its direct SQL write-back runs before any proposal below is changed through
        // the ORM.
        DynamicObjectCollection entries = annualInvestPlan.getDynamicObjectCollection("inventry");
        // True when the plan's document type is the ordinary declaration; it is written to each
        // updated proposal as proinplan.
        boolean isInPlan = StringUtils.equals(DocuimentTypeEnum.DECLARE.getValue(), annualInvestPlan.getString("docuimenttype"));

        // A set, so a proposal referenced by several passed 'addnew' entries is loaded, updated
        // and saved only once.
        Set<Long> projectProposalPKSet = new HashSet<>();
        entries.forEach(entry ->{
            /* 同步更新投资建议书 */
            syncInvestList(annualInvestPlan, entry, operationKey);

            String approvalCon = entry.getString("inventry_approvalcon");//审批结果
            String declareType = entry.getString("inventry_declaretype");
            // Only passed 'addnew' entries are collected. Their projectno key is loaded below as a
            // pmim_projectproposal.
            if ("pass".equals(approvalCon) && "addnew".equals(declareType)) {
                DynamicObject projectProposal = entry.getDynamicObject("projectno");
                projectProposalPKSet.add(Long.parseLong(projectProposal.getPkValue().toString()));
            }
        });

        if(!projectProposalPKSet.isEmpty()){
            List<DynamicObject> projectProposalList=new ArrayList<>(projectProposalPKSet.size());
            for (Long projectProposalPK : projectProposalPKSet) {
                DynamicObject projectProposal = BusinessDataServiceHelper.loadSingle(projectProposalPK, "pmim_projectproposal");
                // updateSumAppAmt runs before the entry values are copied, so any field it also
                // sets is overwritten by the assignments that follow.
                ProjectProposalHelper.updateSumAppAmt(projectProposal);
                // All entries are scanned again by key. When several entries match one proposal,
                // each overwrites the previous values and the last matching entry wins.
                for (DynamicObject entry : entries) {
                    DynamicObject projectNo = entry.getDynamicObject("projectno");
                    if(projectNo != null && Long.parseLong(projectNo.getPkValue().toString()) == projectProposalPK){
                        projectProposal.set("projectstatus", entry.get("industrykind"));
                        projectProposal.set("investdirection", entry.get("investdirection"));
                        projectProposal.set("investkind", entry.get("investkind"));

                        // Maps overseapro codes back to areas: '0' province, '1' abroad, anything
                        // else, including '2' and an empty value, outside the province.
                        // packInvestItem applies the reverse mapping when it builds entries.
                        String projectArea = entry.getString("overseapro");
                        if(StringUtils.equals("0", projectArea)){
                            projectProposal.set("projectarea", "province");
                        }else if(StringUtils.equals("1",projectArea)){
                            projectProposal.set("projectarea", "abroad");
                        }else{
                            projectProposal.set("projectarea", "outsideprovince");
                        }
                        projectProposal.set("proinplan", isInPlan);
                        projectProposal.set("approvalstatus", true);
                        projectProposal.set("approvaltime",new Date());

                        projectProposal.set("yearbugamt",entry.getBigDecimal("inventry_anlinvesdeclamt"));
                        projectProposal.set("projcetbugamt",entry.getBigDecimal("projcetbugamt"));//项目预算总投资（元）
                        // Re-checked because a matching entry need not be the passed one that put
                        // the proposal in the set; only passed entries copy their approved project
                        // and annual amounts.
                        String approvalCon = entry.getString("inventry_approvalcon");//审批结果
                        if(StringUtils.equals("pass", approvalCon)){
                            projectProposal.set("proinvestbudappamt",entry.getBigDecimal("projcetbugappamt"));//项目预算总投资审批金额（元）
                            projectProposal.set("yearbugapprovalamt",entry.getBigDecimal("inventry_approveamt"));//年度预算审批金额（元）
                        }
                    }
                }
                projectProposalList.add(projectProposal);
            }
            // All touched proposals are written in one update call after the loop.
            SaveServiceHelper.update(projectProposalList.toArray(new DynamicObject[0]));
        }
    }

    public void  syncInvestList(DynamicObject annualInvestPlan, DynamicObject entry, String operation){
        // One statement is prepared per operation. params stays null when the operation or
        // approval result needs no write, and then the final execute is skipped.
        String sql = "";
        Object[] params = null;

        // A missing snapshot means the entry was not taken from one, so there is nothing to write
        // back.
        long billId = entry.getLong("inventry_investlistid");
        boolean isExist = QueryServiceHelper.exists("pmim_projectproposal_f7", billId);
        if (!isExist) {
            return;
        }
        // Plan year in the system default zone, used only by the gainLastVersion lookups in the
        // audit and unaudit branches.
        LocalDate curYear = annualInvestPlan.getDate("year").toInstant().atZone(ZoneId.systemDefault())
                .toLocalDate();
        DynamicObject projectProposal = BusinessDataServiceHelper.loadSingle(billId, "pmim_projectproposal_f7");
        String dataSource = projectProposal.getString("datasource");//数据来源
        // Submit marks the source row as referenced: for proposal-sourced snapshots the proposal
        // entry table gets fisquote 1, for all others the plan entry table gets fisaccepted 1,
        // both keyed by the snapshot id. Unsubmit writes 0 to the same column.
        if("submit".equals(operation)){
            //提交
            if("projectProposal".equals(dataSource)){
                sql = "update t_pmim_pmsgentry set fisquote = 1 where FEntryID = ?";
            }else{
                sql = "update t_pmim_auinvestplanentry set fisaccepted = 1 where FEntryID = ?";
            }
            params = new Object[] {projectProposal.getPkValue()};
        }else if("unsubmit".equals(operation)){
            //撤销
            if("projectProposal".equals(dataSource)){
                sql = "update t_pmim_pmsgentry set fisquote = 0 where FEntryID = ?";
            }else{
                sql = "update t_pmim_auinvestplanentry set fisaccepted = 0 where FEntryID = ?";
            }
            params = new Object[] {projectProposal.getPkValue()};
        }else if("audit".equals(operation)){
            String approvalCon = entry.getString("inventry_approvalcon");//审批结果
            long projectProposalPK = Long.parseLong(projectProposal.getPkValue().toString());
            if("inveslist".equals(dataSource)){
                //年度投资申报单数据：回写到最新版本的投资建议书
                DynamicObject lastVersion = gainLastVersion(curYear,projectProposal.getString("projectproposalid"));
                if(lastVersion != null){
                    projectProposalPK = Long.parseLong(lastVersion.getPkValue().toString());
                }
            }
            // Project-sourced snapshots, and results other than pass or unpass, leave params null,
            // so no SQL runs for them. Pass stores the plan org and the approved amounts; unpass
            // stores the org with both amounts zero.
            if(StringUtils.equals("pass",approvalCon) && !"project".equals(dataSource)){
                sql = "update t_pmim_pmsgentry set fbudgetapplyresult = 'PASS',fauditorg = ?,fyearbugappamt = ?,fyearfiappamt = ? where FEntryID = ?";
                params = new Object[] {
                        annualInvestPlan.getDynamicObject("org").getPkValue(),
                        entry.getBigDecimal("inventry_approveamt"),
                        entry.getBigDecimal("inventry_finanapproveamt"),
                        projectProposalPK
                };
            } else if(StringUtils.equals("unpass",approvalCon) && !"project".equals(dataSource)){
                sql = "update t_pmim_pmsgentry set fbudgetapplyresult = 'NO_PASS',fauditorg = ?,fyearbugappamt = ?,fyearfiappamt = ? where FEntryID = ?";
                params = new Object[] {
                         annualInvestPlan.getDynamicObject("org").getPkValue()
                        , BigDecimal.ZERO
                        , BigDecimal.ZERO
                        , projectProposalPK
                };
            }
        }else if("unaudit".equals(operation)){
            // Unaudit of a proposal-sourced snapshot clears the result to a single space, the
            // audit org to 0, the quote flag and both amounts in one statement.
            long projectProposalPK = Long.parseLong(projectProposal.getPkValue().toString());
            if ("projectProposal".equals(dataSource)) {
                sql = "update t_pmim_pmsgentry set fbudgetapplyresult = ' ',fauditorg = 0,fisquote = 0,fyearbugappamt = ?,fyearfiappamt = ? where FEntryID = ?";
                params = new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, projectProposalPK};
            } else {
                // Other snapshots need two writes: the plan entry's accepted flag is reset here at
                // once, and params is then nulled so the shared execute at the end does not repeat
                // it.
                sql = "update t_pmim_auinvestplanentry set fisaccepted = 0 where FEntryID = ?";
                params = new Object[]{projectProposalPK};
                //先更新申报分录，再更新投资建议书
                DB.execute(DBRoute.of("cr"), sql, params);
                params = null;
                // Only 'inveslist' snapshots then reset the newest matching proposal snapshot's
                // result, org and amounts. For other sources params stays null and nothing more
                // runs.
                if ("inveslist".equals(dataSource)) {
                    DynamicObject lastVersion = gainLastVersion(curYear, projectProposal.getString("projectproposalid"));
                    if (lastVersion != null) {
                        projectProposalPK = Long.parseLong(lastVersion.getPkValue().toString());
                    }
                    sql = "update t_pmim_pmsgentry set fbudgetapplyresult = ' ',fauditorg = 0,fyearbugappamt = ?,fyearfiappamt = ? where FEntryID = ?";
                    params = new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, projectProposalPK};
                }
            }
        }

        // All statements go through the 'cr' route with positional parameters.
        if(params != null) {
            DB.execute(DBRoute.of("cr"), sql, params);
        }
    }


    /**
     * 同步投资建议书状态
     * @param annualInvestPlan：年度投资计划申报单
     */
    public void updateProjectProposalF7(DynamicObject annualInvestPlan, String operation){

        // Changes are collected on loaded snapshots and saved in one update after the loop, while
        // per-entry SQL from syncInvestList runs during the loop, before that save.
        DynamicObjectCollection entries = annualInvestPlan.getDynamicObjectCollection("inventry");
        List<DynamicObject> projectProposalList = new ArrayList<>(16);
        for (DynamicObject entry : entries) {
            // Report and cancelreport look up the snapshot by the entry's own key, which works
            // because syncProjectProposalF7 gives each new snapshot its entry's id. The flag
            // becomes true on report and false on cancelreport; entries without a snapshot are
            // skipped.
            if("report".equals(operation) || "cancelreport".equals(operation)){
                if(QueryServiceHelper.exists("pmim_projectproposal_f7", entry.getPkValue())){
                    DynamicObject projectProposal  = BusinessDataServiceHelper.loadSingle(entry.getPkValue(), "pmim_projectproposal_f7");
                    projectProposal.set("reportbudget", "report".equals(operation));
                    projectProposalList.add(projectProposal);
                }
            }else{
                // Every other operation works on the snapshot the entry references. Entries whose
                // reference does not resolve are skipped entirely, including the syncInvestList
                // call.
                long billId = entry.getLong("inventry_investlistid");
                boolean isExist = QueryServiceHelper.exists("pmim_projectproposal_f7", billId);
                if (!isExist) {
                    continue;
                }
                DynamicObject projectProposal = BusinessDataServiceHelper.loadSingle(billId, "pmim_projectproposal_f7");
                // Submit marks the snapshot quoted; accepted is also set, except for
                // proposal-sourced snapshots.
                if("submit".equals(operation)){
                    projectProposal.set("isquote", true);//已被引用
                    if(!"projectProposal".equals(projectProposal.getString("datasource"))){
                        projectProposal.set("accepted", true);//接受申报
                    }
                }else if("unsubmit".equals(operation) || "unaudit".equals(operation)){
                    projectProposal.set("isquote", false);//已被引用
                    projectProposal.set("accepted", false);//接受申报
                    //非投资建议书来源的数据在反审核时，从申报分录还原审批金额
                    if("unaudit".equals(operation) && !"projectProposal".equals(projectProposal.getString("datasource"))){
                        // For non-proposal snapshots the approved amounts are read back from the
                        // plan entry row whose FEntryID equals the snapshot id. That row must
                        // exist, since get(0) and get(1) are read without a size check; with
                        // several rows the first supplies both values.
                        String selectSql = "select fapproveamt,ffinanapproveamt from t_pmim_auinvestplanentry where FEntryID = ? ";
                        Object[] params = new Object[]{Long.parseLong(projectProposal.getPkValue().toString())};
                        // The handler adds the two amounts of each row in order, approved annual
                        // first and approved finance second.
                        List<BigDecimal> amtList = DB.query(DBRoute.of("cr"), selectSql, params, rs -> {
                            List<BigDecimal> list = new ArrayList<>(1);
                            while (rs.next()) {
                                list.add(rs.getBigDecimal("fapproveamt"));
                                list.add(rs.getBigDecimal("ffinanapproveamt"));
                            }


                            return list;
                        });
                        projectProposal.set("yearbugappamt", amtList.get(0));
                        projectProposal.set("yearfiappamt", amtList.get(1));
                        // A single space and org 0 match the values the unaudit SQL in
                        // syncInvestList writes to the proposal entry table.
                        projectProposal.set("budgetapplyresult", " ");
                        projectProposal.set("auditorg", 0L);
                    }
                }
                if(projectProposal != null) {
                    projectProposalList.add(projectProposal);
                }

                //同步更新投资建议书及申报分录的引用状态
                syncInvestList( annualInvestPlan,  entry, operation);
            }
        }
        if(projectProposalList.size() > 0){
            // One batch update for all snapshots changed in the loop, only when there is at least
            // one.
            SaveServiceHelper.update(projectProposalList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除投资建议书
     * @param annualInvestPlan：年度投资计划申报单
     */
    public void deleteProjectProposalF7(DynamicObject annualInvestPlan){

        DynamicObjectCollection entries = annualInvestPlan.getDynamicObjectCollection("inventry");
        List<Long> investListIds = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            // Only 'report' entries produced snapshots, and those snapshots share the entry's id,
            // so the entry keys are exactly the snapshot ids to delete.
            if("report".equals(entry.getString("inventry_approvalcon"))){
                long billId = Long.parseLong(entry.getPkValue().toString());
                investListIds.add(billId);
            }
        }

        // The delete runs even when no entry was reported, with an empty id list in the filter.
        DeleteServiceHelper.delete("pmim_projectproposal_f7",new QFilter[] {new QFilter("id","in", investListIds)});
    }

    private DynamicObject gainLastVersion(LocalDate curYear, String projectProposalId) {
        // Finds the proposal-sourced snapshot of the given proposal and year that has been
        // reported but not yet accepted. Only the id is loaded.
        QFilter qFilter = new QFilter("projectproposalid", "=", projectProposalId);
        qFilter.and("YEAR(year)", "=", curYear.getYear());
        qFilter.and("datasource", "=", "projectProposal");
        qFilter.and("reportbudget", "=", Boolean.TRUE);
        qFilter.and("accepted", "=", Boolean.FALSE);
        DynamicObject[] lastVersion = BusinessDataServiceHelper.load("pmim_projectproposal_f7", "id", new QFilter[]{qFilter}, "version desc");
        // Results are sorted by version descending, so the first is the highest, for example 1.002
        // before 1.001; null when nothing matches.
        if (lastVersion.length > 0) {
            return lastVersion[0];
        }
        return null;
    }

    /* 同步更新资金来源的动态表单数据 */
    public void synFunSourceBill(DynamicObject annualInvestPlan,String operationKey) {
        // Only passed entries that carry fund-source rows are synced; other entries and other
        // operation keys change nothing. operationKey must not be null, since equals is called on
        // it.
        DynamicObjectCollection entries = annualInvestPlan.getDynamicObjectCollection("inventry");
        if(entries.size() > 0) {
            entries.forEach(entry -> {
                DynamicObjectCollection funSources = entry.getDynamicObjectCollection("funsourceentry");
                String approvalCon = entry.getString("inventry_approvalcon");// 审批结果
                if (funSources.size() > 0 && "pass".equals(approvalCon)) {
                    // Audit pushes the entry's rows outward: synFunSourceBillToProject acts only
                    // for project-library entries and synFunSourceBillToProjectProposal only for
                    // the others with a reference, so each entry reaches at most one target.
                    if (operationKey.equals(OperationEnum.AUDIT.getValue())) {
                        synFunSourceBillToProject(annualInvestPlan, entry, OperationEnum.AUDIT.getValue());
                        synFunSourceBillToProjectProposal(entry, funSources);
                    } else if (operationKey.equals(OperationEnum.UNAUDIT.getValue())) {
                        String projectType = entry.getString("projecttype");
                        // Unaudit of a project entry restores its fund-source bill from the backup
                        // snapshot, or deletes it when there is none.
                        if ("bd_project".equals(projectType)) {
                            synFunSourceBillToProject(annualInvestPlan, entry, operationKey);
                        } else {
                            // For a proposal entry the rows are restored from a proposal-sourced
                            // snapshot of that proposal. The filter has no year or version
                            // condition, and when no snapshot matches the proposal keeps its
                            // current rows.
                            DynamicObject proposal = entry.getDynamicObject("projectno");
                            QFilter qFilter =
                                new QFilter("projectproposalid", "=", proposal.getPkValue().toString());
                            qFilter.and("datasource", "=", "projectProposal");
                            DynamicObject proposalF7 =
                                BusinessDataServiceHelper.loadSingle("pmim_projectproposal_f7", "id",
                                    new QFilter[] {qFilter});
                            if (proposalF7 != null) {
                                proposalF7 = BusinessDataServiceHelper.loadSingle(proposalF7.getPkValue(),
                                    "pmim_projectproposal_f7");
                                funSources = proposalF7.getDynamicObjectCollection("funsourceentry");
                                synFunSourceBillToProjectProposal(entry, funSources);
                            }
                        }
                    }
                }
            });

        }
    }

    /* 同步更新项目状态及立项信息 */
    public void synProjectData(DynamicObject annualInvestPlan, String operationKey) {
        // Only project-library entries touch projects; each saves its approval record, when found,
        // and the project inside the loop.
        DynamicObjectCollection entries = annualInvestPlan.getDynamicObjectCollection("inventry");
        if (entries.size() > 0) {
            entries.forEach(entry -> {
                String projectType = entry.getString("projecttype");
                String approvalCon = entry.getString("inventry_approvalcon");// 审批结果

                DynamicObject projectBill = entry.getDynamicObject("projectno");

                if ("bd_project".equals(projectType)) {

                    // Reloaded in full by key; when the project no longer exists nothing is
                    // changed for this entry.
                    projectBill =
                        BusinessDataServiceHelper.loadSingle(projectBill.getPkValue(), "bd_project");

                    if (projectBill != null) {

                        // The approval record is found through its pro field. Only the listed
                        // fields are loaded, and they are the ones this method changes.
                        QFilter qFilter = new QFilter("pro", "=", Long.parseLong(projectBill.getPkValue().toString()));
                        String selectProperties = String
                                .join(",", "projcetbugamt", "prostatus", "investdirection", "industrykind", "investkind", "overseapro");
                        // 项目立项信息表
                        DynamicObject proApproval =
                            BusinessDataServiceHelper.loadSingle("pmas_pro_approval", selectProperties,
                                new QFilter[] {qFilter});
                        if (operationKey.equals(OperationEnum.AUDIT.getValue())) {
                            // On an unpass audit the project's current status is stored on the
                            // entry before the project is suspended. That entry change is
                            // persisted only by the plan save at the end of this method, and
                            // unaudit reads it back.
                            if ("unpass".equals(approvalCon)) {
                                //存入撤销功能操作时还原
                                entry.set("projectstatus", projectBill.getDynamicObject("prostatus"));
                                projectBill.set("prostatus",
                                    Long.parseLong(ProjectStatusEnum.SUSPEND.getId()));
                            }
                            // Unpass suspends the approval record as well; any other result copies
                            // the entry's budget total and classification fields onto it instead.
                            if (proApproval != null) {
                                if ("unpass".equals(approvalCon)) {
                                    proApproval.set("prostatus",
                                        Long.parseLong(ProjectStatusEnum.SUSPEND.getId()));
                                } else {
                                    //同步更新预算总投资
                                    proApproval.set("projcetbugamt", entry.getBigDecimal("projcetbugamt"));
                                    proApproval.set("industrykind", entry.get("industrykind"));// 所属行业大类
                                    proApproval.set("investdirection", entry.get("investdirection"));// 投资内容
                                    proApproval.set("investkind", entry.get("investkind"));// 投资主体
                                    proApproval.set("overseapro", entry.get("overseapro"));
                                }
                            }
                        }else if(operationKey.equals(OperationEnum.UNAUDIT.getValue())){
                            //恢复成审核前的项目状态
                            DynamicObject sourceProStatus = entry.getDynamicObject("projectstatus");
                            // Unaudit restores the status held on the entry: either the one stored
                            // by an unpass audit, or the one packInvestItem set when the entry was
                            // built.
                            projectBill.set("prostatus", sourceProStatus);
                            if (proApproval != null) {
                                proApproval.set("prostatus", sourceProStatus);
                            }
                        }
                        if (proApproval != null) {
                            SaveServiceHelper.save(new DynamicObject[] {proApproval});
                        }
                        // The project is saved after its approval record, once per project-library
                        // entry, whatever the operation key.
                        SaveServiceHelper.save(new DynamicObject[] {projectBill});

                    }
                }
            });
        }
        // Only audit stamps the plan with an audit date and saves it, which also stores any
        // project status written onto entries above.
        if(operationKey.equals(OperationEnum.AUDIT.getValue())) {
            annualInvestPlan.set("auditdate",new Date());
            SaveServiceHelper.save(new DynamicObject[] {annualInvestPlan});
        }
    }

    /* 审核时同步项目资金来源单，反审核时还原或删除 */
    private void synFunSourceBillToProject(DynamicObject annualInvestPlan, DynamicObject entry,String operationKey) {
        // Only project-library entries have a fund-source bill; other entries return at once.
        String projectType = entry.getString("projecttype");
        if (!"bd_project".equals(projectType)) {
            return;
        }
        DynamicObject projectBill = entry.getDynamicObject("projectno");
        LocalDate curYear = annualInvestPlan.getDate("year").toInstant().atZone(ZoneId.systemDefault())
            .toLocalDate();
        // Finds the project's valid fund-source bill for the plan year. Audit creates one when it
        // is missing; unaudit restores or deletes it.
        QFilter qFilter = new QFilter("project", "=", Long.parseLong(projectBill.getPkValue().toString()));
        qFilter.and("isvalid", "=", Boolean.TRUE);
        qFilter.and("YEAR(year)", "=", curYear.getYear());
        DynamicObject funSourceBill =
            BusinessDataServiceHelper.loadSingle("pmas_projfundsource", "id",
                new QFilter[] {qFilter});
        if (OperationEnum.AUDIT.getValue().equals(operationKey)) {
            if (funSourceBill != null) {
                funSourceBill = BusinessDataServiceHelper.loadSingle(funSourceBill.getPkValue(),
                    "pmas_projfundsource");
            } else {
                // A new bill takes name, org, kind and currency from the project's approval
                // record, which must exist because its fields are read without a null check.
                DynamicObject approvePro = BusinessDataServiceHelper.loadSingle(
                    "pmas_pro_approval",
                    String.join(",", "budgetperiod", "billname", "budgetproname",
                        "budgetpronumber", "currencyfield","org", "kind"),
                    new QFilter[] {
                        new QFilter("pro", "=",
                            Long.parseLong(projectBill.getPkValue().toString()))});
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmas_projfundsource");
                funSourceBill = new DynamicObject(dt);
                funSourceBill.set("project", projectBill);
                // The name is the localized pattern with the approval's bill name in place of %s.
                funSourceBill.set("billname",
                    String.format(ResManager.loadKDString("%s_资金来源",
                        "AunualinvesPlanHelper_0", "pmgt-pmim-business"),
                        approvePro.get("billname")));
                DynamicObject org = approvePro.getDynamicObject("org");
                funSourceBill.set("org", org);
                // The number comes from the coding rule for the approval org; when the rule yields
                // an empty value, the project number plus '_FUND' is used.
                String billNo = CodeRuleHelper.getBillNo("pmas_projfundsource", funSourceBill,
                    org.getPkValue().toString());
                if (StringUtils.isEmpty(billNo)){
                    billNo =projectBill.get("number")+"_FUND";
                }

                funSourceBill.set("billno",billNo);
                funSourceBill.set("billstatus", StatusEnum.CHECKED.getValue());
                funSourceBill.set("projkind", approvePro.get("kind"));// 项目类别
                funSourceBill.set("issys", DefaultEnum.YES.getValue());// 是否系统自动生成
                funSourceBill.set("isvalid", DefaultEnum.YES.getValue());// 是否有效
                funSourceBill.set("billstatus", StatusEnum.CHECKED.getValue());// 状态
                funSourceBill.set("projkind", approvePro.get("kind"));// 项目类别
                funSourceBill.set("issys", DefaultEnum.YES.getValue());// 是否系统自动生成
                funSourceBill.set("isvalid", DefaultEnum.YES.getValue());// 是否有效
                funSourceBill.set("currency", approvePro.getDynamicObject("currencyfield"));
            }
            //填充资金来源单
            funSourceBill.set("year", annualInvestPlan.getDate("year"));
            // These fields are set on both new and existing bills, so an audit always leaves the
            // bill as type new, version 1.0, with totals from the entry, zero old and difference
            // totals, and the current user as creator, modifier and auditor.
            funSourceBill.set("type", BillTypeEnum.NEW.getValue());
            funSourceBill.set("version", 1.0);
            funSourceBill.set("creator", RequestContext.get().getCurrUserId());
            funSourceBill.set("createtime", new Date());
            funSourceBill.set("modifier", RequestContext.get().getCurrUserId());
            funSourceBill.set("modifytime", new Date());
            funSourceBill.set("auditdate", new Date());
            funSourceBill.set("auditor", RequestContext.get().getCurrUserId());
            funSourceBill.set("totalamount", entry.getBigDecimal("projcetbugamt"));
            funSourceBill.set("yearbudgetapproveamt", entry.getBigDecimal("inventry_approveamt"));
            funSourceBill.set("totaloldamount", BigDecimal.ZERO);
            funSourceBill.set("totaldiffamount", BigDecimal.ZERO);
            funSourceBill.set("createorg", annualInvestPlan.getDynamicObject("createorg"));

            DynamicObjectCollection funSources = entry.getDynamicObjectCollection("funsourceentry");
            // The bill's rows are replaced by the entry's fund rows; on audit no old or difference
            // amounts are copied.
            doFunSourceEntry(funSourceBill, funSources, operationKey);
        }
        if (OperationEnum.UNAUDIT.getValue().equals(operationKey)) {
            // Unaudit acts only when a fund-source bill exists; the backup snapshot made by
            // createBackupsFunSource decides between restoring and deleting.
            if (funSourceBill != null) {
                funSourceBill = BusinessDataServiceHelper.loadSingle(funSourceBill.getPkValue(),
                    "pmas_projfundsource");
                //加载投资申报前备份的资金来源数据
                qFilter = new QFilter("project", "=", Long.parseLong(projectBill.getPkValue().toString()));
                qFilter.and("YEAR(year)", "=", curYear.getYear());
                qFilter.and("datasource", "=", "fundsource");
                DynamicObject proposalF7 =
                    BusinessDataServiceHelper.loadSingle("pmim_projectproposal_f7", "id",
                        new QFilter[] {qFilter});
                if(proposalF7 != null){
                    proposalF7= BusinessDataServiceHelper.loadSingle(proposalF7.getPkValue(),"pmim_projectproposal_f7");
                    // Restores the backed-up version. Any version other than 1, for example 1.002,
                    // marks the bill as an adjustment not generated by the system, while 1 keeps
                    // the new type the audit set.
                    BigDecimal version = proposalF7.getBigDecimal("version");
                    funSourceBill.set("version", version);
                    if(version.compareTo(BigDecimal.ONE) != 0){
                        // 不是新单的编号
                        funSourceBill.set("type", BillTypeEnum.ADJUST.getValue());
                        funSourceBill.set("issys", Boolean.FALSE);
                    }

                    // Totals come back from the backup: its yearbugamt carries the fund-source
                    // total and yearbugappamt the annual approved amount, as
                    // createBackupsFunSource stored them.
                    funSourceBill.set("totalamount", proposalF7.getBigDecimal("yearbugamt"));//项目预算总投资
                    funSourceBill.set("yearbudgetapproveamt", proposalF7.getBigDecimal("yearbugappamt"));//年度预算审批金额
                    funSourceBill.set("totaloldamount", proposalF7.getBigDecimal("totaloldamount"));//项目预算总投资原值
                    funSourceBill.set("totaldiffamount", proposalF7.getBigDecimal("totaldiffamount"));//项目预算总投资较值
                    //更新最新的资金来源信息
                    DynamicObjectCollection funSources = proposalF7.getDynamicObjectCollection("funsourceentry");
                    // Rows are rebuilt from the backup, including old and difference amounts,
                    // because the unaudit key is passed on.
                    doFunSourceEntry(funSourceBill, funSources, operationKey);
                }else{
                    // Without a backup there is no earlier state to restore, so the bill the audit
                    // created or filled is deleted and the reference cleared so the save below is
                    // skipped.
                    DeleteServiceHelper.delete(funSourceBill.getDynamicObjectType(), new Object[] {funSourceBill.getPkValue()});
                    funSourceBill = null;
                }
            }
        }
        // Saved after an audit or a restoring unaudit; a deleted bill is null by now and skipped.
        if (funSourceBill != null) {
            SaveServiceHelper.save(new DynamicObject[] {funSourceBill});
        }

        //反审核时，删除备份的资金来源数据
        if(OperationEnum.UNAUDIT.getValue().equals(operationKey)){
            // After an unaudit the backup snapshot is deleted, so the next createBackupsFunSource
            // call can store a fresh backup instead of returning null for this one.
            qFilter = new QFilter("project", "=", Long.parseLong(projectBill.getPkValue().toString()));
            qFilter.and("YEAR(year)", "=", curYear.getYear());
            qFilter.and("datasource", "=", "fundsource");
            DeleteServiceHelper.delete("pmim_projectproposal_f7",new QFilter[] {qFilter});
        }
    }

    private static void doFunSourceEntry(DynamicObject funSourceBill,
        DynamicObjectCollection funSources, String operationKey) {
        // A null or empty source keeps the bill's existing rows. Otherwise all rows are cleared
        // and rebuilt, mapping fundsourcetype, entryamt and comment to sourcetype, amount and
        // note.
        if(null != funSources && funSources.size() > 0){
            DynamicObjectCollection fundEntry = funSourceBill.getDynamicObjectCollection("fundentry");
            fundEntry.clear();
            funSources.forEach(funSource -> {
                DynamicObject sourceEntry = fundEntry.addNew();
                sourceEntry.set("sourcetype", funSource.getDynamicObject("fundsourcetype"));
                sourceEntry.set("amount", funSource.getBigDecimal("entryamt"));
                sourceEntry.set("note", funSource.getString("comment"));
                sourceEntry.set("formofinvest", funSource.getString("formofinvest"));
                sourceEntry.set("investcurrency", funSource.getDynamicObject("investcurrency"));
                sourceEntry.set("scale", funSource.getBigDecimal("scale"));
                sourceEntry.set("currententryamt", funSource.getBigDecimal("currententryamt"));

                // Old and difference amounts are copied only on unaudit, when the source is the
                // backup snapshot that holds them.
                if (OperationEnum.UNAUDIT.getValue().equals(operationKey)) {
                    sourceEntry.set("oldamount", funSource.getBigDecimal("oldamount"));
                    sourceEntry.set("diffamount", funSource.getBigDecimal("diffamount"));
                }
            });
        }
    }

    /** 同步投资建议书的资金来源分录 */
    private void synFunSourceBillToProjectProposal(DynamicObject entry,
        DynamicObjectCollection funSources) {
        String projectType = entry.getString("projecttype");
        // Acts only for non-project entries with a reference: the proposal's sourceentry rows are
        // cleared and replaced by the given rows, and the proposal is saved at once.
        if (!"bd_project".equals(projectType)) {
            DynamicObject projectBill = entry.getDynamicObject("projectno");
            if(projectBill != null){
                projectBill = BusinessDataServiceHelper.loadSingle(projectBill.getPkValue(), "pmim_projectproposal");
                DynamicObjectCollection sourceEntry = projectBill.getDynamicObjectCollection("sourceentry");
                sourceEntry.clear();
                for (DynamicObject funSource : funSources) {
                    DynamicObject source = sourceEntry.addNew();
                    source.set("sourceentry_fundresource", funSource.getDynamicObject("fundsourcetype"));
                    source.set("sourceentry_formofinvest", funSource.getString("formofinvest"));
                    source.set("sourceentry_amount", funSource.getBigDecimal("entryamt"));
                    source.set("sourceentry_currency", funSource.getDynamicObject("investcurrency"));
                    source.set("sourceentry_scale", funSource.getBigDecimal("scale"));
                    source.set("currententryamt",funSource.getBigDecimal("currententryamt"));
                    source.set("sourceentry_remark", funSource.getString("comment"));
                }
                SaveServiceHelper.save(new DynamicObject[] {projectBill});
            }
        }
    }

    public DynamicObject packInvestItem(DynamicObject item, DynamicObject entry) {
        // 生成id
        item.set("id", DB.genLongId("t_pmim_auinvestplanentry"));
        // 指定是否审批
        Object approvalConDefValue = ((ComboProp)item.getDynamicObjectType().getProperty("inventry_approvalcon")).getDefValue();
        item.set("inventry_approvalcon", approvalConDefValue);
        // The source's entity name decides every branch below.
        String name = entry.getDynamicObjectType().getName();
        //推送数据来源：项目库，投资建议书
        String dataSource;
        // Data source: a snapshot keeps its own, defaulting to 'projectProposal' when empty; a
        // proposal is 'projectProposal'; anything else is 'project'. Only snapshots and proposals
        // record their key in inventry_investlistid.
        if ("pmim_projectproposal_f7".equals(name)) {
            item.set("inventry_investlistid", entry.getPkValue());
            dataSource = entry.getString("datasource");
            if(StringUtil.isEmpty(dataSource)){
                dataSource = "projectProposal";
            }
        } else {
            if ("pmim_projectproposal".equals(name)) {
                item.set("inventry_investlistid", entry.getPkValue());
                dataSource = "projectProposal";
            } else {
                dataSource = "project";
            }
        }
        item.set("inventry_datasource", dataSource);
        // 项目名称
        if ("bd_project".equals(name)) {
            // Project-library items get declare type 'coninvest' and a zero declared amount; the
            // remaining values come from the project's approval record when one exists.
            item.set("projectno", entry);
            item.set("inventry_proposalname", entry.getString("name"));
            item.set("inventry_sourceorg", entry.getDynamicObject("org"));
            item.set("inventry_anlinvesdeclamt", BigDecimal.ZERO);
            item.set("inventry_declaretype", "coninvest");
            item.set("projecttype", "bd_project");
            Object proPk = item.getDynamicObject("projectno").getPkValue();
            // 项目立项信息
            QFilter qFilter = new QFilter("pro", "=", Long.parseLong(proPk.toString()));
            DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                    String.join(",", "prostatus", "kind", "projcetbugamt", "projectarea", "currencyfield", "investdirection", "investkind", "industrykind"),
                    new QFilter[]{qFilter});
            // 预算总投资
            if (projectApproval != null) {
                // The approved total later defaults to this project total, and completed
                // investment comes from ContractHelper for the same project key.
                item.set("projcetbugamt", projectApproval.getBigDecimal("projcetbugamt"));
                // 已完成建安工程造价
                item.set("finishinvestamt", ContractHelper.getFinishInvestmentAmt(Long.parseLong(proPk.toString())));
                // 项目状态
                item.set("projectstatus", projectApproval.getDynamicObject("prostatus"));
                // 项目类别
                item.set("inventry_projectkind", projectApproval.getDynamicObject("kind"));
                // 是否省外项目
                String projectArea = projectApproval.getString("projectarea");
                // Area to overseapro code: province '0', outsideprovince '2', anything else '1';
                // synProjectProposal maps the codes back.
                if("province".equals(projectArea)){
                    item.set("overseapro", "0");
                }else if("outsideprovince".equals(projectArea)){
                    item.set("overseapro", "2");
                }else{
                    item.set("overseapro", "1");
                }

                item.set("inventry_currency", projectApproval.getDynamicObject("currencyfield"));
                item.set("investdirection", projectApproval.getString("investdirection"));
                item.set("investkind", projectApproval.getString("investkind"));
                item.set("industrykind", projectApproval.getDynamicObject("industrykind"));
            }
        }

        if ("pmim_projectproposal_f7".equals(name)) {
            // Snapshots of proposal origin point projectno at the proposal F7 entity loaded by
            // projectproposalid.
            if (StringUtils.equals(dataSource, "inveslist") || StringUtils.equals(dataSource,"projectProposal")) {
                String projectProposalId = entry.getString("projectproposalid");
                // billname is read without a null check, so the referenced proposal must exist.
                DynamicObject proposalBillF7 = BusinessDataServiceHelper.loadSingle(projectProposalId, "pmim_proposalbill_f7");
                item.set("projectno", proposalBillF7);
                item.set("inventry_proposalname", proposalBillF7.getString("billname"));
                item.set("projecttype", "pmim_proposalbill_f7");

            }
            if (StringUtils.equals(dataSource, "project")) {
                // 项目库的项目
                DynamicObject project = entry.getDynamicObject("project");
                // Project-sourced snapshots point projectno at the snapshot's project and take
                // completed investment and status from the approval record when one exists.
                item.set("projectno", project);
                item.set("inventry_proposalname", project.getString("name"));
                item.set("projecttype", "bd_project");

                // 已完成建安工程造价
                Object proPk = item.getDynamicObject("projectno").getPkValue();
                // 项目立项信息
                QFilter qFilter = new QFilter("pro", "=", Long.parseLong(proPk.toString()));
                DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                        String.join(",", "prostatus"),
                        new QFilter[]{qFilter});
                if (projectApproval != null) {
                    item.set("finishinvestamt", ContractHelper.getFinishInvestmentAmt(Long.parseLong(proPk.toString())));
                    // 项目状态
                    item.set("projectstatus", projectApproval.getDynamicObject("prostatus"));
                }
            }
            // A reported snapshot shares its plan entry's id, so this finds the plan that produced
            // it and copies that entry's classification, budget total, currency, kind and
            // start-end text; snapshots with no such plan entry keep the values set earlier.
            QFilter qFilter = new QFilter("inventry.id", "=", Long.parseLong(entry.getPkValue().toString()));
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("pmim_aunualinvestplan", "id",
                    new QFilter[]{qFilter});
            if (bill != null) {
                bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pmim_aunualinvestplan");
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("inventry");
                if (entries.size() > 0) {
                    // The matching entry is picked by comparing keys as long values.
                    Optional<DynamicObject> first = entries.stream().filter(o ->
                            Long.parseLong(o.getPkValue().toString()) == Long.parseLong(entry.getPkValue().toString())
                    ).findFirst();
                    if (first.isPresent()) {
                        DynamicObject firstEntry = first.get();
                        //投资方向
                        item.set("investdirection", firstEntry.getString("investdirection"));
                        //投资主体
                        item.set("investkind", firstEntry.getString("investkind"));
                        //所属行业大类
                        item.set("industrykind", firstEntry.getDynamicObject("industrykind"));
                        //是否省外项目
                        item.set("overseapro", firstEntry.getString("overseapro"));
                        //预算总投资
                        item.set("projcetbugamt", firstEntry.getBigDecimal("projcetbugamt"));
                        //年度预算申报币别
                        item.set("inventry_currency", firstEntry.getDynamicObject("inventry_currency"));
                        //项目类别
                        item.set("inventry_projectkind", firstEntry.getDynamicObject("inventry_projectkind"));
                        //开竣工时间
                        item.set("startendtime", firstEntry.getString("startendtime"));
                    }
                }
            }
            item.set("inventry_sourceorg", entry.getDynamicObject("sourceorg"));
            // The snapshot's approved amounts become the new declared amounts; for
            // proposal-sourced snapshots the block further down replaces them with the snapshot's
            // requested amounts.
            item.set("inventry_anlinvesdeclamt", entry.getBigDecimal("yearbugappamt"));
            item.set("inventry_anfinaexbuddeamt", entry.getBigDecimal("yearfiappamt"));
            item.set("inventry_declaretype", entry.getString("declaretype"));
            item.set("inventry_oriannualincest",entry.getBigDecimal("oriannualincest"));
            item.set("inventry_orifinancialex",entry.getBigDecimal("orifinancialex"));

            item.set("inventry_anlinvesdeclamt",entry.getBigDecimal("yearbugappamt"));
            item.set("inventry_anfinaexbuddeamt",entry.getBigDecimal("yearfiappamt"));
        }

        if (StringUtils.equals(dataSource, "projectProposal")) {

            // Proposal-sourced items always point at the proposal F7 entity and start as 'addnew';
            // the version check below may turn a snapshot into 'adjust'.
            item.set("projecttype", "pmim_proposalbill_f7");
            item.set("inventry_declaretype", "addnew");
            DynamicObject projectProposal;
            // A proposal supplies its own requested amounts; a snapshot is resolved to its
            // proposal through projectproposalid.
            if ("pmim_projectproposal".equals(name)) {
                projectProposal = BusinessDataServiceHelper.loadSingle(entry.getPkValue(), "pmim_projectproposal");
                item.set("inventry_anlinvesdeclamt", projectProposal.getBigDecimal("yearbugamt"));
                item.set("inventry_anfinaexbuddeamt", projectProposal.getBigDecimal("yearfiamt"));
            } else {
                //自动获取项目投资建议书最新版本号的引用数据
                projectProposal = BusinessDataServiceHelper.loadSingle(entry.getLong("projectproposalid"),"pmim_projectproposal");


                LocalDate pmsEntryYear = entry.getDate("year").toInstant().atZone(ZoneId.systemDefault())
                .toLocalDate();
                BigDecimal version = entry.getBigDecimal("version");
                // Versions 1 and 0 stay 'addnew'. Any other version looks for an earlier passed
                // entry and, if found, becomes 'adjust' with that entry's approved amounts as the
                // original amounts.
                if (version.compareTo(BigDecimal.ONE) != 0 && version.compareTo(BigDecimal.ZERO) != 0) {
                    DynamicObjectCollection pmsEntries = projectProposal.getDynamicObjectCollection("pmsgentry");
                    // The entries are sorted by version, highest first. The loop stops at the first
                    // passed entry of the same year with a lower version. For example, with 1.000
                    // and 1.001 both passed and a current version of 1.002, the 1.001 entry is
                    // used.
                    pmsEntries.sort((d1, d2) -> {
                        // The sort reorders the loaded proposal's collection in memory only;
                        // nothing here saves the proposal.
                        BigDecimal balance = d2.getBigDecimal("version").subtract(d1.getBigDecimal("version"));
                        return balance.compareTo(BigDecimal.ZERO) > 0 ? 1 : -1;
                    });
                    // The first matching entry ends the loop; with no match the item keeps
                    // 'addnew' and any original amounts set earlier.
                    for (DynamicObject pms : pmsEntries) {
                        //检索出审批通过且同一年的上一版本进行对比
                        LocalDate year = pms.getDate("pmsgentry_year").toInstant().atZone(ZoneId.systemDefault())
                                .toLocalDate();
                        String budgetApplyResult = pms.getString("budgetapplyresult");
                        BigDecimal edition = pms.getBigDecimal("version");

                        // The dates are compared as whole local dates in the system default zone,
                        // so both year fields must hold the same day; a strictly lower version is
                        // required, so the current version itself is never chosen.
                        if (pmsEntryYear.equals(year) && "PASS".equals(budgetApplyResult)
                                && edition.compareTo(version) < 0) {
                            item.set("inventry_declaretype", "adjust");
                            // 年度投资计划申报单的调整项需要显示选中投资建议书的【年度预算下达金额】与【年度财政资金预算支出计划金额】
                            item.set("inventry_oriannualincest", pms.getBigDecimal("yearbugappamt"));
                            item.set("inventry_orifinancialex", pms.getBigDecimal("yearfiappamt"));
                            break;
                        }
                    }

                }
                // Declared amounts come from the snapshot's requested annual and finance amounts,
                // overriding the approved amounts set in the snapshot block above.
                item.set("inventry_anlinvesdeclamt", entry.getBigDecimal("yearbugamt"));
                item.set("inventry_anfinaexbuddeamt", entry.getBigDecimal("yearfiamt"));

            }

            // projectno is switched to the proposal F7 entity with the proposal's key.
            // industrykind is read from the proposal's projectstatus, the same pair
            // synProjectProposal writes the other way.
            DynamicObject projectProposalF7 = BusinessDataServiceHelper.loadSingle(projectProposal.getPkValue(),"pmim_proposalbill_f7");
            item.set("projectno", projectProposalF7);
            item.set("inventry_proposalname", projectProposalF7.getString("billname"));
            item.set("investdirection", projectProposal.getString("investdirection"));
            item.set("investkind", projectProposal.getString("investkind"));
            item.set("industrykind", projectProposal.getDynamicObject("projectstatus"));

            String projectArea = projectProposal.getString("projectarea");
            if("province".equals(projectArea)){
                item.set("overseapro", "0");
            }else if("outsideprovince".equals(projectArea)){
                item.set("overseapro", "2");
            }else{
                item.set("overseapro", "1");
            }

            Date planBeginDate = projectProposal.getDate("planbegindate");
            Date planEndDate = projectProposal.getDate("planenddate");
            String startEndTime = "";
            // Start-end text: begin only gives the begin month, end only the end month, both give
            // 'begin-end', and neither leaves it empty.
            if(planBeginDate != null){
                startEndTime = sdf.format(planBeginDate);
            }
            if( planEndDate != null){
                startEndTime = sdf.format(planEndDate);
            }
            if(planBeginDate != null && planEndDate != null){
                startEndTime = String.join("-", sdf.format(planBeginDate), sdf.format(planEndDate));
            }
            item.set("startendtime", startEndTime);//开竣工时间
            item.set("projcetbugamt", projectProposal.getBigDecimal("projcetbugamt"));
        }

        // Non-project sources copy arrears and last-year amounts, project kind and currency from
        // the source. The source org comes from sourceorg on snapshots and from org on proposals.
        if(!"project".equals(dataSource)){
            if(!"pmim_projectproposal".equals(name)) {
                item.set("inventry_arrearsamt",entry.getBigDecimal("arrearsamt"));//年底拖欠工程款金额（元）
                item.set("inventry_lastyearbugamt",entry.getBigDecimal("lastyearbugamt"));//上年下达预算金额（元）
                item.set("inventry_lastyearfiamt",entry.getBigDecimal("lastyearfiamt"));//上年资金实际到位额（元）
                item.set("inventry_sourceorg", entry.getDynamicObject("sourceorg"));
                item.set("inventry_projectkind", entry.getDynamicObject("projectkind"));
                item.set("inventry_currency", entry.getDynamicObject("currency"));
            }else{
                item.set("inventry_arrearsamt",entry.getBigDecimal("arrearsamt"));//年底拖欠工程款金额（元）
                item.set("inventry_lastyearbugamt",entry.getBigDecimal("lastyearbugamt"));//上年下达预算金额（元）
                item.set("inventry_lastyearfiamt",entry.getBigDecimal("lastyearfiamt"));//上年资金实际到位额（元）
                item.set("inventry_sourceorg", entry.getDynamicObject("org"));
                item.set("inventry_projectkind", entry.getDynamicObject("projectkind"));
                item.set("inventry_currency", entry.getDynamicObject("currency"));

            }
        }

        // 带出来的值
        item.set("projcetbugappamt",item.getBigDecimal("projcetbugamt"));
        // Approved amounts default to the declared ones: project total, annual amount and finance
        // amount each start equal to what was declared.
        item.set("inventry_approveamt",item.getBigDecimal("inventry_anlinvesdeclamt"));
        item.set("inventry_finanapproveamt",item.getBigDecimal("inventry_anfinaexbuddeamt"));
        //页面计算
        item.set("inventry_investbudincrea", item.getBigDecimal("inventry_approveamt").subtract(item.getBigDecimal("inventry_oriannualincest")));
        // Increases are approved minus original amounts, for example 1,200 approved against an
        // original 1,000 gives 200; the 'adjust' case above is what fills the original amounts
        // from an earlier passed version.
        item.set("inventry_finaexbudincreas", item.getBigDecimal("inventry_finanapproveamt").subtract(item.getBigDecimal("inventry_orifinancialex")));

        // Every new item starts as not accepted.
        item.set("inventry_accepted", false);
        return item;
    }

    /* 获取年度战略规划投资额 */
    public BigDecimal getAnnualStrategicPlanAmt(int year, DynamicObject org) {
        // Returns zero when no audited, effective strategic plan exists for the year. A plan owned
        // by the org wins and gives its total investment.
        BigDecimal planAmt = BigDecimal.ZERO;
        //投资组织
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(org.getPkValue().toString()));
        //计量年份
        QFilter qFilter = new QFilter("YEAR(year)", "=", year);
        qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        //有效状态
        qFilter.and("effectivestatus", "=", "1");
        // Only totalinvestamount is loaded for the org-owned plan; the filters are combined by
        // AND.
        DynamicObject tacticInvestPlan =
            BusinessDataServiceHelper.loadSingle("pmim_tacticinvestplan", "totalinvestamount",
                new QFilter[] {qFilter, orgFilter});
        if (tacticInvestPlan != null) {
            planAmt = tacticInvestPlan.getBigDecimal("totalinvestamount");
        } else {
            // Otherwise a plan whose tree rows include the org is loaded in full, and the first
            // row for that org supplies the current-year amount; rows without an org are ignored.
            orgFilter =
                new QFilter("treeentryentity.orgfield", "=", Long.parseLong(org.getPkValue().toString()));
            tacticInvestPlan = BusinessDataServiceHelper.loadSingle("pmim_tacticinvestplan",
                new QFilter[] {qFilter, orgFilter});
            if (tacticInvestPlan != null) {
                DynamicObjectCollection treeEntryEntity =
                    tacticInvestPlan.getDynamicObjectCollection("treeentryentity");
                if (treeEntryEntity.size() > 0) {
                    Optional<DynamicObject> first = treeEntryEntity.stream()
                        .filter(o -> o.getDynamicObject("orgfield")!=null)
                        .filter(o -> Long.parseLong(
                            o.getDynamicObject("orgfield").getPkValue().toString()) == Long
                            .parseLong(org.getPkValue().toString()))
                        .findFirst();
                    if (first.isPresent()) {
                        planAmt = first.get().getBigDecimal("currentyearamount");
                    }
                }
            }
        }
        return planAmt;
    }

    public BigDecimal getAnnualApprovalBudVol(int year, DynamicObject org) {
        // An audited, effective adjustment for the org and year gives the post-adjustment amount,
        // and nothing is added to it.
        BigDecimal approvalAmt = BigDecimal.ZERO;
        //投资申报组织
        QFilter qFilter = new QFilter("org", "=", Long.parseLong(org.getPkValue().toString()));
        // 计量年份
        qFilter.and("YEAR(year)", "=", year);
        qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter effectQFilter = new QFilter("effectivestatus", "=", "1");
        DynamicObject investPlanAdjustment =
            BusinessDataServiceHelper.loadSingle("pmim_investplanadjustment", "investbudamtafadjust",
                new QFilter[] {qFilter, effectQFilter});
        if (investPlanAdjustment != null) {
            approvalAmt = investPlanAdjustment.getBigDecimal("investbudamtafadjust");
        } else {
            // Without one, the audited declaration's budget is added to every audited special
            // declaration's budget; for example 500 plus specials of 100 and 50 gives 650, and
            // with none of them the result stays zero.
            QFilter declareTypeQFilter =
                new QFilter("docuimenttype", "=", DocuimentTypeEnum.DECLARE.getValue());
            DynamicObject investPlan =
                BusinessDataServiceHelper.loadSingle("pmim_aunualinvestplan", "investbudamt",
                    new QFilter[] {qFilter, declareTypeQFilter});
            if (investPlan != null) {
                approvalAmt = investPlan.getBigDecimal("investbudamt");
            }
            declareTypeQFilter =
                new QFilter("docuimenttype", "=", DocuimentTypeEnum.SPEDECLARE.getValue());
            DynamicObject[] speInvestPlans =
                BusinessDataServiceHelper.load("pmim_specialdeclarainvest", "investbudamt",
                    new QFilter[] {qFilter, declareTypeQFilter});
            if (speInvestPlans.length > 0) {
                for (DynamicObject speInvestPlan : speInvestPlans) {
                    approvalAmt = approvalAmt.add(speInvestPlan.getBigDecimal("investbudamt"));
                }
            }
        }
        return approvalAmt;
    }

    public boolean judgeHasInvestDeclare(int year, DynamicObject org) {
        QFilter qFilter = new QFilter("org", "=", Long.parseLong(org.getPkValue().toString()));
        qFilter.and("YEAR(year)", "=", year);
        QFilter billStatus = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // The status filter is an OR of audited and 'D', combined by AND with org and year, so a
        // plan in either status counts.
        billStatus.or("billstatus", "=", "D");
        DynamicObject[] investDeclares =
            BusinessDataServiceHelper.load("pmim_aunualinvestplan", "id",
                new QFilter[] {qFilter, billStatus});
        return investDeclares.length > 0;
    }

    public Map<String, List<DynamicObject>> getInvestListByOrgYear(int year, DynamicObject org) {
        // Result keys: 'adjust' or 'annual', never both, plus 'special'. An effective audited
        // adjustment wins over the declaration; special declarations are always queried.
        Map<String, List<DynamicObject>> investListMap = new HashMap<>(16);
        List<DynamicObject> investList = new ArrayList<>(16);
        QFilter qFilter = new QFilter("org", "=", Long.parseLong(org.getPkValue().toString()));
        qFilter.and("YEAR(year)", "=", year);
        QFilter billStatusQFilter =
            new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter effectQFilter = new QFilter("effectivestatus", "=", "1");
        // The adjustment is found by org, year, audited status and effective flag, then loaded in
        // full for its entries.
        DynamicObject investPlanAdjust =
            BusinessDataServiceHelper.loadSingle("pmim_investplanadjustment", "id",
                new QFilter[] {qFilter, billStatusQFilter, effectQFilter});
        if (investPlanAdjust != null) {
            investPlanAdjust = BusinessDataServiceHelper.loadSingle(investPlanAdjust.getPkValue(),
                "pmim_investplanadjustment");
            DynamicObjectCollection investEntry =
                investPlanAdjust.getDynamicObjectCollection("investentry");
            if (investEntry.size() > 0) {
                List<DynamicObject> passInvest =
                    investEntry.stream().filter(o -> StringUtils.equals("pass", o.getString("approvalcon")))
                        .collect(Collectors.toList());
                investList.addAll(passInvest);
                // 'adjust' is put whenever the adjustment has entries, even if none passed, so the
                // key can map to an empty list.
                investListMap.put("adjust", investList);
            }
        } else {
            qFilter = new QFilter("org", "=", Long.parseLong(org.getPkValue().toString()));
            qFilter.and("YEAR(year)", "=", year);
            qFilter.and("docuimenttype", "=", DocuimentTypeEnum.DECLARE.getValue());
            // adjuststatus '0' excludes declarations that updateProposalAndDeclare marked '1' when
            // an adjustment was audited.
            qFilter.and("adjuststatus", "=", "0");
            billStatusQFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            billStatusQFilter.or("billstatus", "=", "D");
            // The declaration must be an ordinary one of the org and year, unadjusted, and audited
            // or in status 'D'.
            DynamicObject investDeclare =
                BusinessDataServiceHelper.loadSingle("pmim_aunualinvestplan", "id",
                    new QFilter[] {qFilter, billStatusQFilter});
            if (investDeclare != null) {
                investDeclare = BusinessDataServiceHelper.loadSingle(investDeclare.getPkValue(),
                    "pmim_aunualinvestplan");
                DynamicObjectCollection investEntry =
                    investDeclare.getDynamicObjectCollection("inventry");
                if (investEntry.size() > 0) {
                    List<DynamicObject> passInvest = investEntry.stream()
                        .filter(o -> StringUtils.equals("pass", o.getString("inventry_approvalcon")))
                        .collect(Collectors.toList());
                    investList.addAll(passInvest);
                    List<DynamicObject> reportInvests = investEntry.stream()
                        .filter(o -> StringUtils.equals("report", o.getString("inventry_approvalcon")))
                        .collect(Collectors.toList());
                    // Entries still at 'report' here are replaced by the passed entries for the
                    // same projects found in plans of the same year.
                    List<DynamicObject> reportInvestByPass =
                        getReportInvestByPass(reportInvests, year);
                    if (reportInvestByPass.size() > 0) {
                        investList.addAll(reportInvestByPass);
                    }
                    // 'annual' is put whenever the declaration has entries, passed or not.
                    investListMap.put("annual", investList);
                }
            }
        }

        // Special declarations are queried whichever branch ran above, under the same org, year,
        // unadjusted and status conditions.
        qFilter = new QFilter("org", "=", Long.parseLong(org.getPkValue().toString()));
        qFilter.and("YEAR(year)", "=", year);
        qFilter.and("docuimenttype", "=", DocuimentTypeEnum.SPEDECLARE.getValue());
        qFilter.and("adjuststatus", "=", "0");
        billStatusQFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        billStatusQFilter.or("billstatus", "=", "D");
        DynamicObject[] investDeclares =
            BusinessDataServiceHelper.load("pmim_specialdeclarainvest", "id",
                new QFilter[] {qFilter, billStatusQFilter});
        if (investDeclares.length > 0) {
            // A fresh list keeps special entries apart from the list already stored under 'annual'
            // or 'adjust'; 'special' is put only when it has entries.
            investList = new ArrayList<>(16);
            for (DynamicObject investDeclare : investDeclares) {
                investDeclare = BusinessDataServiceHelper.loadSingle(investDeclare.getPkValue(),
                    "pmim_specialdeclarainvest");
                DynamicObjectCollection investEntry =
                    investDeclare.getDynamicObjectCollection("inventry");
                if (investEntry.size() > 0) {
                    List<DynamicObject> passInvest = investEntry.stream()
                        .filter(o -> StringUtils.equals("pass", o.getString("inventry_approvalcon")))
                        .collect(Collectors.toList());
                    investList.addAll(passInvest);
                    List<DynamicObject> reportInvests = investEntry.stream()
                        .filter(o -> StringUtils.equals("report", o.getString("inventry_approvalcon")))
                        .collect(Collectors.toList());
                    List<DynamicObject> reportInvestByPass =
                        getReportInvestByPass(reportInvests, year);
                    if (reportInvestByPass.size() > 0) {
                        investList.addAll(reportInvestByPass);
                    }
                }
            }
            if (investList.size() > 0) {
                investListMap.put("special", investList);
            }
        }
        return investListMap;
    }

    private List<DynamicObject> getReportInvestByPass(List<DynamicObject> reportInvests, int year) {
        List<DynamicObject> investList = new ArrayList<>(16);
        if (reportInvests.size() > 0) {
            QFilter billStatusQFilter =
                new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            billStatusQFilter.or("billstatus", "=", "D");
            // For each reported entry, plans of the year in status audited or 'D', of any org,
            // that have a passed entry and an entry for the project are loaded, and their entries
            // that are both passed and for that project are collected.
            QFilter qFilter = new QFilter("YEAR(year)", "=", year);
            qFilter.and("inventry.inventry_approvalcon", "=", "pass");
            // The query conditions on entry fields can be met by different entries of one plan, so
            // both are checked again per entry. Two reported entries for the same project add that
            // project's passed entries twice.
            for (DynamicObject reportInvest : reportInvests) {
                DynamicObject project = reportInvest.getDynamicObject("projectno");
                QFilter projectFilter = new QFilter("inventry.projectno", "=",
                    Long.parseLong(project.getPkValue().toString()));
                DynamicObject[] declareBills = BusinessDataServiceHelper.load("pmim_aunualinvestplan",
                        "id", new QFilter[] {qFilter, projectFilter, billStatusQFilter});
                if (declareBills.length > 0) {
                    for (DynamicObject declareBill : declareBills) {
                        declareBill = BusinessDataServiceHelper.loadSingle(declareBill.getPkValue(),
                            "pmim_aunualinvestplan");
                        DynamicObjectCollection investEntry =
                            declareBill.getDynamicObjectCollection("inventry");
                        if (investEntry.size() > 0) {
                            List<DynamicObject> passInvest =
                                investEntry.stream()
                                    .filter(o -> StringUtils.equals("pass",
                                        o.getString("inventry_approvalcon")))
                                    .filter(o -> Long.parseLong(
                                        o.getDynamicObject("projectno").getPkValue().toString()) == Long
                                            .parseLong(
                                                project.getPkValue().toString()))
                                    .collect(Collectors.toList());
                            investList.addAll(passInvest);
                        }
                    }
                }
            }
        }
        return investList;
    }

    /**
     * Appends one entry per source item. Ids are generated in one batch for the target type and
     * consumed in order, and seq is the collection size after addNew, so numbering continues after
     * existing rows.
     */
    public void packageInvestList(DynamicObjectCollection entries, List<DynamicObject> investList,
        String formBillId, int declareYear) {
        DynamicObjectType dt = entries.getDynamicObjectType();
        if (investList != null && investList.size() > 0) {
            // One ORM instance supplies batch ids for the entries and for each entry's fund rows.
            ORM orm = ORM.create();
            long[] entryIds = orm.genLongIds(dt, investList.size());
            int entryIndex = 0;
            for (DynamicObject invest : investList) {
                DynamicObject entry = entries.addNew();
                entry.set("id", entryIds[entryIndex++]);
                entry.set("seq", entries.size());
                entry.set("investlistid", invest.getPkValue().toString());
                entry.set("approvalcon", "pass");
                // Items whose 'addnew' proposal is not approved get 'unapproval' and zero used
                // budget; all others get the amount used across all years (year 0) and in the
                // declaration year.
                entry.set("approvalstatus", getApprovalStatus(invest, formBillId));
                BigDecimal useBudgetAmt = BigDecimal.ZERO;
                BigDecimal yearUseBudgetAmt = BigDecimal.ZERO;
                if (!StringUtils.equals("unapproval", entry.getString("approvalstatus"))) {
                    DynamicObject project = invest.getDynamicObject("projectno");
                    // Projects are measured directly; proposals are reloaded as
                    // pmim_projectproposal and add up the use of every project created from their
                    // approval records.
                    if (invest.getString("projecttype").equals("bd_project")) {
                        useBudgetAmt = countBudgetUseAmt(Long.parseLong(project.getPkValue().toString()), 0);
                        yearUseBudgetAmt = countBudgetUseAmt(Long.parseLong(project.getPkValue().toString()), declareYear);
                    } else {
                        project = BusinessDataServiceHelper.loadSingle(project.getPkValue(),
                            "pmim_projectproposal");
                        useBudgetAmt = countBudgetUseAmtByApproval(project, 0);
                        yearUseBudgetAmt = countBudgetUseAmtByApproval(project, declareYear);
                    }
                }
                entry.set("usebudgetamt",useBudgetAmt);
                entry.set("yearusebudgetamt",yearUseBudgetAmt);

                // From an adjustment, the source's post-adjustment amounts become both the
                // original and the adjusted amounts of the new entry, so a new adjustment starts
                // from the last adjusted values; fund rows are copied as they are.
                if ("pmim_investplanadjustment".equals(formBillId)) {
                    entry.set("sourceorg", invest.getDynamicObject("sourceorg"));
                    entry.set("projectkind", invest.getDynamicObject("projectkind"));
                    entry.set("projecttype", invest.getString("projecttype"));
                    entry.set("projectno", invest.getDynamicObject("projectno"));
                    entry.set("projectname", invest.getString("projectname"));
                    entry.set("projectstatus", invest.getDynamicObject("projectstatus"));
                    entry.set("declaretype", invest.getString("declaretype"));
                    entry.set("isinplan", invest.getBoolean("isinplan"));
                    DynamicObject currency = invest.getDynamicObject("imvestcurrency");
                    // Without a currency the CNY currency record is looked up by number and then
                    // loaded in full; it stays null if none exists.
                    if (currency == null) {
                        QFilter numberFilter = new QFilter("number", "=", "CNY");
                        currency = BusinessDataServiceHelper.loadSingle("bd_currency", "",
                            new QFilter[] {numberFilter});
                        if (currency != null) {
                            currency = BusinessDataServiceHelper.loadSingle(currency.getPkValue(),
                                "bd_currency");
                        }
                    }
                    entry.set("imvestcurrency", currency);
                    entry.set("projcetbugappamt", invest.getBigDecimal("probudappamtafadjust"));
                    entry.set("probudappamtafadjust", entry.getBigDecimal("projcetbugappamt"));
                    entry.set("proownedfunds", invest.getBigDecimal("proownedfunds"));
                    entry.set("proexternalfunds", invest.getBigDecimal("proexternalfunds"));
                    entry.set("yearapproveamt", invest.getBigDecimal("yearappamtafadjust"));
                    entry.set("yearappamtafadjust", entry.getBigDecimal("yearapproveamt"));
                    entry.set("proyearexternalfunds", invest.getBigDecimal("proyearexternalfunds"));
                    entry.set("proyearownedfunds", invest.getBigDecimal("proyearownedfunds"));
                    entry.set("startendtime", invest.getString("startendtime"));
                    entry.set("industrykind", invest.getDynamicObject("industrykind"));
                    entry.set("overseapro", invest.getString("overseapro"));
                    entry.set("investdirection", invest.getString("investdirection"));
                    entry.set("investkind", invest.getString("investkind"));
                    entry.set("investcomment", invest.getString("investcomment"));

                    DynamicObjectCollection fundsSource =
                        entry.getDynamicObjectCollection("budgetfundssource");
                    DynamicObjectType sourceDt = fundsSource.getDynamicObjectType();
                    DynamicObjectCollection budgetFundsSources =
                        invest.getDynamicObjectCollection("budgetfundssource");
                    if (budgetFundsSources.size() > 0) {
                        long[] sourceIds = orm.genLongIds(sourceDt, budgetFundsSources.size());
                        int sourceIndex = 0;
                        for (DynamicObject budgetFundsSource : budgetFundsSources) {
                            DynamicObject source = fundsSource.addNew();
                            source.set("id", sourceIds[sourceIndex++]);
                            source.set("fundsourcetype",
                                budgetFundsSource.getDynamicObject("fundsourcetype"));
                            source.set("formofinvest", budgetFundsSource.getString("formofinvest"));
                            source.set("entryamt", budgetFundsSource.getBigDecimal("entryamt"));
                            source.set("scale", budgetFundsSource.getBigDecimal("scale"));
                            source.set("investcurrency",
                                budgetFundsSource.getDynamicObject("investcurrency"));
                            source.set("currententryamt",
                                budgetFundsSource.getBigDecimal("currententryamt"));
                            source.set("comment", budgetFundsSource.getString("comment"));
                        }
                    }
                } else {
                    // From a declaration entry, the approved amounts fill both the original and
                    // post-adjustment fields, and isinplan is true only when the target form is
                    // the annual plan.
                    entry.set("sourceorg", invest.getDynamicObject("inventry_sourceorg"));
                    entry.set("projectkind", invest.getDynamicObject("inventry_projectkind"));
                    entry.set("projecttype", invest.getString("projecttype"));
                    entry.set("projectno", invest.getDynamicObject("projectno"));
                    entry.set("projectname", invest.getString("inventry_proposalname"));
                    entry.set("projectstatus", invest.getDynamicObject("projectstatus"));
                    entry.set("declaretype", invest.getString("inventry_declaretype"));
                    entry.set("isinplan",StringUtils.equals("pmim_aunualinvestplan",formBillId));
                    DynamicObject currency = invest.getDynamicObject("inventry_currency");
                    if (currency == null) {
                        QFilter numberFilter = new QFilter("number", "=", "CNY");
                        currency = BusinessDataServiceHelper.loadSingle("bd_currency", "",
                            new QFilter[] {numberFilter});
                        if (currency != null) {
                            currency = BusinessDataServiceHelper.loadSingle(currency.getPkValue(),
                                "bd_currency");
                        }
                    }
                    entry.set("imvestcurrency", currency);
                    entry.set("projcetbugappamt", invest.getBigDecimal("projcetbugappamt"));
                    entry.set("probudappamtafadjust", invest.getBigDecimal("projcetbugappamt"));
                    entry.set("yearapproveamt", invest.getBigDecimal("inventry_approveamt"));
                    entry.set("yearappamtafadjust", invest.getBigDecimal("inventry_approveamt"));
                    entry.set("startendtime", invest.getString("startendtime"));
                    entry.set("industrykind", invest.getDynamicObject("industrykind"));
                    entry.set("overseapro", invest.getString("overseapro"));
                    entry.set("investdirection", invest.getString("investdirection"));
                    entry.set("investkind", invest.getString("investkind"));

                    // 资金来源
                    BigDecimal proOwnedFunds = BigDecimal.ZERO;
                    BigDecimal proExternalFunds = BigDecimal.ZERO;
                    BigDecimal proYearOwnedFunds = BigDecimal.ZERO;
                    BigDecimal proYearExternalFunds = BigDecimal.ZERO;
                    DynamicObjectCollection fundsSource =
                        entry.getDynamicObjectCollection("budgetfundssource");
                    DynamicObjectType sourceDt = fundsSource.getDynamicObjectType();
                    DynamicObjectCollection budgetFundsSources =
                        invest.getDynamicObjectCollection("funsourceentry");
                    // Fund rows are copied and split by capital type: own funds add to the own
                    // totals and every other type to the external totals, so own 300 (100 this
                    // year) and external 200 (50 this year) give those four sums. Rows without a
                    // source type are copied but counted in neither.
                    if (budgetFundsSources.size() > 0) {
                        long[] budgetIds = orm.genLongIds(sourceDt, budgetFundsSources.size());
                        int budgetIndex = 0;
                        for (DynamicObject budgetFundsSource : budgetFundsSources) {
                            DynamicObject source = fundsSource.addNew();
                            source.set("id", budgetIds[budgetIndex++]);
                            source.set("comment", budgetFundsSource.getString("comment"));
                            source.set("scale", budgetFundsSource.getBigDecimal("scale"));
                            source.set("formofinvest", budgetFundsSource.getString("formofinvest"));
                            source.set("investcurrency",
                                budgetFundsSource.getDynamicObject("investcurrency"));

                            BigDecimal entryAmt = budgetFundsSource.getBigDecimal("entryamt");
                            BigDecimal currentEntryAmt =  budgetFundsSource.getBigDecimal("currententryamt");
                            DynamicObject fundSourceType = budgetFundsSource.getDynamicObject("fundsourcetype");
                            if(fundSourceType != null){
                                String capitalType = fundSourceType.getString("capitaltype");
                                if(CapitalTypeEnum.OWN_FUNDS.getValue().equals(capitalType)){
                                    proOwnedFunds = proOwnedFunds.add(entryAmt);
                                    proYearOwnedFunds = proYearOwnedFunds.add(currentEntryAmt);
                                }else{
                                    proExternalFunds = proExternalFunds.add(entryAmt);
                                    proYearExternalFunds = proYearExternalFunds.add(currentEntryAmt);
                                }
                            }
                            source.set("fundsourcetype",fundSourceType);
                            source.set("currententryamt", currentEntryAmt);
                            source.set("entryamt", entryAmt );
                        }
                    }
                    // Totals stay zero when the item has no fund rows.
                    entry.set("proownedfunds",proOwnedFunds);
                    entry.set("proexternalfunds",proExternalFunds);
                    entry.set("proyearexternalfunds",proYearExternalFunds);
                    entry.set("proyearownedfunds",proYearOwnedFunds);
                }
            }
        }
    }

    /* 根据投资建议书关联的立项项目计算已使用的预算金额 */
    private BigDecimal countBudgetUseAmtByApproval(DynamicObject proposal, int year) {
        // Sums countBudgetUseAmt over the projects created from the proposal's approval records;
        // zero when the proposal is null, has no approvals, or none has a project yet.
        BigDecimal budgetUseAmt = BigDecimal.ZERO;
        if(proposal != null) {
            DynamicObjectCollection approvalPro = proposal.getDynamicObjectCollection("project");
            if(approvalPro.size() > 0){
                Set<Long> approvalIds = approvalPro.stream().filter(o -> o.getDynamicObject("fbasedataid")!=null)
                        .map(o -> Long.parseLong(o.getDynamicObject("fbasedataid").getPkValue().toString()))
                        .collect(Collectors.toSet());
                if(approvalIds.size() > 0){
                    QFilter qFilter = new QFilter("id", "in", approvalIds);
                    // Approvals without a project (pro 0) are excluded.
                    qFilter.and("pro", "!=", 0L);
                    DynamicObject[] approvals = BusinessDataServiceHelper.load("pmas_pro_approval", "pro", new QFilter[]{qFilter});
                    if(approvals.length > 0){
                        // A list, not a set: two approvals that point at one project add that
                        // project's use twice.
                        List<Long> projectIds = Arrays.stream(approvals)
                                .map(o -> Long.parseLong(o.getDynamicObject("pro").getPkValue().toString()))
                                .collect(Collectors.toList());
                        for (Long projectId : projectIds) {
                            budgetUseAmt = budgetUseAmt.add(countBudgetUseAmt(projectId, year));
                        }
                    }
                }
            }
        }
        return budgetUseAmt;
    }

    /* 获取项目已使用的预算金额，year为0时不限年份 */
    private BigDecimal countBudgetUseAmt(Long projectId, int year) {
        // Used budget is outbound contract amounts plus audited cost splits. With year 0 every
        // year counts; otherwise contracts are filtered by sign year and splits by audit year.
        BigDecimal budgetUseAmt = BigDecimal.ZERO;
        Set<Long> contractIds = new HashSet<>(16);
        //获取该项目下指定年份签订的合同金额
        QFilter qFilter = new QFilter("contract.project", "=", projectId);
        qFilter.and("contract.paydirection", "=", PayDirectionEnum.OUT.getValue());
        //year为0时不限年份
        if(year != 0){
            qFilter.and("YEAR(signdate)", "=", year);
        }
        // Contract ids come from signing records and are collected in a set, so a contract signed
        // more than once counts once; their original tax-inclusive amounts are then summed.
        DynamicObject[] contractSign = BusinessDataServiceHelper.load("pmct_contsign", "contract", new QFilter[] {qFilter});
        if(contractSign.length > 0){
            contractIds = Arrays.stream(contractSign).map(o -> Long.parseLong(
                    o.getDynamicObject("contract").getPkValue().toString()
            )).collect(Collectors.toSet());
        }
        if(contractIds.size() > 0){
            qFilter = new QFilter("id", "in", contractIds);
            DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_outcontract", "originaloftaxamount", new QFilter[] {qFilter});
            if(contracts.length > 0){
                budgetUseAmt = Arrays.stream(contracts).map(o -> o.getBigDecimal("originaloftaxamount"))
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
            }
        }

        //项目拆分可能一拆一，也可能一拆多，
        qFilter = new QFilter("project", "=", projectId);
        // Single-project splits add their whole total cost.
        qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());// 单据状态为已审核
        qFilter.and("enablemultipro", "=", "0");// 是否多项目拆分
        // 项目拆分的审核日期
        if(year != 0){
            qFilter.and("YEAR(auditdate)", "=", year);
        }
        DynamicObject[] proCostSplits = BusinessDataServiceHelper.load("pmco_procostsplit", "totalcostamt",
                new QFilter[] { qFilter });
        if(proCostSplits.length > 0){
            BigDecimal totalCostAmt = Arrays.stream(proCostSplits).map(o -> o.getBigDecimal("totalcostamt"))
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            budgetUseAmt = budgetUseAmt.add(totalCostAmt);
        }
        qFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // Multi-project splits add only the cost of rows for this project: rows of 50 for this
        // project and 70 for another add 50. With contracts of 1,000 and 500 and a single split of
        // 200, the total is then 1,750.
        qFilter.and("procostsplitentry.entryproject", "=",  projectId);
        qFilter.and("enablemultipro", "=", "1");// 是否多项目拆分
        if(year != 0){
            qFilter.and("YEAR(auditdate)", "=", year);
        }
        proCostSplits = BusinessDataServiceHelper.load("pmco_procostsplit", String.join(",", "entryproject", "costamt"),
                new QFilter[] { qFilter });
        if(proCostSplits.length > 0){
            for (DynamicObject proCostSplit : proCostSplits) {
                DynamicObjectCollection proCostSplitEntry = proCostSplit.getDynamicObjectCollection("procostsplitentry");
                if(proCostSplitEntry.size() > 0){
                    BigDecimal totalCostAmt = proCostSplitEntry.stream()
                            .filter(o -> Long.parseLong(o.getDynamicObject("entryproject").getPkValue().toString()) == projectId)
                            .map(o -> o.getBigDecimal("costamt"))
                            .reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);
                    budgetUseAmt = budgetUseAmt.add(totalCostAmt);
                }
            }
        }
        return budgetUseAmt;
    }

    private String getApprovalStatus(DynamicObject invest, String formBillId) {
        // Defaults to 'execution'. Only 'addnew' items that are not project-library ones look up
        // the proposal's business status, giving 'approval' or 'unapproval'.
        String approvalStatus = "execution";
        // Adjustment entries store the declare type without the inventry_ prefix.
        String declareType = "pmim_investplanadjustment".equals(formBillId) ? "declaretype" : "inventry_declaretype";
        String projectType = "pmim_investplanadjustment".equals(formBillId) ? "projecttype" : "projecttype";
        String projectNo = "pmim_investplanadjustment".equals(formBillId) ? "projectno" : "projectno";
        if (StringUtils.equals(invest.getString(declareType), "addnew")
                &&!invest.getString(projectType).equals("bd_project")) {
            DynamicObject project = invest.getDynamicObject(projectNo);
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(),
                    "pmim_projectproposal", "bizstatus");
            approvalStatus = StringUtils.equals(project.getString("bizstatus"), "approval")
                    ? "approval"
                    : "unapproval";
        }
        return approvalStatus;
    }

    /**
     * @Description 获取项目类别
     * @return Map
     */
    public Map<Long, DynamicObject> getProjectKindMap() {
        // Loads every project kind without a filter, keyed by primary key; the cast requires the
        // keys to be Long.
        DynamicObject[] projectKindCol =
            BusinessDataServiceHelper.load("bd_projectkind", String.join(",", "number", "name", "parent"),
                new QFilter[] {});
        Map<Long, DynamicObject> projectKindMap = new HashMap<>(projectKindCol.length);
        for (DynamicObject projectKind : projectKindCol) {
            projectKindMap.put((Long)projectKind.getPkValue(), projectKind);
        }
        return projectKindMap;
    }


    /**
     * 计算投资调整单的汇总分录
     */
    public void packageSumInvestListByAdjust(DynamicObject bill) {
        // Rebuilds the summary rows from scratch, one per source org, over entries whose result is
        // not 'unpass' and that have a source org.
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("investentry");
        DynamicObjectCollection sumInvestList = bill.getDynamicObjectCollection("suminvestlist");
        sumInvestList.clear();
        if (entries.size() > 0) {
            Map<Long, Map<String, Object>> sumMap = new HashMap<>(16);
            // 计量年份
            Date declareDate = bill.getDate("year");
            // The bill's year date becomes a calendar year in the system default zone, passed to
            // getAnnualStrategicPlanAmt.
            int declareYear = declareDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            for (DynamicObject entry : entries) {
                //审批结果不同意不统计
                String approvalCon = entry.getString("approvalcon");//审批结果
                if("unpass".equals(approvalCon)){
                    continue;
                }
                DynamicObject sourceOrg = entry.getDynamicObject("sourceorg");
                if (sourceOrg != null) {
                    // 本年份的年度战略规划投资额
                    BigDecimal annualStrategicPlanAmt = new AunualinvesPlanHelper()
                        .getAnnualStrategicPlanAmt(declareYear, sourceOrg);
                    long sourceId = Long.parseLong(sourceOrg.getPkValue().toString());
                    // Totals for an org live in a map of field names. The strategic plan amount is
                    // queried for each entry through a new helper instance, but putIfAbsent keeps
                    // only the first, while the currency of the last entry wins.
                    Map<String, Object> listMap = sumMap.get(sourceId);
                    if (listMap == null) {
                        listMap = new HashMap<>(16);
                    }
                    listMap.putIfAbsent("strategicinvestplanamt", annualStrategicPlanAmt);
                    listMap.put("sumcurrencu", entry.getDynamicObject("imvestcurrency"));
                    Object proQtyObj = listMap.get("proqty");
                    // proqty counts entries per org: 1 for the first and one more for each later
                    // entry.
                    int proQty = proQtyObj == null ? 1 : Integer.parseInt(proQtyObj.toString()) + 1;
                    listMap.put("proqty", proQty);

                    Object sumProBudAppAmtObj = listMap.get("sumprobudappamt");
                    // Each amount is added to its org's running total, for example entries of 100
                    // and 250 give 350 for that org.
                    BigDecimal sumProBudAppAmt = entry.getBigDecimal("projcetbugappamt");
                    if (sumProBudAppAmtObj != null) {
                        sumProBudAppAmt = sumProBudAppAmt.add((BigDecimal)sumProBudAppAmtObj);
                    }
                    listMap.put("sumprobudappamt", sumProBudAppAmt);

                    sumProBudAppAmt = entry.getBigDecimal("probudappamtafadjust");
                    sumProBudAppAmtObj = listMap.get("sumprobudappamtafadjust");
                    if (sumProBudAppAmtObj != null) {
                        sumProBudAppAmt = sumProBudAppAmt.add((BigDecimal)sumProBudAppAmtObj);
                    }
                    listMap.put("sumprobudappamtafadjust", sumProBudAppAmt);

                    sumProBudAppAmt = entry.getBigDecimal("proownedfunds");
                    sumProBudAppAmtObj = listMap.get("sumownfunds");
                    if (sumProBudAppAmtObj != null) {
                        sumProBudAppAmt = sumProBudAppAmt.add((BigDecimal)sumProBudAppAmtObj);
                    }
                    listMap.put("sumownfunds", sumProBudAppAmt);

                    sumProBudAppAmt = entry.getBigDecimal("proexternalfunds");
                    sumProBudAppAmtObj = listMap.get("sumexternalfunds");
                    if (sumProBudAppAmtObj != null) {
                        sumProBudAppAmt = sumProBudAppAmt.add((BigDecimal)sumProBudAppAmtObj);
                    }
                    listMap.put("sumexternalfunds", sumProBudAppAmt);

                    sumProBudAppAmt = entry.getBigDecimal("yearapproveamt");
                    sumProBudAppAmtObj = listMap.get("sumyearbudappamt");
                    if (sumProBudAppAmtObj != null) {
                        sumProBudAppAmt = sumProBudAppAmt.add((BigDecimal)sumProBudAppAmtObj);
                    }
                    listMap.put("sumyearbudappamt", sumProBudAppAmt);


                    sumProBudAppAmt = entry.getBigDecimal("yearappamtafadjust");
                    sumProBudAppAmtObj = listMap.get("sumyearbudappamtafadjust");
                    if (sumProBudAppAmtObj != null) {
                        sumProBudAppAmt = sumProBudAppAmt.add((BigDecimal)sumProBudAppAmtObj);
                    }
                    listMap.put("sumyearbudappamtafadjust", sumProBudAppAmt);

                    sumProBudAppAmt = entry.getBigDecimal("proyearownedfunds");
                    sumProBudAppAmtObj = listMap.get("sumyearownfunds");
                    if (sumProBudAppAmtObj != null) {
                        sumProBudAppAmt = sumProBudAppAmt.add((BigDecimal)sumProBudAppAmtObj);
                    }
                    listMap.put("sumyearownfunds", sumProBudAppAmt);

                    sumProBudAppAmt = entry.getBigDecimal("proyearexternalfunds");
                    sumProBudAppAmtObj = listMap.get("sumyearexternalfunds");
                    if (sumProBudAppAmtObj != null) {
                        sumProBudAppAmt = sumProBudAppAmt.add((BigDecimal)sumProBudAppAmtObj);
                    }
                    listMap.put("sumyearexternalfunds", sumProBudAppAmt);
                    sumMap.put(sourceId, listMap);
                }
            }
            // Summary rows follow HashMap iteration order, not entry order; each org is loaded as
            // bos_org for its row.
            if (sumMap.size() > 0) {
                Set<Map.Entry<Long, Map<String, Object>>> entrySet = sumMap.entrySet();
                for (Map.Entry<Long, Map<String, Object>> entry : entrySet) {
                    DynamicObject investList = sumInvestList.addNew();
                    Long sourceId = entry.getKey();
                    DynamicObject sourceOrg = BusinessDataServiceHelper.loadSingle(sourceId, "bos_org");
                    investList.set("orgbysource", sourceOrg);

                    Map<String, Object> listMap = entry.getValue();
                    BigDecimal strategicInvestPlanAmt = (BigDecimal)listMap.get("strategicinvestplanamt");// 年度战略规划投资额
                    investList.set("strategicinvestplanamt", strategicInvestPlanAmt); // 年度战略规划投资额(元)
                    DynamicObject currency = (DynamicObject)listMap.get("sumcurrencu");// 币别
                    investList.set("sumcurrencu", currency);// 币别
                    int proQty = (int)listMap.get("proqty");// 个数
                    investList.set("proqty", proQty);// 个数
                    BigDecimal sumProBudAppAmt = (BigDecimal)listMap.get("sumprobudappamt");// 项目总投资
                    investList.set("sumprobudappamt", sumProBudAppAmt);// 项目总投资(元)
                    sumProBudAppAmt = (BigDecimal)listMap.get("sumprobudappamtafadjust");// 项目总投资（调整金额）
                    investList.set("sumprobudappamtafadjust", sumProBudAppAmt);// 项目总投资（调整金额）(元)
                    sumProBudAppAmt = (BigDecimal)listMap.get("sumownfunds");// 自有资金
                    investList.set("sumownfunds", sumProBudAppAmt);// 自有资金(元)
                    sumProBudAppAmt = (BigDecimal)listMap.get("sumexternalfunds");// 外源资金
                    investList.set("sumexternalfunds", sumProBudAppAmt);// 外源资金(元)

                    sumProBudAppAmt = (BigDecimal)listMap.get("sumyearbudappamt");// 本年度预算建议金额
                    investList.set("sumyearbudappamt", sumProBudAppAmt);// 本年度预算建议金额
                    sumProBudAppAmt = (BigDecimal)listMap.get("sumyearbudappamtafadjust");// 本年度预算建议金额(调整金额)
                    investList.set("sumyearbudappamtafadjust", sumProBudAppAmt);// 本年度预算建议金额(调整金额)
                    sumProBudAppAmt = (BigDecimal)listMap.get("sumyearownfunds");// 本年度自有资金
                    investList.set("sumyearownfunds", sumProBudAppAmt);// "本年度自有资金"
                    sumProBudAppAmt = (BigDecimal)listMap.get("sumyearexternalfunds");// 本年度外源资金
                    investList.set("sumyearexternalfunds", sumProBudAppAmt);// "本年度外源资金"
                }
            }
        }
    }

    /**
     * 根据年度项目投资计划申报計算汇总信息
     */
    public void packageSumInvestListByDeclare(DynamicObject bill) {
        // Same grouping as packageSumInvestListByAdjust, using the inventry field names and
        // without post-adjustment totals.
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("inventry");
        DynamicObjectCollection sumInvestList = bill.getDynamicObjectCollection("suminvestlist");
        sumInvestList.clear();

        if (entries.size() > 0) {
            Map<Long, Map<String, Object>> sumMap = new HashMap<>(16);
            // 计量年份
            Date declareDate = bill.getDate("year");
            int declareYear = declareDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            for (DynamicObject entry : entries) {
                //审批结果不同意不统计
                String approvalCon = entry.getString("inventry_approvalcon");//审批结果
                if("unpass".equals(approvalCon)){
                    continue;
                }
                DynamicObject sourceOrg = entry.getDynamicObject("inventry_sourceorg");
                if (sourceOrg != null) {
                    // 本年份的年度战略规划投资额
                    BigDecimal annualStrategicPlanAmt = new AunualinvesPlanHelper()
                        .getAnnualStrategicPlanAmt(declareYear, sourceOrg);
                    long sourceId = Long.parseLong(sourceOrg.getPkValue().toString());
                    Map<String, Object> listMap = sumMap.get(sourceId);
                    if (listMap == null) {
                        listMap = new HashMap<>(16);
                    }
                    listMap.putIfAbsent("strategicinvestplanamt", annualStrategicPlanAmt);
                    listMap.put("sumcurrencu", entry.getDynamicObject("inventry_currency"));
                    Object proQtyObj = listMap.get("proqty");
                    int proQty = proQtyObj == null ? 1 : Integer.parseInt(proQtyObj.toString()) + 1;
                    listMap.put("proqty", proQty);

                    Object sumProBudAppAmtObj = listMap.get("sumprobudappamt");
                    BigDecimal sumProBudAppAmt = entry.getBigDecimal("projcetbugappamt");
                    if (sumProBudAppAmtObj != null) {
                        sumProBudAppAmt = sumProBudAppAmt.add((BigDecimal)sumProBudAppAmtObj);
                    }
                    listMap.put("sumprobudappamt", sumProBudAppAmt);

                    // Own and external totals are computed here from the entry's fund rows,
                    // instead of being read from stored entry fields as in the adjustment summary.
                    Map<String, BigDecimal> fundsMap = calculationOwnOrExAmt(entry);
                    sumProBudAppAmt = fundsMap.get("sumownfunds");
                    sumProBudAppAmtObj = listMap.get("sumownfunds");
                    if (sumProBudAppAmtObj != null) {
                        sumProBudAppAmt = sumProBudAppAmt.add((BigDecimal)sumProBudAppAmtObj);
                    }
                    listMap.put("sumownfunds", sumProBudAppAmt);

                    sumProBudAppAmt = fundsMap.get("sumexternalfunds");
                    sumProBudAppAmtObj = listMap.get("sumexternalfunds");
                    if (sumProBudAppAmtObj != null) {
                        sumProBudAppAmt = sumProBudAppAmt.add((BigDecimal)sumProBudAppAmtObj);
                    }
                    listMap.put("sumexternalfunds", sumProBudAppAmt);

                    sumProBudAppAmt = entry.getBigDecimal("inventry_approveamt");
                    sumProBudAppAmtObj = listMap.get("sumyearbudappamt");
                    if (sumProBudAppAmtObj != null) {
                        sumProBudAppAmt = sumProBudAppAmt.add((BigDecimal)sumProBudAppAmtObj);
                    }
                    listMap.put("sumyearbudappamt", sumProBudAppAmt);


                    sumProBudAppAmt = fundsMap.get("sumyearownfunds");
                    sumProBudAppAmtObj = listMap.get("sumyearownfunds");
                    if (sumProBudAppAmtObj != null) {
                        sumProBudAppAmt = sumProBudAppAmt.add((BigDecimal)sumProBudAppAmtObj);
                    }
                    listMap.put("sumyearownfunds", sumProBudAppAmt);

                    sumProBudAppAmt = fundsMap.get("sumyearexternalfunds");
                    sumProBudAppAmtObj = listMap.get("sumyearexternalfunds");
                    if (sumProBudAppAmtObj != null) {
                        sumProBudAppAmt = sumProBudAppAmt.add((BigDecimal)sumProBudAppAmtObj);
                    }
                    listMap.put("sumyearexternalfunds", sumProBudAppAmt);
                    sumMap.put(sourceId, listMap);
                }
            }
            if (sumMap.size() > 0) {
                Set<Map.Entry<Long, Map<String, Object>>> entrySet = sumMap.entrySet();
                for (Map.Entry<Long, Map<String, Object>> entry : entrySet) {
                    DynamicObject investList = sumInvestList.addNew();
                    Long sourceId = entry.getKey();
                    DynamicObject sourceOrg = BusinessDataServiceHelper.loadSingle(sourceId, "bos_org");
                    investList.set("orgbysource", sourceOrg);

                    Map<String, Object> listMap = entry.getValue();
                    BigDecimal strategicInvestPlanAmt = (BigDecimal)listMap.get("strategicinvestplanamt");// 年度战略规划投资额
                    investList.set("strategicinvestplanamt", strategicInvestPlanAmt); // 年度战略规划投资额(元)
                    DynamicObject currency = (DynamicObject)listMap.get("sumcurrencu");// 币别
                    investList.set("sumcurrencu", currency);// 币别
                    int proQty = (int)listMap.get("proqty");// 个数
                    investList.set("proqty", proQty);// 个数
                    BigDecimal sumProBudAppAmt = (BigDecimal)listMap.get("sumprobudappamt");// 项目总投资
                    investList.set("sumprobudappamt", sumProBudAppAmt);// 项目总投资(元)

                    sumProBudAppAmt = (BigDecimal)listMap.get("sumownfunds");// 自有资金
                    investList.set("sumownfunds", sumProBudAppAmt);// 自有资金(元)
                    sumProBudAppAmt = (BigDecimal)listMap.get("sumexternalfunds");// 外源资金
                    investList.set("sumexternalfunds", sumProBudAppAmt);// 外源资金(元)

                    sumProBudAppAmt = (BigDecimal)listMap.get("sumyearbudappamt");// 本年度预算建议金额
                    investList.set("sumyearbudappamt", sumProBudAppAmt);// 本年度预算建议金额
                    sumProBudAppAmt = (BigDecimal)listMap.get("sumyearownfunds");// 本年度自有资金
                    investList.set("sumyearownfunds", sumProBudAppAmt);// "本年度自有资金"
                    sumProBudAppAmt = (BigDecimal)listMap.get("sumyearexternalfunds");// 本年度外源资金
                    investList.set("sumyearexternalfunds", sumProBudAppAmt);// "本年度外源资金"
                }
            }
        }
    }

    /**
     * 根据年度投资预算的资金来源信息分别统计自有和外源
     *
     * @param entry：投资计划申报单-年度项目投资行
     * @return Map：{"sumownfunds", sumownfunds, "sumexternalfunds", sumexternalfunds,
     *         "sumyearownfunds", sumyearownfunds, "sumyearexternalfunds",
     *         sumyearexternalfunds}
     */
    private Map<String, BigDecimal> calculationOwnOrExAmt(DynamicObject entry) {
        // All four keys are always present and are zero when the entry has no fund rows; own 300
        // (100 this year) and external 200 (50 this year) return exactly those four sums.
        Map<String, BigDecimal> fundsMap = new HashMap<>(16);
        BigDecimal proOwnedFunds = BigDecimal.ZERO;
        BigDecimal proExternalFunds = BigDecimal.ZERO;
        BigDecimal proYearOwnedFunds = BigDecimal.ZERO;
        BigDecimal proYearExternalFunds = BigDecimal.ZERO;

        DynamicObjectCollection funSourceEntries =
            entry.getDynamicObjectCollection("funsourceentry");
        if (funSourceEntries.size() > 0) {
            for (DynamicObject fundsSource : funSourceEntries) {
                BigDecimal entryAmt = fundsSource.getBigDecimal("entryamt");
                BigDecimal currentEntryAmt = fundsSource.getBigDecimal("currententryamt");
                DynamicObject fundSourceType = fundsSource.getDynamicObject("fundsourcetype");
                // Same split as in packageInvestList: only OWN_FUNDS is own funds, everything else
                // is external, and rows with no source type count in neither total.
                if (fundSourceType == null) {
                    continue;
                }
                String capitalType = fundSourceType.getString("capitaltype");
                if(CapitalTypeEnum.OWN_FUNDS.getValue().equals(capitalType)){
                    proOwnedFunds = proOwnedFunds.add(entryAmt);
                    proYearOwnedFunds = proYearOwnedFunds.add(currentEntryAmt);
                }else{
                    proExternalFunds = proExternalFunds.add(entryAmt);
                    proYearExternalFunds = proYearExternalFunds.add(currentEntryAmt);
                }
            }
        }
        fundsMap.put("sumownfunds", proOwnedFunds);
        fundsMap.put("sumexternalfunds", proExternalFunds);
        fundsMap.put("sumyearownfunds", proYearOwnedFunds);
        fundsMap.put("sumyearexternalfunds", proYearExternalFunds);
        return fundsMap;
    }

    /**
     * 审核和反审核时更新投资建议书的审批金额及申报单的调整状态
     */
    public void updateProposalAndDeclare(DynamicObject bill, String operateKey) {
        // Proposal updates and plan updates are collected and saved in two separate batches after
        // the loop.
        DynamicObjectCollection investLists = bill.getDynamicObjectCollection("investentry");
        List<DynamicObject> proposalList = new ArrayList<>(10);
        List<DynamicObject> declareList = new ArrayList<>(10);
        for (DynamicObject investList : investLists) {
            String projectType = investList.getString("projecttype");
            // Only proposal entries whose proposal still exists are updated: audit writes the
            // post-adjustment amounts and approval time, unaudit puts back the pre-adjustment
            // amounts and clears the time, and any other key saves it unchanged.
            if (StringUtils.equals(projectType, "pmim_proposalbill_f7")) {
                DynamicObject proposal = investList.getDynamicObject("projectno");
                if (proposal != null
                    && QueryServiceHelper.exists("pmim_projectproposal", proposal.getPkValue())) {
                    proposal =
                        BusinessDataServiceHelper.loadSingle(proposal.getPkValue(), "pmim_projectproposal");
                    if (StringUtils.equals(operateKey, "audit")) {
                        proposal.set("proinvestbudappamt", investList.getBigDecimal("probudappamtafadjust"));
                        proposal.set("yearbugapprovalamt", investList.getBigDecimal("yearappamtafadjust"));
                        proposal.set("approvaltime", new Date());
                    } else if (StringUtils.equals(operateKey, "unaudit")) {
                        proposal.set("proinvestbudappamt", investList.getBigDecimal("projcetbugappamt"));
                        proposal.set("yearbugapprovalamt", investList.getBigDecimal("yearapproveamt"));
                        proposal.set("approvaltime", null);
                    }
                    proposalList.add(proposal);
                }
            }
            // The plan holding the entry referenced by investlistid gets adjuststatus '1' on audit
            // and '0' for any other key; getInvestListByOrgYear ignores plans marked '1'.
            String investListId = investList.getString("investlistid");
            if (StringUtils.isNotBlank(investListId)) {
                QFilter qFilter = new QFilter("inventry.id", "=", Long.parseLong(investListId));
                DynamicObject declare = BusinessDataServiceHelper.loadSingle("pmim_aunualinvestplan", "adjuststatus",
                        new QFilter[]{qFilter});
                if (declare != null) {
                    String adjustStatus = StringUtils.equals(operateKey, "audit") ? "1" : "0";
                    declare.set("adjuststatus", adjustStatus);
                    declareList.add(declare);
                }
            }
        }
        if (proposalList.size() > 0) {
            SaveServiceHelper.update(proposalList.toArray(new DynamicObject[0]));
        }
        if (declareList.size() > 0) {
            SaveServiceHelper.update(declareList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 修改其他的投资调整单有效状态为无效
     */
    public void updateEffectiveBill(DynamicObject bill) {
        // Marks another effective adjustment of the same org and year as ineffective with a stop
        // time, then makes this bill effective and saves it. loadSingle changes only one other
        // bill, so at most one stays effective when at most one was before.
        DynamicObject org = bill.getDynamicObject("org");
        Date declareDate = bill.getDate("year");
        int declareYear = declareDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
        QFilter qFilter = new QFilter("org", "=", Long.parseLong(org.getPkValue().toString()));
        qFilter.and("YEAR(year)", "=", declareYear);
        qFilter.and("effectivestatus", "=", "1");
        qFilter.and("id", "!=", Long.parseLong(bill.getPkValue().toString()));
        // The bill itself is excluded by id, so re-running on an effective bill does not switch it
        // off.
        DynamicObject planAdjust = BusinessDataServiceHelper.loadSingle("pmim_investplanadjustment", "id",
                new QFilter[]{qFilter});
        if (planAdjust != null) {
            // Reloaded in full by its id before the status and stop time are changed and updated.
            planAdjust = BusinessDataServiceHelper.loadSingle(planAdjust.get("id"), "pmim_investplanadjustment");
            planAdjust.set("effectivestatus", "0");
            planAdjust.set("stoptime", new Date());
            SaveServiceHelper.update(planAdjust);
        }
        // getAnnualApprovalBudVol and getInvestListByOrgYear read only adjustments whose
        // effectivestatus is '1'.
        bill.set("effectivestatus", "1");
        bill.set("effectivetime", new Date());
        SaveServiceHelper.update(bill);
    }

}
