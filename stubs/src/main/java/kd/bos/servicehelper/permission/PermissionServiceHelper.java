// Stand-in for the host platform's API: a plain permission service.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Permission service. Every form has the same preset permission items, and every user may see
 * every saved org.
 */
public class PermissionServiceHelper {

    /** Preset permission item "view". */
    public static final String VIEW_PERM_ITEM_ID = "47150e89000000ac";
    /** Preset permission item "new" (a stand-in id). */
    public static final String NEW_PERM_ITEM_ID = "47150e89000000ad";

    private PermissionServiceHelper() {
    }

    /**
     * The preset permission items of a form: maps with key {@code permItemId}, "new" first, then "view".
     */
    public static List<Map<String, String>> getPermObjectsByNumber(String formNumber) {
        List<Map<String, String>> items = new ArrayList<>(2);
        items.add(Collections.singletonMap("permItemId", NEW_PERM_ITEM_ID));
        items.add(Collections.singletonMap("permItemId", VIEW_PERM_ITEM_ID));
        return items;
    }

    /**
     * The orgs in which the user holds the permission item: every saved {@code bos_org} id.
     */
    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id", new QFilter[0])) {
            orgIds.add(((Number) org.getPkValue()).longValue());
        }
        return orgIds;
    }
}
