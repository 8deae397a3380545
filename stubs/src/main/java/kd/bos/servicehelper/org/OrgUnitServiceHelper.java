// Stand-in for the host platform's API: the org unit service over the saved bos_org records.
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Org structure service. The stand-in has one org view: the {@code parent} reference of {@code bos_org}.
 */
public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /**
     * The orgs below the given ones through {@code bos_org.parent}, transitively, preceded by the
     * given ones when {@code includeSelf}. No id appears twice. The view id is not used.
     */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = new HashMap<>(16);
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,parent", new QFilter[0])) {
            long parentId = org.getLong("parent_id");
            if (parentId != 0L) {
                children.computeIfAbsent(parentId, k -> new ArrayList<>()).add(((Number) org.getPkValue()).longValue());
            }
        }
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        Set<Long> expanded = new HashSet<>();
        Deque<Long> queue = new ArrayDeque<>(orgIds);
        while (!queue.isEmpty()) {
            Long orgId = queue.poll();
            if (!expanded.add(orgId)) {
                continue;
            }
            for (Long child : children.getOrDefault(orgId, Collections.emptyList())) {
                result.add(child);
                queue.add(child);
            }
        }
        return new ArrayList<>(result);
    }
}
