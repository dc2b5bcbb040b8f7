/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): the permission grants, kept as
 * plain records (user, entity, permission item, org) that the host fills. Nothing granted means not
 * authorized.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

public class PermissionServiceHelper {
    private static final List<Object[]> GRANTS = new ArrayList<>();

    public static void grant(long userId, String entity, String permItem, long orgId) {
        GRANTS.add(new Object[]{userId, entity, permItem, orgId});
    }

    public static void clear() {
        GRANTS.clear();
    }

    /** The orgs in which the user holds the permission item on the entity, in grant order. */
    public static List<Long> getAllPermOrgs(long userId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (Object[] g : GRANTS) {
            if (g[0].equals(userId) && g[1].equals(entity) && g[2].equals(permItem) && !orgs.contains((Long) g[3])) {
                orgs.add((Long) g[3]);
            }
        }
        return orgs;
    }

    public static boolean hasPermission(long userId, long orgId, String entity, String permItem) {
        return getAllPermOrgs(userId, entity, permItem).contains(orgId);
    }
}
