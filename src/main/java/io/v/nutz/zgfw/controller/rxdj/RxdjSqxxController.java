/*
 * Serves the "my registrations" pages: a paged list, detail lookups, attachment lists, edits and
 * deletes of fw_rxdj rows. Every method except pageData calls RxdjSqController.isOwn before
 * reading or changing a record, so staff reach only their own records and sysadmin reaches all;
 * findfjList also admits two review permissions. pageData scopes itself by adding a dj_jzgid
 * filter for non-administrators. Attachments live in sys_file and are tied to a registration
 * through reid = dj_id.
 */
package io.v.nutz.zgfw.controller.rxdj;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.web.commons.base.Globals;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.rxdj.Fw_rxdj;

import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/zgfw/rxdjxx")
@Ok("json:full")
public class RxdjSqxxController {
    // 页面可选的检索字段
    private static final String[] COLUMNS = {"dj.dj_znname", "u.username"};

    @Inject
    private BaseService baseService;

    @Inject
    private RxdjSqController rxdjSqController;

    @Inject
    private FtpService ftpService;

    @At("")
    @Ok("beetl:/platform/zgfw/rxdj/sqxx.html")
    @RequiresPermissions("sys.zgfw.rxdjxx")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(Integer year, String unionId, String unitId, Integer pageNumber, Integer pageSize, String searchName, String searchKeyword) {
        // $condition is replaced by the CndPlus built below once setCondition is called, so every
        // filter and the ordering must be added to cndPlus before that call.
        Sql sql = Sqls.create("SELECT\n" +
                "\tdj.*,\n" +
                "\tu.username jzgname,\n" +
                "\tu.unitname dwname,\n" +
                "\tu.unionname AS jzgfghname\n" +
                "FROM\n" +
                "\tfw_rxdj dj\n" +
                "\tLEFT JOIN `user` u ON u.id = dj.dj_jzgid\n$condition\n");

        CndPlus cndPlus = CndPlus.create();
        // year, unionId and unitId each narrow the list through andExcludeEmpty. unionId and
        // unitId filter on the joined user row, not on the registration.
        cndPlus.andExcludeEmpty("dj.dj_year", "=", year);
        cndPlus.andExcludeEmpty("u.unionid", "=", unionId);
        cndPlus.andExcludeEmpty("u.unitid", "=", unitId);

        // 检索字段只允许为页面给出的列，防止注入
        if (StrUtil.isNotBlank(searchName) && StrUtil.isNotBlank(searchKeyword) && Lang.contains(COLUMNS, searchName)) {
            // The keyword matches anywhere in the chosen column: 'Li' becomes '%Li%'.
            cndPlus.and(searchName, "like", "%" + searchKeyword + "%");
        }

        // 非系统管理员只返回自己的数据
        if (!ShiroUtil.hasRole("sysadmin")) {
            cndPlus.and("dj.dj_jzgid", "=", ShiroUtil.getPrincipalProperty("id"));
        }

        // 排序
        cndPlus.desc("dj.dj_tbrq");

        sql.setCondition(cndPlus);
        // pageNumber and pageSize go straight to listPage, which runs the SQL with its condition
        // applied.
        return baseService.listPage(pageNumber, pageSize, sql);
    }

    @At
    public Object doDelete(String id) {
        try {
            if (!rxdjSqController.isOwn(id)) {
                return Result.error();
            }
            Cnd cndf = Cnd.where("dj_id", "=", id);
            // The registration row is removed first, then every sys_file row whose reid is this
            // id; an exception in either step returns Result.error().
            baseService.clear("fw_rxdj", cndf);
            baseService.clear("sys_file", Cnd.where("reid", "=", id));
            return Result.success();
        } catch (Exception e) {
            return Result.error();
        }
    }

    @At
    public Object findOne(String id) {
        if (!rxdjSqController.isOwn(id)) {
            return Result.error();
        }
        // Loads the profile of the staff member who owns the registration, finding them through a
        // subquery on dj_id and joining the unit name from sys_unit.
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.id,\n" +
                "\tu.loginname,\n" +
                "\tu.username,\n" +
                "\tu.sex,\n" +
                "\tu.mobile,\n" +
                "\tu.birthday,\n" +
                "\tu.position,\n" +
                "\tu.jobTitle,\n" +
                "\tn.NAME AS dwname \n" +
                "FROM\n" +
                "\tsys_user u\n" +
                "\tLEFT JOIN sys_unit n ON n.id = u.unitid \n" +
                "WHERE\n" +
                "\tu.id = ( SELECT dj_jzgid FROM fw_rxdj WHERE dj_id = @djid )");
        sql.setParam("djid", id);
        Record djuser = (Record) baseService.list(sql).get(0);
        List<Record> fileList = baseService.dao().query("sys_file", Cnd.where("reid", "=", id));
        for (Record f:fileList) {
            // Each attachment row gains three fields before it is returned under fjs: url
            // (AppFileDomain followed by filepath), name copied from filename, and status
            // 'success'.
            f.set("url", Globals.AppFileDomain + f.getString("filepath"));
            f.set("name", f.getString("filename"));
            f.set("status","success");
        }
        NutMap nutMap = new NutMap();
        nutMap.put("djuser", djuser);
        nutMap.put("fjs", fileList);
        return Result.success().addData(nutMap);
    }

    @At
    @ViReturn
    public Object doEdit(@Param("data") Fw_rxdj fw_rxdj, @Param("hkfile") Sys_file[] hkfile, @Param("fcfile") Sys_file[] fcfile, @Param("qmkffile") Sys_file[] qmkffile) {
        if (!rxdjSqController.isOwn(fw_rxdj.getDj_id())) {
            return Result.error();
        }
        // Saving an edit sets dj_sqzt back to 1, the same status doAdd gives a new record.
        fw_rxdj.setDj_sqzt(1);
        baseService.updateIgnoreNull(fw_rxdj);
        // Attachments are replaced, not merged: all rows with this reid are cleared, then the
        // three arrays are inserted fresh.
        baseService.dao().clear(Sys_file.class, Cnd.where("reid", "=", fw_rxdj.getDj_id()));

        // 合并所有附件并关联到登记记录
        Sys_file[] sys_files = ArrayUtil.addAll(hkfile, fcfile, qmkffile);
        for (Sys_file file : sys_files) {
            file.setReid(fw_rxdj.getDj_id());
            baseService.insert(file);
        }
        return null;
    }

    @At
    public Object findfjList(String id) {
        // 本人的登记，或审核人审核时查看
        if (!rxdjSqController.isOwn(id) && !SecurityUtils.getSubject().isPermitted("zgfw.rxdj.fghsh") && !SecurityUtils.getSubject().isPermitted("zgfw.rxdj.xghsh")) {
            return Result.error();
        }
        // The url column is built in SQL by prefixing filepath with AppFileDomain, giving the same
        // value findOne computes in Java.
        List fjList = baseService.list(Sqls.create("select CONCAT('" + Globals.AppFileDomain + "',filepath) as url,filepath,filename,bz from sys_file where reid = @id").setParam("id", id));
        return Result.success().addData(fjList);
    }

    /**
     * 查询登记信息
     */
    @At
    @ViReturn
    public Object findRxdj(String dj_id) {
        if (!rxdjSqController.isOwn(dj_id)) {
            return Result.error();
        }
        Sql sql = Sqls.create("SELECT\n" +
                "\trx.*,\n" +
                "\tus.username,\n" +
                "\tus.username jzgname,\n" +
                "\tus.unitname dwname\n" +
                "FROM\n" +
                "\tfw_rxdj rx\n" +
                "\tLEFT JOIN `user` us ON us.id = rx.dj_jzgid\n" +
                "WHERE\n" +
                "\tdj_id = @dj_id\n").setParam("dj_id", dj_id);
        // Returns the first row directly, without a Result wrapper; isOwn has already confirmed
        // that the dj_id exists.
        return baseService.list(sql).get(0);
    }


}
