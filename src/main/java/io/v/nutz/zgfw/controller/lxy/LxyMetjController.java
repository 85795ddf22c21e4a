/*
 * Endpoints for picking users for an lxy_hd on behalf of a sys_union and recording them as lxy_bm
 * rows with bmlx 2 and bmzt 6. pageData lists the union's lxy_mefp rows with a remaining count.
 * findUser, getUser and findBm return candidate or already chosen users. getNumberData totals one
 * row by bmzt. tj and doEdit first call lxyBmService.manages(unionid) and return Result.error()
 * when it is false. tj only appends rows, while doEdit replaces them. Across these queries, lxy_bm
 * rows whose bmzt is 2 or 4 are not subtracted from lxy_mefp.number.
 */
package io.v.nutz.zgfw.controller.lxy;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.lxy.Lxy_bm;
import io.v.nutz.zgfw.service.LxyBmService;
import io.v.nutz.zgfw.service.LxyHdService;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Exps;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.trans.Trans;

@At("/platform/zgfw/lxy/metj")
@Ok("json")
@IocBean
@RequiresAuthentication
public class LxyMetjController {
    // 名额列表可查询、排序的列（与校工会审核的名额列表一样按工会名称）
    private static final String[] COLUMNS = {"un.unionname"};
    // 会员列表可排序的列
    private static final String[] USER_COLUMNS = {"u.username", "u.loginname"};

    @Inject
    private LxyHdService lxyHdService;

    @Inject
    private Vi vi;

    @Inject
    private SysUserService sysUserService;

    @Inject
    private LxyBmService lxyBmService;

    @At("")
    @Ok("beetl:/platform/zgfw/lxy/HdMetj.html")
    @RequiresPermissions("zgfw.lxy.metj")
    public void index() {
    }


    /**
     * remain is number minus the lxy_bm rows for the same hdid and ghid whose bmzt is not 2 or 4.
     * For example, number 10 with three rows at bmzt 5 and one at bmzt 2 gives 7.
     */
    @At
    @ViReturn
    public Object pageData(Integer year,String hdid, String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {
        Sql sql = Sqls.create("SELECT\n" +
                "\tmefp.*,\n" +
                "\t(\n" +
                "\tmefp.number - ( SELECT count( 1 ) FROM lxy_bm bm WHERE bm.hdid = mefp.hdid AND bm.ghid = mefp.ghid and bm.bmzt not in (2,4)) \n" +
                "\t) remain,\n" +
                "\tun.unionname,\n" +
                "\thd.* \n" +
                "FROM\n" +
                "\tlxy_mefp mefp\n" +
                "\tLEFT JOIN sys_union un ON mefp.ghid = un.id\n" +
                "\tLEFT JOIN lxy_hd hd ON mefp.hdid = hd.id $condition");
        Cnd cnd = Cnd.NEW();

        // Only records whose bmjzsj is still later than the database server's current time are
        // listed, and only lxy_mefp rows with a positive number.
        cnd.and(new Static("now() < hd.bmjzsj"));
        cnd.and(new Static("mefp.number > 0 "));
        cnd.and("mefp.hdid", "=", hdid);
        if (!ShiroUtil.hasAnyRoles("sysadmin","A06")) {
            // The value from getMangeUnionStr is inserted as raw SQL after IN, so it must already
            // be a parenthesised value list. Subjects holding role sysadmin or A06 skip this
            // filter and see every union.
            cnd.and(new Static("mefp.ghid in " + vi.getMangeUnionStr()));
        }

        // Only year is optional here. hdid is always added, even when it is absent.
        if(year != null)
            cnd.and("YEAR(hdcjsj)", "=", year);
        if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && Lang.contains(COLUMNS, searchName)) {
            cnd.where().andLike(searchName, searchKeyword);
        }
        if (Strings.isNotBlank(pageOrderName) && Lang.contains(COLUMNS, pageOrderName)) {
            cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
        } else {
            cnd.desc("hdcjsj");
        }
        sql.setCondition(cnd);
        return lxyHdService.listPage(pageNumber, pageSize, sql);
    }

    /**
     * Has no ViReturn annotation and wraps its own result. Any exception, from the query or
     * elsewhere, becomes a bare Result.error() with no detail. Age is TIMESTAMPDIFF in whole
     * years, rounded down.
     */
    @At
    public Object findUser(String ghId, String searchQuery) {
        try {
            Cnd cnd = Cnd.NEW();
            Sql sql = Sqls.create("SELECT\n" +
                    "\tu.userid,\n" +
                    "\tu.sex,\n" +
                    "\tu.mobile,\n" +
                    "\tTIMESTAMPDIFF(\n" +
                    "\t\tYEAR,\n" +
                    "\t\tu.birthday,\n" +
                    "\tCURDATE()) age,\n" +
                    "\tu.username,\n" +
                    "\tu.loginname,\n" +
                    "\tu.unionname,\n" +
                    "\tu.unitname\n" +
                    "FROM\n" +
                    "\thy_user u $condition");
            cnd.and("u.unionid", "=", ghId);
            // Both the union filter and the loginname or username match are always applied,
            // regardless of whether searchQuery is blank.
            cnd.and(Cnd.exps(Exps.like("loginname", searchQuery)).orLike("username", searchQuery));
            sql.setCondition(cnd);
            List<Record> list = sysUserService.list(sql);
            return Result.success().addData(list);
        } catch (Exception e) {
            return Result.error();
        }
    }

    /**
     * Lists the sys_user rows whose unit belongs to unionid. The LEFT JOIN to lxy_bm for this hdid
     * supplies bm.bmzt, which is used only for ordering. When sign is 0, users who already have a
     * bmlx 2 row for this hdid are left out.
     */
    @At
    @ViReturn
    public Object getUser(Integer sign, String unionid,String hdid,String query,String[] checks,int pageNumber,int pageSize,String pageOrderName, String pageOrderBy) {
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.id,\n" +
                "\tu.sex,u.mobile," +
                " TIMESTAMPDIFF(YEAR, u.birthday, CURDATE()) age,\n" +
                "\tu.username,\n" +
                "\tu.loginname,\n" +
                "\tunit.`name` unitname,\n" +
                "\tun.unionname \n" +
                "FROM\n" +
                "\tsys_user u\n" +
                "\tLEFT JOIN lxy_bm bm ON bm.userid = u.id AND bm.hdid = '"+Sqls.escapeSqlFieldValue(hdid)+"'\n" +
                "\tLEFT JOIN sys_unit unit ON u.unitid = unit.id\n" +
                "\tLEFT JOIN ry_rygl_gr ry ON ry.userid = u.id\n" +
                "\tLEFT JOIN sys_union un ON unit.unionid = un.id $condition");
        Cnd cnd = Cnd.NEW();
        cnd.and("unit.unionid","=",unionid);
        if (sign == 0) {
            cnd.and(new Static("u.id not in (SELECT bm.userid from lxy_bm bm WHERE bm.bmlx=2 AND bm.hdid = '"+Sqls.escapeSqlFieldValue(hdid)+"')"));
        }
        if (checks != null && checks.length > 0) {
            for (String check : checks) {
                // "honer" keeps only users whose joined ry_rygl_gr row has zyxjsj set.
                if (check.equals("honer")) cnd.and(new Static("ry.zyxjsj is not null"));
                if (check.equals("five")) {
                    // "five" drops users with any lxy_bm row, for any hd, whose bmsj year is
                    // greater than the current year minus 5. If the current year is Y, a bmsj in
                    // Y-4 excludes the user but one in Y-5 does not.
                    cnd.and(new Static(" u.id not in (SELECT bm.userid from lxy_bm bm WHERE YEAR (NOW())- 5 < YEAR ( bm.bmsj ) )"));
                }
            }
        }
        if (Strings.isNotBlank(query)) {
            SqlExpressionGroup group = new SqlExpressionGroup();
            group.orLike("u.username",query).orLike("u.loginname",query);
            cnd.and(group);
        }
        if (Strings.isNotBlank(pageOrderName) && Lang.contains(USER_COLUMNS, pageOrderName)) {
            cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
        }
        // bm.bmzt descending is appended after any whitelisted user order. It is the secondary key
        // when an order was requested and the only key otherwise.
        cnd.desc("bm.bmzt");
        sql.setCondition(cnd);
        return lxyHdService.listPage(pageNumber,pageSize, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("zgfw.lxy.metj")
    public Object tj(String unionid,String hdid,String[] users) {
        if (!lxyBmService.manages(unionid)) {
            return Result.error();
        }
        if (users != null) {
            for (String user : users) {
                Lxy_bm bm = new Lxy_bm();
                bm.setBmzt(6);
                bm.setBmlx(2);
                bm.setBmsj(DateUtil.getDate());
                bm.setUserid(user);
                bm.setHdid(hdid);
                bm.setGhid(unionid);
                lxyBmService.insert(bm);
            }
        }
        return null;
    }

    @At
    @ViReturn
    public Object getNumberData(String unionid, String hdid) {
        Sql sql = Sqls.create("SELECT\n" +
                "\tun.unionname,\n" +
                "\tmefp.number sum,\n" +
                "\t( SELECT count( 1 ) FROM lxy_bm bm WHERE bm.hdid = mefp.hdid AND bm.ghid = mefp.ghid and bm.bmzt = 5) ybm,\n" +
                "\t( SELECT count( 1 ) FROM lxy_bm bm WHERE bm.hdid = mefp.hdid AND bm.ghid = mefp.ghid and bm.bmzt in (1,3)) dsh ,\n" +
                "\t( SELECT count( 1 ) FROM lxy_bm bm WHERE bm.hdid = mefp.hdid AND bm.ghid = mefp.ghid and bm.bmzt in (2,4)) btg ,\n" +
                "\t(mefp.number - (SELECT count( 1 ) FROM lxy_bm bm WHERE bm.hdid = mefp.hdid AND bm.ghid = mefp.ghid and bm.bmzt not in (2,4))) kxz\n" +
                "FROM\n" +
                "\tlxy_mefp mefp\n" +
                "\tLEFT JOIN sys_union un ON mefp.ghid = un.id WHERE mefp.hdid=@hdid and mefp.ghid=@unionid").setParam("hdid",hdid).setParam("unionid",unionid);
        Record record = lxyHdService.list(sql).get(0);
        // The ids of this union's bmlx 2 rows not at status 2 or 4 are attached under "multiple".
        List<Record> list = lxyBmService.list(Sqls.create("SELECT bm.userid id from lxy_bm bm WHERE bm.bmlx = 2 AND bm.bmzt NOT IN(2,4) AND bm.hdid = '" + Sqls.escapeSqlFieldValue(hdid) + "' AND bm.ghid = '" + Sqls.escapeSqlFieldValue(unionid) + "'"));
        record.set("multiple", list);
        return record;
    }

    @At
    @ViReturn
    @RequiresPermissions("zgfw.lxy.metj")
    public Object doEdit(String hdid,String unionid,String[] users){
        if (!lxyBmService.manages(unionid)) {
            return Result.error();
        }
        // If any element is null, the method returns success before anything is cleared or
        // inserted.
        for (String userid : users) {
            if (userid == null) return Result.success();
        }
        // 清除后重新推荐，同一事务
        Trans.exec(() -> {
            // This clears every bmlx 2 row for the hd and union whatever its bmzt. A user who is
            // sent again is re-inserted with bmzt 6 and a new bmsj, so any earlier status is lost.
            // If an insert fails, the clear is rolled back with it.
            lxyBmService.clear(Cnd.where("hdid","=",hdid).and("ghid","=",unionid).and("bmlx","=", 2));
            for (String user : users) {
                Lxy_bm bm = new Lxy_bm();
                bm.setBmzt(6);
                bm.setBmlx(2);
                bm.setBmsj(DateUtil.getDate());
                bm.setUserid(user);
                bm.setHdid(hdid);
                bm.setGhid(unionid);
                lxyBmService.insert(bm);
            }
        });
        return null;
    }

    /**
     * Like findUser, it wraps its own Result and turns any exception into Result.error(). It
     * returns one row per lxy_bm row of this hd and union, with the highest bmzt first.
     */
    @At
    public Object findBm(String ghId, String hdId) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\tu.id,\n" +
                    "\tu.loginname,\n" +
                    "\tu.username,\n" +
                    "\tu.sex,\n" +
                    "\tu.mobile,\n" +
                    "\tTIMESTAMPDIFF(\n" +
                    "\t\tYEAR,\n" +
                    "\t\tu.birthday,\n" +
                    "\tCURDATE()) age,\n" +
                    "\tbm.bmzt \n" +
                    "FROM\n" +
                    "\tsys_user u\n" +
                    "\tLEFT JOIN lxy_bm bm ON u.id = bm.userid \n" +
                    "WHERE\n" +
                    "\tbm.hdid = @hdid \n" +
                    "\tAND bm.ghid = @ghid\n" +
                    "\tAND u.id IN (\n" +
                    "\tSELECT\n" +
                    "\t\tbm.userid \n" +
                    "\tFROM\n" +
                    "\t\tlxy_bm bm \n" +
                    "\tWHERE\n" +
                    "\tbm.hdid = @hdid \n" +
                    "\tAND bm.ghid = @ghid) ORDER BY bm.bmzt DESC $condition");
            sql.setParam("hdid", hdId);
            sql.setParam("ghid", ghId);
            List<Record> list = lxyBmService.list(sql);
            return Result.success().addData(list);
        } catch (Exception e) {
            return Result.error();
        }
    }
}
