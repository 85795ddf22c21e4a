/*
 * Shiro decides the outcome of a login: a failure throws and the @Fail view redirects back with
 * error=1, while success redirects to home.
 */
package io.v.nutz.sys.controllers;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.*;

/** 登录、退出，以及带菜单和待办数的首页 */
@IocBean
public class LoginController {

    @At("/login")
    @Ok("beetl:/login.html")
    public void login() {
    }

    @At("/login/doLogin")
    @POST
    @Ok(">>:/platform/home")
    @Fail(">>:/login?error=1")
    public void doLogin(String loginname, String password) {
        // Any authentication exception raised here, such as an unknown account, leads to the @Fail
        // redirect.
        SecurityUtils.getSubject().login(new UsernamePasswordToken(loginname, password));
    }

    @At("/logout")
    @Ok(">>:/login")
    public void logout() {
        SecurityUtils.getSubject().logout();
    }

    @At("/platform/home")
    @Ok("beetl:/home.html")
    @RequiresAuthentication
    public Object home() {
        // The principal is the Sys_user built by SysUserRealm, with its roles and menus, and it is
        // what the template receives.
        return SecurityUtils.getSubject().getPrincipal();
    }
}
