/*
 * Maps the mobile list page and the detail page for child-survey applications to their Beetl
 * views; both handlers have empty bodies, so Nutz only renders the named template.
 */
package io.v.nutz.zgfw.controller.rxdj.mobile;

import io.v.nutz.base.service.BaseService;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * @description: 子女摸底调查申请、补充
 **/
@IocBean
@Ok("json:full")
@At("/platform/zgfw/mobile/rxdj/apply")
public class rxdjApplyMobileController {
    @Inject
    private BaseService baseService;

    @At("")
    @Ok("beetl:/mobile/rxdj/applyDjList.html")
    public void index() {

    }

    @At("/info")
    @Ok("beetl:/mobile/rxdj/applyInfo.html")
    public void info() {

    }
}
