/*
 * Keeps the budget-base ledger (pmim_budgetbase), project proposal F7 records and proposal bill
 * sub-entries in step with investment budget plans, budget audit bills and investment declaration
 * bills when those bills are audited or unaudited. syncBudgetBaseData is the entry point. Plan and
 * audit bills go through syncBudgetBaseDataByInvestBudget, which builds one ledger row per entry
 * with constructBudgetBaseData and may then call synProjectProposalData. Declaration bills go
 * through syncBudgetBaseDataByDeclare, which builds rows with createBudgetBaseData on audit. On
 * unaudit it calls backOffBudgetBaseData, which deletes the bill's rows and rebuilds them from the
 * earlier bill that gainLastVersionObj finds. syncBudgetAuditBill creates a new audit bill from a
 * plan, and syncProjectProposalIsQuote sets the quoted flag on proposals.
 */
package kd.pmgt.pmim.business.helper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ksql.util.StringUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.DocuimentTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Has no fields, so instances carry no state between calls; each method works only on the bill
 * passed in and the data it loads or saves.
 */
public class InvestBudgetPlanHelper {

	/**
	 * 更新项目建议书是否被引用
	 * 
	 * @param dynamicObject
	 * @param isQuote
	 */
	public static void syncProjectProposalIsQuote(DynamicObject dynamicObject, boolean isQuote) {
		// Writes isQuote to the F7 record of every entry and to the matching pmsgentry sub-entry
		// of each proposal bill. The F7 records are saved first, then the proposal bills are
		// loaded and saved.
		DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("inventry");
		Set<Long> billIds = new HashSet<Long>();
		Set<Long> entryIds = new HashSet<Long>();
		DynamicObject[] f7Col = new DynamicObject[entrys.size()];
		int index = 0;
		for (DynamicObject entry : entrys) {
			DynamicObject projectProposalf7 = entry.getDynamicObject("inventry_projectproposal");
			String projectProposalId = projectProposalf7.getString("projectproposalid");
			// projectproposalid is stored as a string and parsed here, so a blank value makes
			// Long.parseLong throw before anything is saved.
			billIds.add(Long.parseLong(projectProposalId));
			// The F7 primary key doubles as the key of the proposal sub-entry it mirrors; the cast
			// requires a Long key.
			entryIds.add((Long) projectProposalf7.getPkValue());

			projectProposalf7.set("isquote", isQuote);
			// f7Col is sized to the entry count and filled once per entry, so no slot is left
			// null.
			f7Col[index] = projectProposalf7;
			index++;
		}

		// 更新项目建议书F7中的是否被引用
		SaveServiceHelper.update(f7Col);

		// Only pmsgentry and its isquote field are loaded, which is all that changes below.
		// billIds is a set, so a proposal referenced by several entries is loaded once.
		DynamicObject[] ppCol = BusinessDataServiceHelper.load("pmim_projectproposal", String.join(",", "pmsgentry", "pmsgentry_isquote"),
				new QFilter[] { new QFilter("id", QCP.in, billIds.toArray()) });
		for (DynamicObject projectProposal : ppCol) {
			DynamicObjectCollection pmsgEntrys = projectProposal.getDynamicObjectCollection("pmsgentry");
			
			// 只更新项目建议书中与f7对应的工程子分录的是否被引用
			for (DynamicObject pmsgentry : pmsgEntrys) {
				// Set.add returns false only when the id is already in the set, that is, when the
				// sub-entry has an F7 collected above. A non-matching id is added to the set
				// instead. Example: entryIds {11, 12} and sub-entries 11 and 13 give 11 updated,
				// while 13 is added to the set and left unchanged.
				if (!(entryIds.add((Long) pmsgentry.getPkValue()))) {
					pmsgentry.set("pmsgentry_isquote", isQuote);
				}
			}
		}
		// One batch update saves every loaded proposal bill, whether or not any of its sub-entries
		// changed.
		SaveServiceHelper.update(ppCol);
	}

	/**
	 * 生成投资计划审批单据
	 * 
	 * @param dynamicObject
	 */
	public void syncBudgetAuditBill(DynamicObject dynamicObject) {
		DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("pmim_budgetaudit");
		// The audit bill starts as a new object of the pmim_budgetaudit type and has no stored
		// record until the save below.
		DynamicObject budgetAudit = new DynamicObject(dynamicObjectType);
		// 组装预算控制新增单数据
		constructAuditBillData(dynamicObject, budgetAudit);
		// save inserts the bill, which constructAuditBillData has already filled with header
		// fields and copied entries.
		SaveServiceHelper.save(new DynamicObject[] { budgetAudit });
	}

	/**
	 * 项目建议书f7：申请结果、批复单位、年度预算申请金额、年度财务预算申请金额，同时更新项目建议书当前‘工程子分录’
	 * 
	 * @param dynamicObject
	 * @param operationKey
	 */
	public void synProjectProposalData(DynamicObject dynamicObject, String operationKey) {
		// For each entry, reloads its F7 record and proposal bill. On audit it writes the approval
		// result, approving org and the two annual amounts; on unaudit it resets them. Any other
		// operationKey leaves the loaded values as they are but still saves them.
		DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("inventry");
		DynamicObject[] f7Col = new DynamicObject[entrys.size()];
		int index = 0;
		for (DynamicObject entry : entrys) {
			DynamicObject projectProposalf7 = entry.getDynamicObject("inventry_projectproposal");
			// The entry holds only a reference, so the full F7 record is loaded by its key before
			// fields are set on it.
			projectProposalf7 = BusinessDataServiceHelper.loadSingle(Long.parseLong(projectProposalf7.getPkValue().toString()), "pmim_projectproposal_f7");
			String projectProposalId = projectProposalf7.getString("projectproposalid");

			if ("audit".equals(operationKey)) {
				// Audit marks the F7 as PASS, takes the bill's reportorg as approving org and
				// copies this entry's amounts. Example: inventry_yearbugamt 500 on the entry gives
				// yearbugappamt 500 on the F7.
				projectProposalf7.set("budgetapplyresult", "PASS");
				projectProposalf7.set("auditorg", dynamicObject.getDynamicObject("reportorg"));
				projectProposalf7.set("yearbugappamt", entry.getBigDecimal("inventry_yearbugamt"));
				projectProposalf7.set("yearfiappamt", entry.getBigDecimal("inventry_yearfiamt"));
			} else if ("unaudit".equals(operationKey)) {
				// Unaudit writes a single space, org id 0L and zero amounts rather than nulls.
				projectProposalf7.set("budgetapplyresult", " ");
				projectProposalf7.set("auditorg", 0L);
				projectProposalf7.set("yearbugappamt", BigDecimal.ZERO);
				projectProposalf7.set("yearfiappamt", BigDecimal.ZERO);
			}
			f7Col[index] = projectProposalf7;
			index++;
			
			// The proposal bill is loaded and saved once per entry. If two entries point at the
			// same proposal, it is loaded twice and the second load sees the first save.
			DynamicObject projectProposal = BusinessDataServiceHelper.loadSingle(Long.parseLong(projectProposalId), "pmim_projectproposal");
			DynamicObjectCollection pmsgEntrys = projectProposal.getDynamicObjectCollection("pmsgentry");
			for (DynamicObject pmsgentry : pmsgEntrys) {
				// The sub-entry is matched by having the same primary key as the F7 record, and
				// the break stops after the first match.
				if (!projectProposalf7.getPkValue().equals(pmsgentry.getPkValue())) {
					continue;
				}
				if ("audit".equals(operationKey)) {
					pmsgentry.set("budgetapplyresult", "PASS");
					pmsgentry.set("auditorg", dynamicObject.getDynamicObject("reportorg"));
					pmsgentry.set("yearbugappamt", entry.getBigDecimal("inventry_yearbugamt"));
					pmsgentry.set("yearfiappamt", entry.getBigDecimal("inventry_yearfiamt"));
				} else if ("unaudit".equals(operationKey)) {
					pmsgentry.set("budgetapplyresult", " ");
					pmsgentry.set("auditorg", 0L);
					pmsgentry.set("yearbugappamt", BigDecimal.ZERO);
					pmsgentry.set("yearfiappamt", BigDecimal.ZERO);
				}
				break;
			}
			// 更新项目建议书当前单据对应的‘工程子分录’
			SaveServiceHelper.update(projectProposal);
		}
		// 更新项目建议书F7中的的申请结果、批复单位、年度预算申请金额、年度财务预算申请金额
		SaveServiceHelper.update(f7Col);
	}

	/**
	 * 同步预算审批单和计划预算单审核到连接单据
	 * 
	 * @param dynamicObject
	 * @param formBillId
	 * @param operationKey
	 */
	public void syncBudgetBaseData(DynamicObject dynamicObject, String formBillId, String operationKey) {
		// formBillId must not be null because equals is called on it. An id outside these four
		// bill types does nothing.
		if (formBillId.equals("pmim_investbugetplan") || formBillId.equals("pmim_budgetaudit")) {
			syncBudgetBaseDataByInvestBudget(dynamicObject, formBillId, operationKey);
		} else if (formBillId.equals("pmim_aunualinvestplan") || formBillId.equals("pmim_specialdeclarainvest")) {
			// Both declaration types are handled alike, so the form id is not passed on.
			syncBudgetBaseDataByDeclare(dynamicObject, operationKey);
		}
	}

	/**
	 * 同步申报审批单和特殊投资申报审批单到预算下达台账
	 * 
	 * @param curObject
	 * @param operationKey
	 */
	private void syncBudgetBaseDataByDeclare(DynamicObject curObject, String operationKey) {
		// Only entries whose inventry_approvalcon is "pass" produce or revert ledger rows. equals
		// is called on the field value, so a null value there throws.
		DynamicObjectCollection investEntries = curObject.getDynamicObjectCollection("inventry");
		// 获取审批同意的数据
		List<DynamicObject> passInvests = investEntries.stream().filter(entry -> entry.getString("inventry_approvalcon").equals("pass"))
				.collect(Collectors.toList());
		DynamicObject[] budgetBaseCol = null;
		// Any other operation key leaves budgetBaseCol null, so nothing is written.
		if ("audit".equals(operationKey)) {
			budgetBaseCol = createBudgetBaseData(curObject, passInvests);
		} else if ("unaudit".equals(operationKey)) {
			// 反审核删除当前单据生成的投资预算详单，并回插上一版本数据
			budgetBaseCol = backOffBudgetBaseData(curObject, passInvests);
		}

		// A null array means operationKey was neither audit nor unaudit; an empty one that no
		// earlier version was found.
		if (budgetBaseCol != null && budgetBaseCol.length > 0) {
			for (DynamicObject budgetBase : budgetBaseCol) {
				// 跳过未生成详单的分录
				if (budgetBase == null) {
					// Null slots come from createBudgetBaseData, which leaves the end of its array
					// empty for entries it skips.
					continue;
				}
				// Each row is upserted. createBudgetBaseData may reuse a stored row of the same
				// year and project, which exists and is updated; a newly built row is inserted.
				if (QueryServiceHelper.exists("pmim_budgetbase", budgetBase.getPkValue())) {
					SaveServiceHelper.update(budgetBase);
				} else {
					SaveServiceHelper.save(new DynamicObject[] { budgetBase });
				}
			}
		}
	}

	/**
	 * 反审核时删除当前单据生成的投资预算详单，若存在上一版本则将上一版本数据回插至详单中
	 * 
	 * @param curObject   当前审批单
	 * @param passInvests 审批同意数据
	 */
	protected DynamicObject[] backOffBudgetBaseData(DynamicObject curObject, List<DynamicObject> passInvests) {
		List<DynamicObject> budgetBaseList = new ArrayList<DynamicObject>();
		// Holds the entity name joined with the key of every earlier bill already rebuilt in this
		// call.
		Set<String> rebuiltBills = new HashSet<String>();
		// The delete filter depends only on the bill and its year, so it runs again for every
		// entry. The rows rebuilt from each entry's earlier version are returned together; a
		// previous bill shared by several entries is rebuilt only once.
		for (DynamicObject entry : passInvests) {
			DynamicObject[] budgetBaseCol = null;
			DynamicObject projectProposal = entry.getDynamicObject("projectno");
			// Entries without a project reference neither delete nor rebuild anything.
			if (projectProposal == null) {
				continue;
			}
			// The bill date is converted in the system default time zone, so the year compared is
			// the one seen in the server's zone.
			LocalDate curYear = curObject.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			QFilter deleteQFilter = new QFilter("YEAR(year)", QCP.equals, curYear.getYear());
			// Ledger rows carry the bill key as a string, which is what createBudgetBaseData and
			// constructBudgetBaseData write to investbudgetplan.
			deleteQFilter.and("investbudgetplan", QCP.equals, curObject.getPkValue().toString());
			// 根据年度和当前单据删除投资预算详单
			DeleteServiceHelper.delete("pmim_budgetbase", new QFilter[] { deleteQFilter });

			// 单据版本，需要取前一版本进行回插数据
			DynamicObject lastObject = gainLastVersionObj(curObject, entry);
			// 回插数据
			if (lastObject != null && rebuiltBills.add(lastObject.getDataEntityType().getName() + lastObject.getPkValue())) {
				// Reaching here means rebuiltBills had not seen this bill yet. Example: entity
				// pmim_aunualinvestplan with key 9001 gives the set entry
				// pmim_aunualinvestplan9001. The rows are then rebuilt according to the earlier
				// bill's type.
				String billFormId = lastObject.getDataEntityType().getName();
				if ("pmim_aunualinvestplan".equals(billFormId) || "pmim_specialdeclarainvest".equals(billFormId)) {
					// An earlier declaration bill is rebuilt as it would be on audit: only its
					// approved entries, possibly reusing stored rows of the same year.
					DynamicObjectCollection investEntries = lastObject.getDynamicObjectCollection("inventry");
					List<DynamicObject> lastInvest = investEntries.stream().filter(item -> item.getString("inventry_approvalcon").equals("pass"))
							.collect(Collectors.toList());
					budgetBaseCol = createBudgetBaseData(lastObject, lastInvest);
				}

				if ("pmim_investbugetplan".equals(billFormId)) {
					DynamicObjectCollection lastInvest = lastObject.getDynamicObjectCollection("inventry");
					// An earlier plan gives one new row per entry. The array is sized to the entry
					// count, so it has no null slots.
					budgetBaseCol = new DynamicObject[lastInvest.size()];
					constructBudgetBaseData(lastObject, budgetBaseCol);
				}

				if ("pmim_budgetaudit".equals(billFormId)) {
					// An earlier audit bill is rebuilt from the plan it links to through
					// investbudgetplan, the key that constructAuditBillData stores. Without that
					// link, nothing is rebuilt.
					String investBudgetPlanId = lastObject.getString("investbudgetplan");
					if (!StringUtil.isEmpty(investBudgetPlanId)) {
						DynamicObject investBudgetPlan = BusinessDataServiceHelper.loadSingle(investBudgetPlanId, "pmim_investbugetplan");
						DynamicObjectCollection lastInvest = investBudgetPlan.getDynamicObjectCollection("inventry");
						budgetBaseCol = new DynamicObject[lastInvest.size()];
						constructBudgetBaseData(investBudgetPlan, budgetBaseCol);
					}
				}

			}
			// budgetBaseCol stays null when no earlier bill was found, when it was already
			// rebuilt, or when its type matches no branch. In those cases this entry adds nothing.
			if (budgetBaseCol != null) {
				budgetBaseList.addAll(Arrays.asList(budgetBaseCol));
			}
		}
		// The result may contain nulls passed through from createBudgetBaseData;
		// syncBudgetBaseDataByDeclare skips them.
		return budgetBaseList.toArray(new DynamicObject[0]);
	}

	/**
	 * 获取同一项目下上一个版本的数据
	 * 
	 * @param curObject
	 * @param entry
	 */
	protected DynamicObject gainLastVersionObj(DynamicObject curObject, DynamicObject entry) {

		// Looks for the bill that last held this project's approved data in the same year, trying
		// candidates in a fixed order. Full bill data is returned only for the first match; null
		// is returned when nothing matches.
		DynamicObject lastObject = null;
		// 当前申报ID：分录-申报ID
		String investListId = entry.getString("inventry_investlistid");
		DynamicObject projectProposal = entry.getDynamicObject("projectno");
		LocalDate curYear = curObject.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		QFilter qFilter = new QFilter("YEAR(year)", "=", curYear.getYear());
		// 审批结果为是的上一版本
		qFilter.and("budgetapplyresult", "=", "PASS");
		if (StringUtils.isNotBlank(investListId)) {
			// A blank list id adds no exclusion, so every PASS record of the year stays a
			// candidate.
			qFilter.and("id", "!=", Long.parseLong(investListId));
		}
		// 项目库数据
		if ("bd_project".equals(entry.getString("projecttype"))) {
			// Library projects match F7 records by project, and the newest by createtime counts as
			// the previous version.
			qFilter.and("project", QCP.equals, Long.parseLong(projectProposal.getPkValue().toString()));
			DynamicObject[] projectProposalF7 = BusinessDataServiceHelper.load("pmim_projectproposal_f7", "id", new QFilter[] { qFilter },
					"createtime desc");
			DynamicObject latestDeclare = null; // 上版本最新的项目建议书-投资计划
			QFilter declareQFilter = new QFilter("docuimenttype", QCP.equals, DocuimentTypeEnum.DECLARE.getValue());
			if (projectProposalF7.length > 0) {
				// The previous version is looked up first as a checked annual declaration with an
				// entry that declared it, then as a checked special declaration.
				DynamicObject lastVersion = projectProposalF7[0];
				qFilter = new QFilter("inventry.inventry_investlistid", QCP.equals, lastVersion.getPkValue().toString());
				qFilter.and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
				latestDeclare = BusinessDataServiceHelper.loadSingle("pmim_aunualinvestplan", "id", new QFilter[] { qFilter, declareQFilter });
				if (latestDeclare == null) { // 根据上一版本数据，没有正常申报计划到审批状态，则需拿上一版本的特殊审报-投资计划
					declareQFilter = new QFilter("docuimenttype", QCP.equals, DocuimentTypeEnum.SPEDECLARE.getValue());
					latestDeclare = BusinessDataServiceHelper.loadSingle("pmim_specialdeclarainvest", "id", new QFilter[] { qFilter, declareQFilter });
				}
			} else {
				// With no earlier F7, the search moves to checked special declarations of the same
				// year that list this project. The current bill is excluded, and the newest audit
				// date comes first.
				qFilter = new QFilter("YEAR(year)", "=", curYear.getYear());
				qFilter.and("inventry.projectno", QCP.equals, Long.parseLong(projectProposal.getPkValue().toString()));
				qFilter.and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
				qFilter.and("id", QCP.not_equals, Long.parseLong(curObject.getPkValue().toString()));
				declareQFilter = new QFilter("docuimenttype", QCP.equals, DocuimentTypeEnum.SPEDECLARE.getValue());
				DynamicObject[] investBills = BusinessDataServiceHelper.load("pmim_specialdeclarainvest", "id", new QFilter[] { qFilter, declareQFilter },
						"auditdate desc");
				if (investBills.length > 0) {
					latestDeclare = investBills[0];
				}
			}
			if (latestDeclare != null) {
				String billFormId = latestDeclare.getDataEntityType().getName(); // 获取实体标识，用来加载完整的单据数据
				// The queries loaded only id, so the full bill is reloaded under its own entity
				// name.
				lastObject = BusinessDataServiceHelper.loadSingle(latestDeclare.getPkValue(), billFormId);
			}
		} else { // 项目库外项目
			// Projects outside the library match F7 records by proposal id, and the highest
			// version counts as the previous one.
			qFilter.and("projectproposalid", QCP.equals, projectProposal.getPkValue().toString());
			DynamicObject[] projectProposalF7 = BusinessDataServiceHelper.load("pmim_projectproposal_f7", "id", new QFilter[] { qFilter },
					"version desc");
			// 存在上版本，则要拿上版本的年度申报-投资计划
			if (projectProposalF7.length > 0) {
				DynamicObject lastVersion = projectProposalF7[0];
				qFilter = new QFilter("inventry.inventry_investlistid", QCP.equals, lastVersion.getPkValue().toString());
				qFilter.and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
				QFilter declareQFilter = new QFilter("docuimenttype", QCP.equals, DocuimentTypeEnum.DECLARE.getValue());
				DynamicObject latestDeclare = BusinessDataServiceHelper.loadSingle("pmim_aunualinvestplan", "id", new QFilter[] { qFilter, declareQFilter });
				if (latestDeclare == null) { // 上一版本年度未申报投资计划据，则拿上一版本特殊投资申报计划
					declareQFilter = new QFilter("docuimenttype", QCP.equals, DocuimentTypeEnum.SPEDECLARE.getValue());
					latestDeclare = BusinessDataServiceHelper.loadSingle("pmim_specialdeclarainvest", "id", new QFilter[] { qFilter, declareQFilter });
				}				
				if (latestDeclare == null) { // 前面两种都申报失败，则查找上一版本的年度投资预算批复（非上报）
					// Third choice: a checked non-report plan of the same year whose entry
					// references the previous F7.
					qFilter = new QFilter("isreport", QCP.equals, false);
					qFilter.and("YEAR(year)", QCP.equals, curYear.getYear());
					qFilter.and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
					qFilter.and(new QFilter("inventry.inventry_projectproposal", QCP.equals, Long.parseLong(lastVersion.getPkValue().toString())));
					latestDeclare = BusinessDataServiceHelper.loadSingle("pmim_investbugetplan", "id", new QFilter[] { qFilter });
				}
				if (latestDeclare == null) { // 最后查找年度投资预算上报
					// Last choice: a checked report plan referencing the previous F7, reached
					// through the checked audit bill linked to it.
					qFilter = new QFilter("isreport", QCP.equals, true);
					qFilter.and("YEAR(year)", QCP.equals, curYear.getYear());
					qFilter.and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
					qFilter.and(new QFilter("inventry.inventry_projectproposal", QCP.equals, Long.parseLong(lastVersion.getPkValue().toString())));
					DynamicObject latestReportPlan = BusinessDataServiceHelper.loadSingle("pmim_investbugetplan", "id", new QFilter[] { qFilter });
					if (latestReportPlan != null) {
						qFilter = new QFilter("investbudgetplan", QCP.equals, latestReportPlan.getPkValue().toString());
						qFilter.and("YEAR(year)", QCP.equals, curYear.getYear());
						qFilter.and("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
						latestDeclare = BusinessDataServiceHelper.loadSingle("pmim_budgetaudit", "id", new QFilter[] { qFilter });
					}
				}
				if (latestDeclare != null) { // 找到上一版本单据则加载完整数据
					String billFormId = latestDeclare.getDataEntityType().getName();
					lastObject = BusinessDataServiceHelper.loadSingle(latestDeclare.getPkValue(), billFormId);
				}
			}
		}
		// Outside the library, when no earlier F7 exists, this stays null and
		// backOffBudgetBaseData only deletes.
		return lastObject;
	}

	/**
	 * 创建各单据审批回插的投资预算详单数据
	 *
	 * @param curObject
	 * @param passInvests
	 */
	protected DynamicObject[] createBudgetBaseData(DynamicObject curObject, List<DynamicObject> passInvests) {

		// The array is sized to the approved entries, but index advances only for filled rows, so
		// skipped entries leave nulls at the end. Example: with three entries and the second
		// lacking projectno, slots 0 and 1 are filled and slot 2 stays null.
		DynamicObject[] budgetBaseCol = new DynamicObject[passInvests.size()];
		int index = 0;
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmim_budgetbase");
		// 审批同意数据插入投资预算详单
		for (DynamicObject entry : passInvests) {
			DynamicObject projectProposal = entry.getDynamicObject("projectno");
			if (projectProposal == null) {
				continue;
			}
			LocalDate curYear = curObject.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			QFilter qFilter = new QFilter("YEAR(year)", QCP.equals, curYear.getYear());

			DynamicObject budgetBase = null;
			if ("bd_project".equals(entry.getString("projecttype"))) {
				// Library projects need a project application F7. Without one, budgetBase stays
				// null and the entry is skipped.
				QFilter proQFilter = new QFilter("pro", QCP.equals, Long.parseLong(projectProposal.getPkValue().toString()));
				DynamicObject proAppF7 = BusinessDataServiceHelper.loadSingle("pmas_proappf7", "billname,proproposal,org",
						new QFilter[] { proQFilter });
				if (proAppF7 != null) {
					// 根据项目品名和项目名称唯一性
					qFilter.and("projectname.fbasedataid_id", "in", proAppF7.getPkValue());
					budgetBase = BusinessDataServiceHelper.loadSingle("pmim_budgetbase", "id", new QFilter[] { qFilter });
					if (budgetBase == null) {
						budgetBase = new DynamicObject(dt);
					} else {
						// 重新加载完整的详单数据
						budgetBase = BusinessDataServiceHelper.loadSingle(budgetBase.getPkValue(), "pmim_budgetbase");
					}

					DynamicObjectCollection projectNames = budgetBase.getDynamicObjectCollection("projectname");
					// projectname is reset to hold only this application F7, even on a reused row.
					projectNames.clear();
					DynamicObject projectName = new DynamicObject(projectNames.getDynamicObjectType());
					projectName.set("fbasedataid_id", proAppF7.getPkValue());
					projectNames.add(projectName);

					budgetBase.set("reportorg", proAppF7.getDynamicObject("org"));
				}
			} else {
				// For proposals outside the library, an existing detail of the same proposal and
				// year is reused. Only a missing one is created.
				qFilter.and("proproposal", QCP.equals, Long.parseLong(projectProposal.getPkValue().toString()));
				// 先查询是否有项目建议书对应的详单
				budgetBase = BusinessDataServiceHelper.loadSingle("pmim_budgetbase",
						"number, name, status, creator, modifier, enable, createtime, modifytime, masterid, year, yearbugamt, yearfiamt, arrearsamt, lastyearbugamt, lastyearfiamt, proproposal, reportorg, replyorg, projectname, investbudgetplan,Projectkind",
						new QFilter[] { qFilter });
				// A stored row for this proposal and year is reused, and a new one is built only
				// when none is found.
				if (budgetBase == null) {
					budgetBase = new DynamicObject(dt);
				}
				// 根据项目建议书和年度找到申报的项目建议书单据
				qFilter = new QFilter("projectproposalid", QCP.equals, projectProposal.getPkValue().toString());
				// reportorg comes from the highest-version F7 of this year that came from a
				// proposal, was reported for budget and was not accepted. When there is none, the
				// proposal's own org is used.
				qFilter.and("YEAR(year)", QCP.equals, curYear.getYear());
				qFilter.and("datasource", QCP.equals, "projectProposal");
				qFilter.and("reportbudget", QCP.equals, Boolean.TRUE);
				qFilter.and("accepted", QCP.equals, Boolean.FALSE);// 项目建议书未被采纳
				// 取版本最大的数据作为最新的审批数据
				DynamicObject[] lastVersion = BusinessDataServiceHelper.load("pmim_projectproposal_f7", String.join(",", "id", "reportorg", "version"),
						new QFilter[] { qFilter }, "version desc");
				if (lastVersion.length > 0) {
					budgetBase.set("reportorg", lastVersion[0].getDynamicObject("reportorg"));
				} else {
					// 取项目建议书-所属组织
					projectProposal = BusinessDataServiceHelper.loadSingle(projectProposal.getPkValue(), "pmim_proposalbill_f7");
					// projectProposal now refers to the pmim_proposalbill_f7 record, and that
					// record is what proproposal receives below.
					budgetBase.set("reportorg", projectProposal.getDynamicObject("org"));
				}
				budgetBase.set("proproposal", projectProposal);
			}

			if (budgetBase != null) {
				// The row is linked by the bill key as a string, which is what the unaudit delete
				// filters on.
				budgetBase.set("investbudgetplan", curObject.getPkValue().toString());
				budgetBase.set("number", curObject.get("billno"));
				budgetBase.set("name", curObject.get("billname"));
				budgetBase.set("year", curObject.get("year"));
				budgetBase.set("replyorg", curObject.get("org"));
				// 批复金额取审核金额
				budgetBase.set("yearbugamt", entry.get("inventry_approveamt"));
				budgetBase.set("yearfiamt", entry.get("inventry_finanapproveamt"));
				budgetBase.set("arrearsamt", entry.get("inventry_arrearsamt"));
				budgetBase.set("lastyearbugamt", entry.get("inventry_lastyearbugamt"));
				budgetBase.set("lastyearfiamt", entry.get("inventry_lastyearfiamt"));
				budgetBase.set("enable", 1);
				budgetBase.set("projectkind", entry.getDynamicObject("inventry_projectkind"));
				budgetBaseCol[index] = budgetBase;
				index++;
			}
		}
		return budgetBaseCol;
	}

	/**
	 * 同步选入年度投资预算台帐
	 * 
	 * @param dynamicObject
	 * @param formBillId
	 * @param operationKey
	 */
	private void syncBudgetBaseDataByInvestBudget(DynamicObject dynamicObject, String formBillId, String operationKey) {
		DynamicObjectCollection inventrys = dynamicObject.getDynamicObjectCollection("inventry");

		// The rows built here are also built on unaudit, where they are not saved. The unaudit
		// delete removes every ledger row linked to this bill, in all years.
		DynamicObject[] budgetBaseCol = new DynamicObject[inventrys.size()];
		// 填充预算下达台帐数据
		constructBudgetBaseData(dynamicObject, budgetBaseCol);
		// 保存预算下达台帐
		if ("unaudit".equals(operationKey)) {
			// 反审核时删除当前单据生成的台帐
			DeleteServiceHelper.delete("pmim_budgetbase", new QFilter[] { new QFilter("investbudgetplan", QCP.equals, dynamicObject.getPkValue().toString()) });
		} else {
			// Every row is a new object, so this inserts rows for any key other than unaudit.
			SaveServiceHelper.save(budgetBaseCol);
		}

		// 非上报的投资预算或预算审批单，同步更新项目建议书f7及工程子分录
		if (!dynamicObject.getBoolean("isreport") && formBillId.equals("pmim_investbugetplan") || formBillId.equals("pmim_budgetaudit")) {
			// && binds tighter than ||, so this runs for non-report plans and for every audit
			// bill, whatever its isreport value.
			synProjectProposalData(dynamicObject, operationKey);
		}

	}

	/**
	 * Fills the caller's array with one new row per entry, in entry order. The array must be at
	 * least as long as the entry collection, or the index overruns it.
	 */
	protected void constructBudgetBaseData(DynamicObject dynamicObject, DynamicObject[] budgetBaseCol) {
		DynamicObjectCollection inventrys = dynamicObject.getDynamicObjectCollection("inventry");
		int index = 0;
		DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("pmim_budgetbase");
		for (DynamicObject inventry : inventrys) {
			DynamicObject budgetBase = new DynamicObject(dynamicObjectType);
			budgetBase.set("investbudgetplan", dynamicObject.getPkValue().toString());
			budgetBase.set("number", dynamicObject.get("billno"));
			budgetBase.set("name", dynamicObject.get("billname"));
			budgetBase.set("year", dynamicObject.get("year"));
			// Here reportorg takes the bill's org and replyorg its reportorg.
			budgetBase.set("reportorg", dynamicObject.get("org"));
			budgetBase.set("replyorg", dynamicObject.get("reportorg"));

			budgetBase.set("yearbugamt", inventry.get("inventry_yearbugamt"));
			budgetBase.set("yearfiamt", inventry.get("inventry_yearfiamt"));
			budgetBase.set("arrearsamt", inventry.get("inventry_arrearsamt"));
			budgetBase.set("lastyearbugamt", inventry.get("inventry_lastyearbugamt"));
			budgetBase.set("lastyearfiamt", inventry.get("inventry_lastyearfiamt"));
			budgetBase.set("enable", 1);
			// 补上项目建议书id
			DynamicObject projectProposalf7 = inventry.getDynamicObject("inventry_projectproposal");
			// Every entry must reference an F7 record, and proproposal takes that record's
			// projectproposalid.
			budgetBase.set("proproposal", projectProposalf7.get("projectproposalid"));
			budgetBaseCol[index] = budgetBase;
			index++;
		}
	}

	/**
	 * 构造预算控制新增单数据
	 * 
	 * @param investBudgetPlan
	 * @param budgetAudit
	 */
	protected void constructAuditBillData(DynamicObject investBudgetPlan, DynamicObject budgetAudit) {
		// The numbering rule is looked up for the audit entity using the org of the current
		// request context.
		CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("pmim_budgetaudit", budgetAudit, String.valueOf(RequestContext.get().getOrgId()));// 审批单编码规则

		budgetAudit.set("org", investBudgetPlan.get("reportorg"));
		budgetAudit.set("reportorg", investBudgetPlan.get("reportorg"));
		// Uses a rule number when a rule is configured; otherwise the plan's billno is copied.
		// getNumber receives the bill after org and reportorg are filled.
		if (null != codeRuleInfo) {
			budgetAudit.set("billno", CodeRuleServiceHelper.getNumber(codeRuleInfo, budgetAudit));
		} else {
			budgetAudit.set("billno", investBudgetPlan.get("billno"));
		}
		// yearbugappno references the plan object itself, not its number.
		budgetAudit.set("yearbugappno", investBudgetPlan);
		budgetAudit.set("yearbugappname", investBudgetPlan.get("billname"));
		// The name comes from the localized pattern with the plan name substituted for %s.
		budgetAudit.set("billname", String.format(ResManager.loadKDString("%s的审批单", "InvestBudgetPlanHelper_1", "pmgt-pmim-business"), investBudgetPlan.get("billname")));
		budgetAudit.set("year", investBudgetPlan.get("year"));
		budgetAudit.set("fillorg", investBudgetPlan.get("org"));
		budgetAudit.set("yearbugamt", investBudgetPlan.get("yearbugamt"));
		budgetAudit.set("yearfiamt", investBudgetPlan.get("yearfiamt"));
		budgetAudit.set("description", investBudgetPlan.get("description"));
		budgetAudit.set("creator", investBudgetPlan.get("creator"));
		budgetAudit.set("createtime", investBudgetPlan.get("createtime"));
		budgetAudit.set("billstatus", "A");
		budgetAudit.set("creator", investBudgetPlan.get("creator"));
		budgetAudit.set("createtime", investBudgetPlan.get("createtime"));
		// backOffBudgetBaseData reads this key to reach the plan from an earlier audit bill.
		budgetAudit.set("investbudgetplan", investBudgetPlan.getPkValue().toString());// 投资预算关联

		DynamicObjectCollection newInventrys = budgetAudit.getDynamicObjectCollection("inventry");
		DynamicObjectCollection invbugetEntry = investBudgetPlan.getDynamicObjectCollection("inventry");

		for (DynamicObject invbugetentry : invbugetEntry) {
			// One entry is appended per plan entry, in order. bugetnumber, projectstatus, bugetamt
			// and projectkind drop the inventry_ prefix of the source field, while the other
			// copied fields keep it.
			DynamicObject newInventry = newInventrys.addNew();// 新增一条分录
			newInventry.set("bugetnumber", invbugetentry.get("inventry_bugetnumber"));
			newInventry.set("inventry_projectproposal", invbugetentry.get("inventry_projectproposal"));
			newInventry.set("projectstatus", invbugetentry.get("inventry_projectstatus"));
			newInventry.set("bugetamt", invbugetentry.get("inventry_bugetamt"));// 概算金额
			newInventry.set("inventry_arrearsamt", invbugetentry.get("inventry_arrearsamt"));// 累计已安排金额
			newInventry.set("inventry_yearbugamt", invbugetentry.get("inventry_yearbugamt"));// 审核金额
			newInventry.set("inventry_yearfiamt", invbugetentry.get("inventry_yearfiamt"));// 审核金额（资金口径）
			newInventry.set("inventry_lastyearbugamt", invbugetentry.get("inventry_lastyearbugamt"));// 上年已安排投资
			newInventry.set("inventry_lastyearfiamt", invbugetentry.get("inventry_lastyearfiamt"));// 上年已安排投资（资金口径）
			newInventry.set("projectkind", invbugetentry.get("inventry_projectkind"));// 投资类别

		}

	}

}
