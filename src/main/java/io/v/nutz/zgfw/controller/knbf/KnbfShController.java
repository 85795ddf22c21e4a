/*
 * Review side of fw_knbf applications. Two permission-guarded pages are served, and pageData lists
 * applications filtered by review stage lx and by an optional search column. The three update
 * actions write the posted object with updateIgnoreNull. dofghSh and doxghSh stamp the reviewer's
 * username and the current date before writing. doch and dofghSh first call inUnion, so users
 * holding H04 or sp02 can change only applications from their own union.
 */
package io.v.nutz.zgfw.controller.knbf;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.knbf.Fw_knbf;

import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 困难补助审核
 **/
@IocBean
@At("/platform/zgfw/knbf/sh")
@Ok("json:full")
public class KnbfShController{
    // 页面给出的检索列
    private static final String[] COLUMNS = {"sqr.username", "sqr.loginname", "fgh.unionname"};

    /**
     * Runs every query, page and update in this controller.
     */
    @Inject
    private BaseService baseService;

    @At
    @Ok("re")
    @RequiresPermissions("zgfw.knbf.fghsh")
    public String fghindex(){
        return "beetl:/platform/zgfw/knbf/fghsh.html";
    }

    @At
    @Ok("re")
    @RequiresPermissions("zgfw.knbf.xghsh")
    public String xghindex(){
        return "beetl:/platform/zgfw/knbf/xghsh.html";
    }

    @At
    @RequiresPermissions(value = {"zgfw.knbf.fghsh", "zgfw.knbf.xghsh"}, logical = Logical.OR)
    public Object pageData(Integer lx,Integer pageNumber, Integer pageSize, String searchName, String searchKeyword){
        try {
            // sqr is the applicant in sq_sqr, and dsqr is the person in sq_dsqr. fgh is the union
            // of dsqr's unit. $condition is filled by the Cnd set below.
            Sql sql = Sqls.create("SELECT\n" +
                    "\txx.*,\n" +
                    "\tsqr.username AS sqrname,\n" +
                    "\tsqr.loginname AS sqrgh,\n" +
                    "\tdsqr.username AS dsqrname \n" +
                    "FROM\n" +
                    "\tfw_knbf xx\n" +
                    "\tLEFT JOIN sys_user sqr ON sqr.id = xx.sq_sqr\n" +
                    "\tLEFT JOIN sys_user dsqr ON dsqr.id = xx.sq_dsqr \t" +
                    "LEFT JOIN sys_unit dw ON dw.id = dsqr.unitid\n" +
                    "\tLEFT JOIN sys_union fgh ON fgh.id = dw.unionid $condition");
            Cnd cnd = Cnd.NEW();
            // A null lx throws on unboxing, which is caught and returned as Result.error().
            if (lx == 1){
                cnd.and("xx.sq_sqzt","in","1,2,3");
                // sysadmin sees every union. H04 or sp02 holders are limited to their principal's
                // union. Other users with the permission see all states 1–3 unfiltered.
                if (!ShiroUtil.hasRole("sysadmin")) {
                    if (ShiroUtil.hasRole("H04") || ShiroUtil.hasRole("sp02")) {
                        String unionid = ((Sys_union) ShiroUtil.getPrincipalProperty("union")).getId();
                        cnd.and("fgh.id","=",unionid);
                    }
                }
            } else if (lx == 2) {
                // Any lx other than 1 or 2 adds no state filter at all.
                cnd.and("xx.sq_sqzt","in","2");
            }
            // searchName is used as a column name, so only plain identifiers are accepted
            if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword)
                    && Lang.contains(COLUMNS, searchName)) {
                // The keyword is wrapped for a substring match; for example "王" becomes "%王%".
                cnd.and(searchName, "like", "%" + searchKeyword + "%");
            }
            // Lower states come first, and within a state the newest submission comes first.
            cnd.asc("xx.sq_sqzt").desc("xx.sq_sqsj");
            sql.setCondition(cnd);
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            // Failures are not logged; the caller only gets a generic error.
            return Result.error();
        }
    }

    @At
    @RequiresPermissions("zgfw.knbf.fghsh")
    public Object doch(Fw_knbf knbf){
        try {
            // Rejects applications outside the reviewer's union before any write. updateIgnoreNull
            // writes only the non-null fields of the posted object.
            if (!inUnion(knbf.getSq_id())) {
                return Result.error();
            }
            baseService.updateIgnoreNull(knbf);
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @RequiresPermissions("zgfw.knbf.fghsh")
    public Object dofghSh(Fw_knbf knbf){
        try {
            if (!inUnion(knbf.getSq_id())) {
                return Result.error();
            }
            // Overwrites any reviewer name and date sent by the client with the principal's
            // username and the current date.
            knbf.setSq_jcdwshr((String) ShiroUtil.getPrincipalProperty("username"));
            knbf.setSq_jcdwshsj(DateUtil.getDate());
            baseService.updateIgnoreNull(knbf);
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    @At
    @RequiresPermissions("zgfw.knbf.xghsh")
    public Object doxghSh(Fw_knbf knbf){
        try {
            // Same stamping as dofghSh, but into the XGH reviewer fields.
            knbf.setSq_xghshr((String) ShiroUtil.getPrincipalProperty("username"));
            knbf.setSq_xghshsj(DateUtil.getDate());
            baseService.updateIgnoreNull(knbf);
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    // 部门工会主席、审核人只审核本工会的申请，同 pageData（lx=1）的范围
    private boolean inUnion(String id) {
        // Only H04 or sp02 holders without sysadmin reach the query; everyone else passes.
        if (ShiroUtil.hasRole("sysadmin") || !(ShiroUtil.hasRole("H04") || ShiroUtil.hasRole("sp02"))) {
            return true;
        }
        Sql sql = Sqls.create("SELECT xx.sq_id FROM fw_knbf xx LEFT JOIN sys_user dsqr ON dsqr.id = xx.sq_dsqr "
                + "LEFT JOIN sys_unit dw ON dw.id = dsqr.unitid WHERE xx.sq_id = @id AND dw.unionid = @unionid");
        sql.setParam("id", id).setParam("unionid", ((Sys_union) ShiroUtil.getPrincipalProperty("union")).getId());
        // Matches when the applicant's unit belongs to the principal's union. An unknown id, or a
        // person without a unit, yields false.
        return !baseService.list(sql).isEmpty();
    }
}
