/*
 * Handles the review of fw_rxdj applications at two levels, with the fgh and xgh pages sharing one
 * paging endpoint. pageData builds its SQL by appending clauses, choosing the dj_sqzt filter from
 * lx and isAudit and binding the optional filters by name. doch saves edits, while dofghSh and
 * doxghSh also stamp the reviewer's username and the current date into their own fields. All three
 * save through updateIgnoreNull, and doch and dofghSh first pass the request through inScope.
 */
package io.v.nutz.zgfw.controller.rxdj;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.rxdj.Fw_rxdj;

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
@At("/platform/zgfw/rxdj/sh")
@Ok("json:full")
public class RxdjShController {
    // 页面可选的检索字段
    private static final String[] COLUMNS = {"ur.username", "dj.dj_znname"};

    @Inject
    private BaseService baseService;
    @At
    @Ok("beetl:/platform/zgfw/rxdj/fghsh.html")
    @RequiresPermissions("zgfw.rxdj.fghsh")
    public void fghindex(){}
    @At
    @Ok("beetl:/platform/zgfw/rxdj/xghsh.html")
    @RequiresPermissions("zgfw.rxdj.xghsh")
    public void xghindex(){}
    @At
    @RequiresPermissions(value = {"zgfw.rxdj.fghsh", "zgfw.rxdj.xghsh"}, logical = Logical.OR)
    public Object pageData(Integer isAudit, Integer year,String unionId,String unitId, Integer lx, Integer pageNumber, Integer pageSize,String searchName, String searchKeyword){
        try {
            StringBuffer sb = new StringBuffer();
            // "where 1=1" lets every later piece begin with "and". Each appended piece starts with
            // a tab or space so it does not run into the previous word.
            sb.append("SELECT\n" +
                    "\tdj.*,\n" +
                    "\tur.username jzgname,\n" +
                    "\tut.NAME dwname,\n" +
                    "\tfgh.unionname AS jzgfghname \n" +
                    "FROM\n" +
                    "\tfw_rxdj dj\n" +
                    "\tLEFT JOIN sys_user ur ON ur.id = dj.dj_jzgid\n" +
                    "\tLEFT JOIN sys_unit ut ON ut.id = dj.dj_szdw\n" +
                    "\tLEFT JOIN sys_union fgh ON fgh.id = dj.dj_tbrfgh where 1=1");
            // lx 1 splits on dj_sqzt 1 and lx 2 splits on 2, so a row at dj_sqzt 2 passes isAudit
            // 2 under lx 1 but isAudit 3 under lx 2. A null lx, or a null isAudit when lx is 1 or
            // 2, fails on unboxing and ends in the catch.
            if(lx == 1){
                if (isAudit == 2) {
                    sb.append("\tand dj.dj_sqzt > 1");
                }else if (isAudit == 3) {
                    sb.append("\tand dj.dj_sqzt = 1");
                }
                // For the fgh list, users with H04 or sp03 but not sysadmin see only rows from
                // their own union, taken from the session principal; inScope applies the same role
                // rule.
                if (!ShiroUtil.hasRole("sysadmin") && (ShiroUtil.hasRole("H04") || ShiroUtil.hasRole("sp03"))) {
                    String unionid = ((Sys_union) ShiroUtil.getPrincipalProperty("union")).getId();
                    sb.append("\tand fgh.id = '"+unionid+"'");
                }
            }else if(lx == 2){
                if (isAudit == 2) {
                    sb.append("\tand dj.dj_sqzt > 2");
                }else if (isAudit == 3) {
                    sb.append("\tand dj.dj_sqzt = 2");
                }
            }

            if(year != null){
                sb.append(" and dj.dj_year = @year");
            }
            if(Strings.isNotBlank(unionId)){
                sb.append(" and fgh.id = @unionId");
            }
            if(Strings.isNotBlank(unitId)){
                sb.append(" and ut.id = @unitId");
            }
            if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword)
                    && Lang.contains(COLUMNS, searchName.trim())) {
                // The column name is inserted only after matching COLUMNS, while the keyword stays
                // a bound parameter.
                sb.append("\tand "+searchName.trim()+" like @searchKeyword");
            }
            sb.append("\tORDER BY dj_tbrq DESC");
            Sql sql = Sqls.create(sb.toString());
            sql.setParam("year",year);
            sql.setParam("unionId",unionId);
            sql.setParam("unitId",unitId);
            // The keyword is wrapped in % so that it matches anywhere in the field; "li" becomes
            // "%li%".
            sql.setParam("searchKeyword","%"+searchKeyword+"%");
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);

        }catch (Exception e){
            return Result.error();
        }

    }
    /**
     * 部门工会主席、入学登记审核人只能处理本工会的登记，同列表
     */
    private boolean inScope(Fw_rxdj rxdj) {
        // sysadmin users, and users holding neither H04 nor sp03, may act on any record. Otherwise
        // the stored row must have the submitted dj_id and the caller's union as dj_tbrfgh, so a
        // dj_tbrfgh sent in the request does not affect the check.
        if (ShiroUtil.hasRole("sysadmin") || !(ShiroUtil.hasRole("H04") || ShiroUtil.hasRole("sp03"))) {
            return true;
        }
        return baseService.count("fw_rxdj", Cnd.where("dj_id", "=", rxdj.getDj_id()).and("dj_tbrfgh", "=", Vi.getUnionId())) > 0;
    }

    @At
    @RequiresPermissions(value = {"zgfw.rxdj.fghsh", "zgfw.rxdj.xghsh"}, logical = Logical.OR)
    public Object doch(Fw_rxdj rxdj){
       try{
           if (!inScope(rxdj)) {
               return Result.error();
           }
           // Only non-null fields are written, so fields the request leaves out keep their stored
           // values.
           baseService.updateIgnoreNull(rxdj);
           return Result.success();
       }catch (Exception e){
           e.printStackTrace();
           return Result.error();
       }
    }

    @At
    @RequiresPermissions(value = {"zgfw.rxdj.fghsh", "zgfw.rxdj.xghsh"}, logical = Logical.OR)
    public Object dofghSh(Fw_rxdj rxdj){
        try{
            if (!inScope(rxdj)) {
                return Result.error();
            }
            // The reviewer name and time are set on the server, replacing any values in the
            // request.
            rxdj.setDj_fghshr((String)ShiroUtil.getPrincipalProperty("username"));
            rxdj.setDj_fghshsj(DateUtil.getDate());
            baseService.updateIgnoreNull(rxdj);
            return Result.success();
        }catch (Exception e){
            e.printStackTrace();
            return Result.error();
        }
    }
    @At
    @RequiresPermissions("zgfw.rxdj.xghsh")
    public Object doxghSh(Fw_rxdj rxdj){
        try{
            // Same stamping as dofghSh but into the xgh fields, and this endpoint requires only
            // the zgfw.rxdj.xghsh permission.
            rxdj.setDj_xghshr((String)ShiroUtil.getPrincipalProperty("username"));
            rxdj.setDj_xghshsj(DateUtil.getDate());
            baseService.updateIgnoreNull(rxdj);
            return Result.success();
        }catch (Exception e){
            e.printStackTrace();
            return Result.error();
        }
    }
}
