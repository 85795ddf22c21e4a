/*
 * Handles the applicant's side of creating and changing fw_wwj applications: doAdd fills in the
 * server-side fields and inserts a new row, and doEdit updates an existing row after the ownership
 * check shared with WwjSqxxController.
 */
package io.v.nutz.zgfw.controller.wwj;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.wwj.Fw_Wwj;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Chain;
import org.nutz.dao.FieldFilter;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;

@IocBean
@At("/platform/zgfw/wwjsq")
@Ok("json:full")
public class WwjSqController {

    @Inject
    private BaseService baseService;

    @Inject
    private FtpService ftpService;

    /***************
     *  funciton:  进入申请页面
     ************** */
    @At("")
    @Ok("re")
    @RequiresPermissions("zgfw.wwjsq")
    public String index() {
        return "beetl:/platform/zgfw/wwj/sq.html";
    }

    /***************
     *  funciton  新增申请
     ************** */
    @At
    @POST
    @RequiresPermissions("zgfw.wwjsq")
    public Object doAdd(Fw_Wwj wwj) {
        try {
            // Id, applicant, submission time and status 1 are set on the server, replacing any
            // values the form carried; status 1 is one of the statuses the branch-union review
            // list (lx 1) picks up.
            wwj.setId(R.UU32());
            wwj.setSqr((String) ShiroUtil.getPrincipalProperty("id"));
            wwj.setSqsj(DateUtil.getDate());
            wwj.setStatus(1);
            this.baseService.insert("fw_wwj", Chain.from(wwj));
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    /***************
     *  fuction  修改
     ************** */
    @At
    @POST
    @RequiresPermissions("zgfw.wwjsq")
    public Object doEdit(Fw_Wwj wwj) {
        try {
            // 只能改本人的申请，审核字段不改
            if (!WwjSqxxController.isOwn(this.baseService, wwj.getId())) {
                return Result.error();
            }
            // FieldFilter.locked keeps the SH_FIELDS columns out of the update while the lambda
            // runs, so an applicant cannot write review results even by sending them.
            FieldFilter.locked(Fw_Wwj.class, Fw_Wwj.SH_FIELDS).run(() -> this.baseService.updateIgnoreNull(wwj));
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }


}
