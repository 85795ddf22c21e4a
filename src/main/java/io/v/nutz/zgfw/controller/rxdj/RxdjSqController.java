/*
 * Handles a staff member's own school-entry registrations. planStatus reports which registration
 * windows are open, hasDJ checks for a same-year duplicate, and doAdd creates or updates a record
 * and relinks its attachments. isOwn is the shared ownership test that doAdd and
 * RxdjSqxxController call before touching an existing record.
 */
package io.v.nutz.zgfw.controller.rxdj;

import cn.hutool.core.util.ArrayUtil;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.rxdj.Fw_rxdj;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/zgfw/rxdjsq")
@Ok("json:full")
public class RxdjSqController {
    @Inject
    private BaseService baseService;
    @Inject
    private FtpService ftpService;
    @Inject("Sys_file")
    private ViService<Sys_file> fileViService;

    @At("")
    @Ok("beetl:/platform/zgfw/rxdj/sq.html")
    @RequiresPermissions("sys.zgfw.rxdjsq")
    public void index() {
    }

    @At
    public Object planStatus() {
        try {
            // A select without FROM returns exactly one row, so get(0) always finds it. Each
            // column counts fw_rxdj_year rows for one bmlx (1, 2, 3 as yey, xx, cz) that have
            // bmkqzt = 1 and whose bmkssj to bmjssj window contains the database's current time. A
            // value above 0 means that type is open.
            Sql sql = Sqls.create("select \n" +
                    "(SELECT count(1) FROM `fw_rxdj_year` where bmlx=1 and bmkqzt = 1 and now() BETWEEN bmkssj and bmjssj) as yey,\n" +
                    "(SELECT count(1) FROM `fw_rxdj_year` where bmlx=2 and bmkqzt = 1 and now() BETWEEN bmkssj and bmjssj) as xx,\n" +
                    "(SELECT count(1) FROM `fw_rxdj_year` where bmlx=3 and bmkqzt = 1 and now() BETWEEN bmkssj and bmjssj) as cz");
            return baseService.list(sql).get(0);
        } catch (Exception e) {
            return Result.error();
        }
    }

    /**
     * 判断该教职工的同名子女今年是否已经登记
     */
    @At
    @Ok("json")
    public Object hasDJ(Fw_rxdj rxdj, String dwname, String zw, String mobile, String loginname) {
        // The year is the server clock's four-digit year as text, matching how doAdd stores
        // dj_year. A count above 0 means this staff member already registered a child with this
        // name this year.
        Cnd cnd = Cnd.where("dj_jzgid", "=", rxdj.getDj_jzgid())
                .and("dj_znname", "=", rxdj.getDj_znname())
                .and("dj_year", "=", new SimpleDateFormat("yyyy").format(new Date()));
        int count = baseService.count("fw_rxdj", cnd);
        return Result.success().addData(count);
    }

    /**
     * 是否本人的登记（系统管理员不限），同“我的入学登记”列表
     */
    public boolean isOwn(String djid) {
        Fw_rxdj rxdj = baseService.dao().fetch(Fw_rxdj.class, Cnd.where("dj_id", "=", djid));
        // A missing record is never owned. The sysadmin role passes for any existing record;
        // otherwise the principal's id must equal dj_jzgid.
        return rxdj != null && (ShiroUtil.hasRole("sysadmin") || ShiroUtil.getPrincipalProperty("id").equals(rxdj.getDj_jzgid()));
    }

    @At
    @ViReturn
    public Object doAdd(boolean flag, @Param("data") Fw_rxdj fw_rxdj, @Param("hkfile") Sys_file[] hkfile, @Param("fcfile") Sys_file[] fcfile, @Param("qmkffile") Sys_file[] qmkffile) {
        // When flag is false this is a new record: the server sets the filer's union, the fill
        // date, status 1 and the year, overwriting whatever the client sent for them.
        if (!flag) {
            fw_rxdj.setDj_tbrfgh(Vi.getUnionId());
            fw_rxdj.setDj_tbrq(DateUtil.getDate());
            fw_rxdj.setDj_sqzt(1);
            fw_rxdj.setDj_year(DateUtil.getYear().toString());
            baseService.insert(fw_rxdj);
        } else {
            // Edits need ownership. The old attachment rows are cleared before the update, so the
            // arrays below become the complete new set.
            if (!isOwn(fw_rxdj.getDj_id())) {
                return Result.error();
            }
            fileViService.clear(Cnd.where("reid", "=", fw_rxdj.getDj_id()));
            baseService.updateIgnoreNull(fw_rxdj);
        }

        // 合并所有附件并关联到登记记录
        Sys_file[] sys_files = ArrayUtil.addAll(hkfile, fcfile, qmkffile);
        for (Sys_file file : sys_files) {
            file.setReid(fw_rxdj.getDj_id());
            baseService.insert(file);
        }


        return null;
    }


}
