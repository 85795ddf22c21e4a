/*
 * Serves the request list and per-record read and delete for difficulty-assistance requests.
 * Non-admin callers see only records where their id is sqr or bbzrusername. findOne and doDelete
 * check zgfwKnbfService.isOwn and return Result.error() when it fails.
 */
package io.v.nutz.zgfw.controller.difficult;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.modules.services.AuditService;
import io.v.nutz.sys.services.SysUnionService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.service.ZgfwKnbfJtcyService;
import io.v.nutz.zgfw.service.ZgfwKnbfService;

import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json")
@At("/platform/fw/difficulty/applylist")
public class DifficultyApplyList {
    @Inject
    private FtpService ftpService;
    @Inject
    private ZgfwKnbfService zgfwKnbfService;
    @Inject
    private ZgfwKnbfJtcyService zgfwKnbfJtcyService;
    @Inject
    private AuditService auditService;
    @Inject 
    private SysUserService sysUserService;
    @Inject
    private SysUnionService sysUnionService;

    @At("")
    @Ok("beetl:/platform/zgfw/difficulty/applylist.html")
    @RequiresPermissions("difficulty.applylist")
    public void index() {

    }


    /**
     * The sqr and bbzrusername conditions form one OR group that is ANDed into cnd. Filtering by
     * year, unitId and unionId and the paging are left to zgfwKnbfService.pageData.
     */
    @At
    @ViReturn
    @RequiresPermissions("difficulty.applylist")
    public Object pageData(Integer year, String unitId, String unionId, PageForm page){
        CndPlus cnd = CndPlus.create();
        if(!ShiroUtil.hasAnyRoles("sysadmin")){
            cnd.and(Cnd.exps("sq.sqr","=",ShiroUtil.getPrincipalProperty("id").toString()).or("sq.bbzrusername","=",ShiroUtil.getPrincipalProperty("id").toString()));
        }
        return zgfwKnbfService.pageData(cnd, page, year, unitId, unionId);
    }

    @At
    @ViReturn
    @RequiresPermissions(value = {"difficulty.apply", "difficulty.applylist"}, logical = Logical.OR)
    public Object findOne(String id){
        if (!zgfwKnbfService.isOwn(id)) {
            return Result.error();
        }
        return zgfwKnbfService.findOne(id);
    }


    @At
    @ViReturn
    @RequiresPermissions("difficulty.applylist")
    public Object doDelete(String id){
        if (!zgfwKnbfService.isOwn(id)) {
            return Result.error();
        }
        // Rows keyed by sqid equal to this id are cleared through zgfwKnbfJtcyService before the
        // request itself is deleted.
        zgfwKnbfJtcyService.clear(Cnd.where("sqid","=",id));
        zgfwKnbfService.delete(id);
        return Result.success();
    }

}
