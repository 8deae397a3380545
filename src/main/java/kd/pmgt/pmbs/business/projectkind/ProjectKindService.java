/*
 * Climbs from an org through its parent chain, collecting ids. It then loads the enabled project
 * kinds created by any of those orgs, narrowed further by the caller's filter when one is given.
 */
package kd.pmgt.pmbs.business.projectkind;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目分类服务
 */
public class ProjectKindService {

    /**
     * 获取组织可用的项目分类：已启用，且由该组织或其上级组织创建
     *
     * @param filter 附加过滤条件，可为 null
     * @param orgId  组织id
     */
    public DynamicObject[] getAuthorizedProjectKindList(QFilter filter, long orgId) {
        // Insertion order runs from the org upward, and the requested id is kept even if that org
        // cannot be loaded.
        Set<Long> orgIds = new LinkedHashSet<>();
        orgIds.add(orgId);
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        // An unknown org id leaves just that id in the set instead of failing.
        DynamicObject parent = org == null ? null : org.getDynamicObject("parent");
        // 沿上级组织向上查找，遇到已出现的组织即停止
        while (parent != null && orgIds.add(parent.getLong("id"))) {
            parent = parent.getDynamicObject("parent");
        }
        // A capacity of 3 holds the two fixed conditions plus the optional one.
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("createorg", "in", orgIds));
        if (filter != null) {
            filters.add(filter);
        }
        // All filters are combined, and only the listed fields are loaded.
        return BusinessDataServiceHelper.load("bd_projectkind", "id,number,name,parent,enable,createorg", filters.toArray(new QFilter[0]));
    }
}
