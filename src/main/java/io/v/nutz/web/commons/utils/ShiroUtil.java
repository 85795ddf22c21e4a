/*
 * Reads the current Shiro subject to test its roles and to get the logged-in principal, or one
 * property of that principal read by reflection.
 */
package io.v.nutz.web.commons.utils;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.nutz.lang.Mirror;

public class ShiroUtil {

    public static boolean hasRole(String role) {
        return SecurityUtils.getSubject().hasRole(role);
    }

    // 有其中任一角色即为 true；每个参数也可以是逗号分隔的多个角色编码
    public static boolean hasAnyRoles(String... roles) {
        Subject subject = SecurityUtils.getSubject();
        for (String role : roles) {
            // Example: hasAnyRoles("A06, sysadmin") is split into A06 and sysadmin, each is
            // trimmed, and the method returns on the first role the subject holds.
            for (String code : role.split(",")) {
                if (subject.hasRole(code.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    // 当前登录的 Sys_user
    public static Object getPrincipal() {
        return SecurityUtils.getSubject().getPrincipal();
    }

    // 当前登录用户的属性：id、loginname、username、union 等
    public static Object getPrincipalProperty(String property) {
        Object principal = getPrincipal();
        // Returns null when no principal is stored; otherwise Mirror reads the named field or
        // getter from whatever object the principal is.
        return principal == null ? null : Mirror.me(principal).getValue(principal, property);
    }
}
