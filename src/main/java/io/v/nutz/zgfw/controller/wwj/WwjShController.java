/*
 * Serves the review side of fw_wwj applications: two routes render the branch-union and
 * school-union review pages, pageData lists either review queue, and three endpoints write review
 * results back. Reviewers holding role H04 or sp01, unless sysadmin, are limited to applications
 * whose applicant's unit belongs to their own union. pageData applies this as a join condition,
 * and the update endpoints apply it through inUnion. The data endpoints answer any exception with
 * Result.error().
 */
package io.v.nutz.zgfw.controller.wwj;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.wwj.Fw_Wwj;

import org.apache.shiro.SecurityUtils;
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

@IocBean
@At("/platform/zgfw/wwj/sh")
@Ok("json:full")
public class WwjShController {
    // 页面给出的检索列
    private static final String[] COLUMNS = {"wwr.username", "sqr.username", "fgh.unionname"};

    @Inject
    private BaseService baseService;

    /***************
     *  funciton  分工会审核页面
     ************** */
    @At
    @Ok("re")
    @RequiresPermissions("zgfw.wwj.fghsh")
    public String fghindex() {
        return "beetl:/platform/zgfw/wwj/fghsh.html";
    }

    /***************
     *  funciton  校工会审核页面
     ************** */
    @At
    @Ok("re")
    @RequiresPermissions("zgfw.wwj.xghsh")
    public String xghindex() {
        return "beetl:/platform/zgfw/wwj/xghsh.html";
    }

    /***************
     *  funciton  审核数据列表加载
     *  lx  1 分工会审核 ；2 校工会审核
     ************** */
    @At
    @RequiresPermissions(value = {"zgfw.wwj.fghsh", "zgfw.wwj.xghsh"}, logical = Logical.OR)
    public Object pageData(Integer lx,
                           Integer pageNumber,
                           Integer pageSize,
                           String searchName,
						   String searchKeyword) {
        try {
            // The joins go from applicant to unit to union, so fgh is the applicant's union and
            // its columns are null when any link is missing; $condition is filled by the Cnd built
            // below.
            Sql sql = Sqls.create("SELECT\n" +
                    "\txx.*,\n" +
                    "\twwr.username AS wwrusername,\n" +
                    "\tsqr.username AS sqrusername \n" +
                    "FROM\n" +
                    "\t`fw_wwj` xx\n" +
                    "\tLEFT JOIN sys_user wwr ON wwr.id = xx.wwuserid\n" +
                    "\tLEFT JOIN sys_user sqr ON sqr.id = xx.sqr\n" +
                    "\tLEFT JOIN sys_unit dw ON dw.id = sqr.unitid\n" +
                    "\tLEFT JOIN sys_union fgh ON fgh.id = dw.unionid " +
                    "$condition");
            Cnd cnd = Cnd.NEW();
            // A null lx fails on unboxing here and the catch answers Result.error(); any value
            // other than 1 or 2 adds no status filter at all.
            if (lx == 1) {
                cnd.and("xx.status", "in", "1,2,3");
                // Only non-sysadmin holders of H04 or sp01 are narrowed to their own union; other
                // users with the permission see every union's applications in statuses 1, 2 and 3.
                if (!ShiroUtil.hasRole("sysadmin")) {
                    if (ShiroUtil.hasRole("H04") || ShiroUtil.hasRole("sp01")) {
                        String unionid = ((Sys_union) ShiroUtil.getPrincipalProperty("union")).getId();
                        cnd.and("fgh.id", "=", unionid);
                    }
                }
            } else if (lx == 2) {
                cnd.and("xx.status", "in", "2,4");
            }
            // the column name goes into the SQL as written, so only plain column names are accepted
            if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword)
                    && Lang.contains(COLUMNS, searchName)) {
                // Example: searchName "fgh.unionname" with keyword "abc" adds fgh.unionname like
                // '%abc%'.
                cnd.and(searchName, "like", "%" + searchKeyword + "%");
            }
            cnd.asc("status").desc("xx.sqsj");
            sql.setCondition(cnd);
            Pagination pagination = this.baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            return Result.error();
        }
    }

    /***************
     *  fuction 更新慰问金申请单
     ************** */
    @At
    @RequiresPermissions(value = {"zgfw.wwj.fghsh", "zgfw.wwj.xghsh"}, logical = Logical.OR)
    public Object doch(Fw_Wwj wwj) {
        try {
            // 分工会审核人只能撤回本工会的申请
            if (!SecurityUtils.getSubject().isPermitted("zgfw.wwj.xghsh") && !inUnion(wwj.getId())) {
                return Result.error();
            }
            // updateIgnoreNull writes only the fields the request filled in, so a partial form
            // leaves the other columns as they were.
            this.baseService.updateIgnoreNull(wwj);
            return Result.success();
        } catch (Exception e) {
        	e.printStackTrace();
            return Result.error();
        }
    }

    /***************
     *  fuction 分工会对慰问金申请进行审核
     ************** */
    @At
    @RequiresPermissions("zgfw.wwj.fghsh")
    public Object dofghSh(Fw_Wwj wwj) {
        try {
            if (!inUnion(wwj.getId())) {
                return Result.error();
            }
            // The reviewer name and time come from the session and the server clock, replacing
            // whatever the request sent for these fields.
            wwj.setFghshrname((String) ShiroUtil.getPrincipalProperty("username"));
            wwj.setFghshsj(DateUtil.getDate());
            this.baseService.updateIgnoreNull(wwj);
            return Result.success();
        } catch (Exception e) {
        	e.printStackTrace();
            return Result.error();
        }
    }

    /***************
     *  fuction 校工会对慰问金申请进行审核
     ************** */
    @At
    @RequiresPermissions("zgfw.wwj.xghsh")
    public Object doxghSh(Fw_Wwj wwj) {
        try {
            // No union scope check is made here; the school-union reviewer fields are stamped the
            // same way as in the branch review.
            wwj.setXghshrname((String) ShiroUtil.getPrincipalProperty("username"));
            wwj.setXghshsj(DateUtil.getDate());
            this.baseService.updateIgnoreNull(wwj);
            return Result.success();
        } catch (Exception e) {
        	e.printStackTrace();
            return Result.error();
        }
    }

    /***************
     *  fuction 分工会审核范围，同列表（lx 1）的条件：部门工会主席、慰问金审核人只审本工会的申请
     ************** */
    private boolean inUnion(String id) {
        // A sysadmin, or a user holding neither H04 nor sp01, gets true without a query; an H04 or
        // sp01 holder gets true only if the count below finds the row.
        if (ShiroUtil.hasRole("sysadmin") || !(ShiroUtil.hasRole("H04") || ShiroUtil.hasRole("sp01"))) {
            return true;
        }
        // Counts rows matching both the id and the current user's union through the applicant's
        // unit; an unknown id counts 0 and yields false.
        Sql sql = Sqls.create("SELECT COUNT(1) FROM fw_wwj xx LEFT JOIN sys_user sqr ON sqr.id = xx.sqr " +
                "LEFT JOIN sys_unit dw ON dw.id = sqr.unitid $condition");
        sql.setCondition(Cnd.where("xx.id", "=", id).and("dw.unionid", "=", ((Sys_union) ShiroUtil.getPrincipalProperty("union")).getId()));
        return this.baseService.count(sql) > 0;
    }

}
