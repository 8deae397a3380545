/*
 * Pairs a project kind name with its list of monthly amounts. The setter stores the caller's list
 * itself, so later changes to that list show through the bean.
 */
package kd.pmgt.pmim.business.bean.investscreen;

import java.util.List;

/**
 * 投资大屏-按项目分类统计的月度投资
 */
public class InvestByKindBean {

    private String proKindName;// 项目分类名称

    private List<InvestAmountBean> investInfoList;// 各月投资额

    public String getProKindName() {
        return this.proKindName;
    }

    public void setProKindName(String proKindName) {
        this.proKindName = proKindName;
    }

    public List<InvestAmountBean> getInvestInfoList() {
        return this.investInfoList;
    }

    public void setInvestInfoList(List<InvestAmountBean> investInfoList) {
        this.investInfoList = investInfoList;
    }
}
