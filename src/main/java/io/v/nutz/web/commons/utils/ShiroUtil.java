package io.v.nutz.web.commons.utils;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.nutz.lang.Mirror;

public class ShiroUtil {

    public static boolean hasRole(String role) {
        return SecurityUtils.getSubject().hasRole(role);
    }

    /**
     * @param roles role codes, each may also hold several codes joined by ","
     */
    public static boolean hasAnyRoles(String... roles) {
        Subject subject = SecurityUtils.getSubject();
        for (String role : roles) {
            for (String code : role.split(",")) {
                if (subject.hasRole(code.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the logged-in Sys_user
     */
    public static Object getPrincipal() {
        return SecurityUtils.getSubject().getPrincipal();
    }

    /**
     * @return a property of the logged-in Sys_user (id, loginname, username, union ...)
     */
    public static Object getPrincipalProperty(String property) {
        Object principal = getPrincipal();
        return principal == null ? null : Mirror.me(principal).getValue(principal, property);
    }
}
