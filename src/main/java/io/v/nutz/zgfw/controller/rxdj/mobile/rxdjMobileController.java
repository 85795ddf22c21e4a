/*
 * Serves the mobile audit pages and the data behind them for Fw_rxdj registrations. It offers a
 * status lookup, a paged list filtered by review stage and role, a template chooser driven by
 * status and role, and a single-record fetch. dj_sqzt 1 marks the department-union review stage
 * and 2 the school-union stage, and the data endpoints need either of the two review permissions.
 */
package io.v.nutz.zgfw.controller.rxdj.mobile;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.rxdj.Fw_rxdj;

import java.util.List;

import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * @description: 子女摸底调查审核
 **/
@IocBean
@Ok("json:full")
@At("/platform/zgfw/mobile/rxdj/audit")
public class rxdjMobileController {
    @Inject
    private BaseService baseService;

    @At("/unit")
    @Ok("beetl:/mobile/rxdj/unitAudit.html")
    public void unitIndex(){

    }

    @At("/school")
    @Ok("beetl:/mobile/rxdj/schoolAudit.html")
    public void schoolIndex(){

    }

    @At("/auditList")
    @Ok("beetl:/mobile/rxdj/auditList.html")
    public void auditList(){

    }

    @At
    @ViReturn
    @RequiresPermissions(value = {"zgfw.rxdj.fghsh", "zgfw.rxdj.xghsh"}, logical = Logical.OR)
    public Object GetRxdjDjSqzt(String dj_id){
        Fw_rxdj rxdj = baseService.dao().fetch(Fw_rxdj.class, Cnd.where("dj_id","=",dj_id));
        // A missing record gives an error Result while a found one gives the bare status integer,
        // so callers must handle both shapes.
        return rxdj == null ? Result.error() : rxdj.getDj_sqzt();
    }

    @At
    @ViReturn
    @RequiresPermissions(value = {"zgfw.rxdj.fghsh", "zgfw.rxdj.xghsh"}, logical = Logical.OR)
    public Object pageData(boolean isAudit,Integer year,String unionId,String unitId,Integer lx,Integer pageNumber,Integer pageSize){
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("SELECT\n" +
                "\tdj.*,\n" +
                "\tur.username jzgname,\n" +
                "\tut.NAME dwname,\n" +
                "\tfgh.unionname AS jzgfghname\n" +
                "FROM\n" +
                "\tfw_rxdj dj\n" +
                "\tLEFT JOIN sys_user ur ON ur.id = dj.dj_jzgid\n" +
                "\tLEFT JOIN sys_unit ut ON ut.id = dj.dj_szdw\n" +
                "\tLEFT JOIN sys_union fgh ON fgh.id = dj.dj_tbrfgh\n" +
                "$condition\n");
        // lx must be non-null, since unboxing it throws. With lx 1 and isAudit false, the list
        // shows status 1 (awaiting the department union); with isAudit true it shows status above
        // 1, i.e. already passed that stage.
        if(lx==1){
            cnd.and("dj.dj_sqzt",isAudit?">":"=","1");
            // A non-sysadmin holding H04 or sp03 sees only registrations from their own union.
            if(!ShiroUtil.hasRole("sysadmin")
                    &&(ShiroUtil.hasRole("H04") || ShiroUtil.hasRole("sp03"))){
                cnd.and("fgh.id","=",Vi.getUnionId());
            }
        }else{
            cnd.and("dj.dj_sqzt",isAudit?">":"=","2");
        }
        // andEX skips a condition whose value is null or empty, so any omitted filter places no
        // restriction on the list.
        cnd.andEX("YEAR(dj.dj_tbrq)","=",year);
        cnd.andEX("fgh.id","=",unionId);
        cnd.andEX("ut.id","=",unitId);

        // Newest fill dates come first.
        cnd.desc("dj.dj_tbrq");
        sql.setCondition(cnd);
        return baseService.listPage(pageNumber,pageSize,sql);
    }

    @At("/auditHtml")
    @Ok("re")
    public String auditHtml(Integer dj_sqzt){
        // dj_sqzt must be non-null. For example, status 2 viewed by a user holding only H04 falls
        // through to the plain applyInfo view.
        if (dj_sqzt==1 && ShiroUtil.hasAnyRoles("H04,A06,sysadmin")){
            return "beetl:/mobile/rxdj/unitAudit.html";
        }else if (dj_sqzt==2 && ShiroUtil.hasAnyRoles("A06,wyh02,wyh03,sysadmin")){
            return "beetl:/mobile/rxdj/schoolAudit.html";
        }else {
            return "beetl:/mobile/rxdj/applyInfo.html";
        }
    }

    @At
    @ViReturn
    @RequiresPermissions(value = {"zgfw.rxdj.fghsh", "zgfw.rxdj.xghsh"}, logical = Logical.OR)
    public Object findOne(String dj_id){
        // Returns the first match, or null when no row has that dj_id.
        List<Fw_rxdj> rxdjs = baseService.dao().query(Fw_rxdj.class, Cnd.where("dj_id","=",dj_id));
        if (rxdjs.size()>0){
            return rxdjs.get(0);
        }
        return null;
    }
}
