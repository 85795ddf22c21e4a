/*
 * Checks a login name against a salted SHA-256 password and builds a full Sys_user principal at
 * login. Later authorization reads that principal without running further queries.
 */
package io.v.nutz.sys.shiro;

import io.v.nutz.sys.models.Sys_menu;
import io.v.nutz.sys.models.Sys_role;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.Sys_user;
import org.apache.shiro.authc.*;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;

import java.util.List;

/** 按 sys_user 登录；角色按 code 校验，页面权限取用户菜单的 permission */
@IocBean(name = "sysUserRealm")
public class SysUserRealm extends AuthorizingRealm {
    @Inject
    private Dao dao;

    public SysUserRealm() {
        // The matcher hashes the submitted password with the stored salt and compares hex digests,
        // which matches how MainLauncher.seed writes passwords.
        setCredentialsMatcher(new HashedCredentialsMatcher(Sha256Hash.ALGORITHM_NAME));
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // The cast assumes a UsernamePasswordToken, which is what LoginController creates.
        Sys_user user = dao.fetch(Sys_user.class, Cnd.where("loginname", "=", ((UsernamePasswordToken) token).getUsername()));
        if (user == null) {
            throw new UnknownAccountException();
        }
        // The unit comes through its @One link on unitid. When a unit is found, its unionid
        // selects the union; otherwise the union stays null.
        dao.fetchLinks(user, "unit");
        if (user.getUnit() != null) {
            user.setUnion(dao.fetch(Sys_union.class, user.getUnit().getUnionid()));
        }
        // Roles come from the user's sys_user_role rows. Menus are joined through every role, made
        // distinct and ordered by location.
        user.setRoles(query(Sys_role.class, "SELECT r.* FROM sys_role r WHERE r.id IN (SELECT roleId FROM sys_user_role WHERE userId = @id)", user));
        user.setMenus(query(Sys_menu.class, "SELECT DISTINCT m.* FROM sys_menu m JOIN sys_role_menu rm ON rm.menuId = m.id"
                + " JOIN sys_user_role ur ON ur.roleId = rm.roleId WHERE ur.userId = @id ORDER BY m.location", user));
        // The principal is the whole user object, and the stored hash and the salt bytes let the
        // matcher recompute the digest and compare.
        return new SimpleAuthenticationInfo(user, user.getPassword(), ByteSource.Util.bytes(user.getSalt()), getName());
    }

    private <T> List<T> query(Class<T> type, String select, Sys_user user) {
        // @id binds the user's id as a parameter, and setEntity lets each row map onto the given
        // class.
        Sql sql = Sqls.queryEntity(select).setParam("id", user.getId());
        sql.setEntity(dao.getEntity(type));
        dao.execute(sql);
        return sql.getList(type);
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        Sys_user user = (Sys_user) principals.getPrimaryPrincipal();
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        // Roles and permissions come from lists captured at login, so later database changes are
        // not seen until the user logs in again. Menus with a blank permission add nothing.
        user.getRoles().forEach(role -> info.addRole(role.getCode()));
        user.getMenus().stream().filter(menu -> Strings.isNotBlank(menu.getPermission()))
                .forEach(menu -> info.addStringPermission(menu.getPermission()));
        return info;
    }
}
