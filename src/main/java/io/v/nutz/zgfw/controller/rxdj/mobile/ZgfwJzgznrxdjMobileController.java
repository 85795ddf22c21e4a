/*
 * Serves the mobile pages and JSON endpoints for filing and editing an Fw_rxdj registration, plus
 * user lookups and a check on whether this year's registration window is open. doSubmit inserts
 * the registration first, then reads its dj_id and passes it to saveFiles, which stamps that id as
 * reid on every uploaded Sys_file. doEdit runs the ownership check from RxdjSqController first. It
 * then updates only non-null fields, deletes the files whose reid is that id, and re-inserts the
 * files sent in the request. The only shared state is the injected services.
 */
package io.v.nutz.zgfw.controller.rxdj.mobile;

import cn.hutool.core.util.ArrayUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.controller.rxdj.RxdjSqController;
import io.v.nutz.zgfw.model.rxdj.Fw_rxdj;

import java.io.IOException;
import java.util.List;

import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/zgfw/mobile/rxdj")
public class ZgfwJzgznrxdjMobileController {

    @Inject(value = "Fw_rxdj")
    private ViService<Fw_rxdj> jzgznbmdjService;

    @Inject(value = "Sys_file")
    private ViService<Sys_file> fileViService;

    @Inject
    private SysUserService sysUserService;

    @Inject
    private FtpService ftpService;

    @Inject
    private RxdjSqController rxdjSqController;

    @At("/kindergarten")
    @Ok("beetl:/platform/zgfw/rxdj/mobile/rxdj_kindergarten.html")
    public void kindergarten() {
    }

    @At("/psms")
    @Ok("beetl:/platform/zgfw/rxdj/mobile/rxdj_psms.html")
    public void psms() {
    }

    @At
    @Ok("json")
    public Object queryUserByLoginname(String loginname, Boolean member) {
        try {
            // The $condition placeholder is filled by the Cnd set below, so loginname is passed as
            // a condition value and is not concatenated into the SQL text.
            Sql sql = Sqls.create("SELECT\n" +
                    "\tu.`id`,\n" +
                    "\tu.`loginname`,\n" +
                    "\tu.`username`,\n" +
                    "\tu.unitid,\n" +
                    "\tu.unitname unitname,\n" +
                    "\tu.`unionname` \n" +
                    "FROM\n" +
                    "\t`user` u $condition");
            Cnd cnd = Cnd.NEW();
            cnd.and("u.loginname", "=", loginname);
            // A null or false member adds no role filter; only true keeps users who hold that role
            // id, checked with a correlated count subquery on sys_user_role.
            if (null != member && member) {
                //会员
                cnd.and(new Static("(SELECT COUNT(1) FROM sys_user_role sur WHERE  sur.`roleId`='83608da210fd4551acbb063668b14370' AND sur.`userId`=u.`id`) > 0"));
            }
            sql.setCondition(cnd);
            List<Record> list = sysUserService.list(sql);
            // Only the first matching row is returned; no match still yields success with null
            // data, and any exception is turned into a bare error result.
            if (list.size() > 0) {
                return Result.success().addData(list.get(0));
            }
            return Result.success().addData(null);
        } catch (Exception e) {
            return Result.error();
        }
    }

    @At
    @Ok("json:full")
    @ViReturn
    public Object getUserInfo() {
        // The id comes from the logged-in principal, so this endpoint takes no user parameter and
        // always describes the caller.
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.id,\n" +
                "\tu.loginname,\n" +
                "\tu.username,\n" +
                "\tu.unitid,\n" +
                "\tu.unitname,\n" +
                "\tu.unionid,\n" +
                "\tu.unionname,\n" +
                "\tu.position,\n" +
                "\tu.jobTitle,\n" +
                "\tu.mobile\n" +
                "FROM\n" +
                "\t`user` u\n" +
                "WHERE\n" +
                "\tu.id = @id\n")
                .setParam("id", ShiroUtil.getPrincipalProperty("id"));
        return jzgznbmdjService.fetch(sql);
    }

    /**
     * Each file's reid is set to the registration id before insert, which links the attachment to
     * that record; an IOException goes to the caller.
     */
    private void saveFiles(Sys_file[] files, String djid) throws IOException {
        for (Sys_file file : files) {
            file.setReid(djid);
            fileViService.insert(file);
        }
    }

    @At
    @Ok("json")
    public Object getFlag(Integer lx) {
        // A window counts as open when it belongs to the current year, the current time lies
        // strictly between bmkssj and bmjssj, bmkqzt is 1 and bmlx matches lx; a result of 0 means
        // no open window.
        Sql sql = Sqls.create("SELECT COUNT(1) FROM fw_rxdj_year ye WHERE ye.`bmyear` = YEAR(NOW()) AND NOW()>ye.`bmkssj` AND NOW()<ye.`bmjssj` AND ye.`bmkqzt`=1 AND ye.`bmlx` = @lx").setParam("lx", lx);
        return Result.success().addData(jzgznbmdjService.count(sql));
    }

    /**
     * 创建报名信息收集
     *
     * @param jzgznbmdj
     * @param hkfile
     * @param fcfile
     */
    @At
    @Ok("json")
    public Object doSubmit(@Param("data") Fw_rxdj jzgznbmdj, @Param("hkfile") Sys_file[] hkfile, @Param("fcfile") Sys_file[] fcfile, @Param("qmkffile") Sys_file[] qmkffile) {
        try {
            // Status, supplement flag, year and fill date are set on the server, overriding
            // whatever the client sent in data.
            jzgznbmdj.setDj_sqzt(1);//默认不能修改
            jzgznbmdj.setDj_sfbc(1);//默认补充资料
            jzgznbmdj.setDj_year(DateUtil.getYear().toString());
            jzgznbmdj.setDj_tbrq(DateUtil.getDate());
            // The insert must come first because saveFiles reads dj_id from the saved object to
            // link the attachments.
            jzgznbmdjService.insert(jzgznbmdj);
            Sys_file[] sys_files = ArrayUtil.addAll(hkfile, fcfile, qmkffile);
            saveFiles(sys_files, jzgznbmdj.getDj_id());
            return Result.success();
        } catch (Exception e) {
            return Result.error();
        }

    }

    /**
     * 报名信息修改
     *
     * @param jzgznbmdj
     */
    @At
    @Ok("json")
    @ViReturn
    public Object doEdit(@Param("data") Fw_rxdj jzgznbmdj, @Param("hkfile") Sys_file[] hkfile, @Param("fcfile") Sys_file[] fcfile, @Param("qmkffile") Sys_file[] qmkffile) {
        try {
            // The ownership check runs before any write; if it fails, nothing is changed.
            if (!rxdjSqController.isOwn(jzgznbmdj.getDj_id())) {
                return Result.error();
            }
            jzgznbmdj.setDj_sqzt(1);//默认不能修改
            jzgznbmdjService.updateIgnoreNull(jzgznbmdj);
            // All existing attachments are cleared and the request's files re-inserted, so any
            // file left out of the edit request is dropped from the record.
            fileViService.clear(Cnd.where("reid", "=", jzgznbmdj.getDj_id()));
            Sys_file[] sys_files = ArrayUtil.addAll(hkfile, fcfile, qmkffile);
            saveFiles(sys_files, jzgznbmdj.getDj_id());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
