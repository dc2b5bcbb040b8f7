/*
 * Replacement for the treasury library (kd.tmc.fbp), written from its callers: the orgs a user is authorized for, through the platform's permission grants.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TmcOrgDataHelper {
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entity, String permItem) {
        return PermissionServiceHelper.getAllPermOrgs(userId, entity, permItem);
    }

    public static boolean hasPermission(String appId, Long userId, Long orgId, String entity, String permItem) {
        return PermissionServiceHelper.hasPermission(userId, orgId, entity, permItem);
    }

    /** The login org where the user holds the permission there, else the first org where it is held, else the login org. */
    public static DynamicObject getCurrentPermOrg(String appId, String entity, String permItem) {
        RequestContext context = RequestContext.get();
        List<Long> orgs = PermissionServiceHelper.getAllPermOrgs(context.getCurrUserId(), entity, permItem);
        long orgId = orgs.isEmpty() || orgs.contains(context.getOrgId()) ? context.getOrgId() : orgs.get(0);
        return DataStore.load("bos_org", orgId);
    }
}
