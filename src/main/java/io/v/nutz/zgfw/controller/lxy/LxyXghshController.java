/*
 * Serves the JSON endpoints behind one review page for lxy sign-ups. pageData lists one row per
 * ghid from lxy_mefp for an activity, with its quota, remaining places and counts taken from
 * lxy_bm. findBm pages the sign-ups of one ghid for one activity. sh, grsh and yjSh write a new
 * bmzt onto lxy_bm rows, and doDelete removes a sign-up together with its Lxy_grxx record. sh,
 * grsh and doDelete first ask lxyBmService.manages about the ghid and return Result.error when it
 * answers false, and the class-level annotation makes every route require an authenticated user.
 */
package io.v.nutz.zgfw.controller.lxy;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.lxy.Lxy_grxx;
import io.v.nutz.zgfw.service.LxyBmService;
import io.v.nutz.zgfw.service.LxyHdService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.trans.Trans;


@At("/platform/zgfw/lxy/xghsh")
@Ok("json")
@IocBean
@RequiresAuthentication
public class LxyXghshController {
    // 页面给出的检索列
    private static final String[] COLUMNS = {"un.unionname"};

    @Inject
    private LxyHdService lxyHdService;
    @Inject
    private LxyBmService lxyBmService;
    @Inject
    private BaseService baseService;
    @Inject
    private Vi vi;

    @At("")
    @Ok("beetl:/platform/zgfw/lxy/HdXghsh.html")
    @RequiresPermissions("zgfw.lxy.xghsh")
    public void index(){}

    @At
    @ViReturn
    public Object pageData(String hdid, Integer year, Integer isAudit,String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy)
    {
        // remain is mefp.number minus the lxy_bm rows for the same hdid and ghid whose bmzt is not
        // 2 or 4, so a quota of 10 with 7 such rows gives 3. dsh counts bmzt 3 rows, username
        // joins the names on bmzt 5 rows, and fglyname lists name(mobile) for that ghid's users
        // holding the bound role. $condition is replaced by the Cnd built below.
        Sql sql = Sqls.create("SELECT\n" +
                "\tmefp.*,\n" +
                "\tun.unionname,\n" +
                "\tun.unioncode,\n" +
                "\thd.*,\n" +
                "\t(mefp.number - ( SELECT count( 1 ) FROM lxy_bm bm WHERE bm.hdid = mefp.hdid AND bm.ghid = mefp.ghid AND bm.bmzt NOT IN (2,4)) ) remain,\n" +
                "\t(SELECT count( 1 ) FROM lxy_bm bm WHERE bm.hdid = mefp.hdid AND bm.ghid = mefp.ghid AND bm.bmzt = 3) dsh,\n" +
                "\t(SELECT GROUP_CONCAT(u.username) FROM lxy_bm bm LEFT JOIN `user` u on u.id=bm.userid WHERE bm.hdid=@hdid AND bm.ghid=mefp.ghid AND bm.bmzt = 5) username ,\n" +
                "\t(SELECT GROUP_CONCAT(DISTINCT concat(u.username,'(',u.mobile,')') ) FROM `user` u LEFT JOIN sys_user_role ur ON u.id = ur.userId  WHERE u.unionid = mefp.ghid AND ur.roleId = @roleId ) fglyname\n" +
                "FROM\n" +
                "\tlxy_mefp mefp\n" +
                "\tLEFT JOIN sys_union un ON mefp.ghid = un.id\n" +
                "\tLEFT JOIN lxy_bm bm ON bm.ghid = mefp.ghid\n" +
                "\tLEFT JOIN sys_user u ON u.id = bm.userid AND bm.bmzt IN (3,5)\n" +
                "\tLEFT JOIN lxy_hd hd ON mefp.hdid = hd.id\n" +
                "\t$condition\n");
                // @hdid feeds the username subquery, which reads the request value rather than
                // mefp.hdid, and roleId selects whose names appear in fglyname.
                sql.setParam("hdid", hdid).setParam("roleId","5d342e614e9a48288d50154bcdcc75d3");
        Cnd cnd = Cnd.NEW();

        // Keeps only activities whose hd.bmjzsj is still later than the database clock.
        cnd.and(new Static("now()<hd.bmjzsj"));
        cnd.and("mefp.number", ">", 0);
        cnd.and("mefp.hdid", "=", hdid);
        // Static text is not parameterised, so hdid is escaped before being pasted in; this keeps
        // only ghids that have at least one lxy_bm row for this activity with a non-null bmzt.
        cnd.and(new Static("(select count(1) from lxy_bm lb where lb.hdid = '" + Sqls.escapeSqlFieldValue(hdid) + "' and lb.ghid = mefp.ghid AND lb.bmzt is NOT null) > 0 "));
        // isAudit 2 keeps ghids with no bmzt 3 rows and isAudit 3 keeps ghids with at least one;
        // null or any other value adds no filter.
        if(isAudit != null && isAudit == 2) {
            cnd.and(new Static("(SELECT count( 1 ) FROM lxy_bm bm WHERE bm.hdid = mefp.hdid AND bm.ghid = mefp.ghid AND bm.bmzt = 3 )=0"));
        }
        else if(isAudit != null && isAudit == 3) {
            cnd.and(new Static("(SELECT count( 1 ) FROM lxy_bm bm WHERE bm.hdid = mefp.hdid AND bm.ghid = mefp.ghid AND bm.bmzt = 3 )>0"));
        }
        // Users with neither the sysadmin nor the A06 role are limited to the ghids in
        // vi.getMangeUnionStr(), which is pasted after "in" and so must already be a parenthesised
        // SQL list.
        if (!ShiroUtil.hasAnyRoles("sysadmin", "A06"))
        {
            cnd.and(new Static("mefp.ghid in " + vi.getMangeUnionStr()));
        }
        if (year != null) {
            // year is compared against YEAR(hdkssj), not against a stored year column.
            cnd.and("YEAR(hdkssj)", "=", year);
        }
        //判断模糊查询字段
        if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword)
                && Lang.contains(COLUMNS, searchName.trim())) {
            cnd.where().andLike(searchName.trim(), searchKeyword);
        }
        //判断排序字段
        if(Strings.isNotBlank(pageOrderName) && Lang.contains(COLUMNS, pageOrderName.trim())){
            cnd.orderBy(pageOrderName.trim(), PageUtil.getOrder(pageOrderBy));
        }else{
            // The default order puts the newest hdcjsj first and then sorts the joined username
            // text in descending order.
            cnd.desc("hdcjsj");
            cnd.desc("username");
        }
        // The joins to lxy_bm and sys_user repeat each lxy_mefp row once per matching sign-up, and
        // grouping on mefp.ghid folds those copies back into one row per ghid.
        cnd.groupBy(" mefp.ghid ");
        sql.setCondition(cnd);

        return lxyHdService.listPage(pageNumber, pageSize, sql);
    }

    @At
    public Object findBm(String ghId ,String hdId ,Integer pageNumber,Integer pageSize){
        try {
            // Returns lxy_bm rows with bmzt 3, 4 or 5 for one hdid and ghid. l.id is the Lxy_grxx
            // key, which is the kind of id doDelete deletes by, and age is the number of whole
            // years between birthday and today. Grouping by username keeps one row per name, and
            // sorting on bmzt ascending lists 3 before 4 before 5.
            Sql sql = Sqls.create("SELECT\n" +
                    "l.id,\n" +
                    "hd.id hdid,\n" +
                    "u.id uid,\n" +
                    "u.loginname,\n" +
                    "u.username,\n" +
                    "u.unitname,\n" +
                    "u.unionname,\n" +
                    "u.sex,\n" +
                    "u.mobile,\n" +
                    "TIMESTAMPDIFF(YEAR,u.birthday,CURDATE()) age,\n" +
                    "bm.bmzt,\n" +
                    "bm.ghid\n" +
                    "FROM lxy_bm bm\n" +
                    "LEFT JOIN lxy_hd hd ON hd.id = bm.hdid\n" +
                    "LEFT JOIN Lxy_grxx l ON l.userid = bm.userid AND l.hdid = bm.hdid\n" +
                    "LEFT JOIN `user` u ON u.id = bm.userid \n" +
                    "WHERE bm.bmzt IN (3,4,5) AND bm.hdid = @hdid \n" +
                    "AND bm.ghid = @ghid \n" +
                    "GROUP BY u.username \n" +
                    "ORDER BY bm.bmzt ASC");
            sql.setParam("hdid",hdId);
            sql.setParam("ghid",ghId);
            Pagination pagination = lxyBmService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);

        }catch (Exception e){
            // Any failure in building or paging the query gives a bare Result.error with no
            // detail.
            return Result.error();
        }

    }


    @At
    @ViReturn
    @RequiresPermissions("zgfw.lxy.xghsh")
    public Object sh(String hdid,String ghid,Integer bmzt,String[] users){
        // The ghid is checked once, and each update below is also filtered by that same ghid, so
        // no row of another ghid is touched.
        if (!lxyBmService.manages(ghid)) {
            return Result.error();
        }
        // A null users array changes nothing. Each user gets its own update, so a failure partway
        // through keeps the updates already made.
        if (users != null) {
            for (String user:users) {
                lxyBmService.update(Chain.make("bmzt",bmzt),Cnd.where("ghid","=",ghid).and("hdid","=",hdid).and("userid","=",user));
            }
        }
        return null;
    }
    @At
    @ViReturn
    @RequiresPermissions("zgfw.lxy.xghsh")
    public Object grsh(String hdid,String ghid,Integer bmzt,String userid){
        if (!lxyBmService.manages(ghid)) {
            return Result.error();
        }
        // Same update as sh, but for exactly one userid.
        lxyBmService.update(Chain.make("bmzt",bmzt),Cnd.where("ghid","=",ghid).and("hdid","=",hdid).and("userid","=",userid));
        return null;
    }
    @At
    @ViReturn
    @RequiresPermissions("zgfw.lxy.xghsh")
    public Object yjSh(NutMap[] maps){
        if (maps != null) {
            for (NutMap map :maps) {
                // For each submitted ghid and hdid pair, every row still at bmzt 3 moves to 5, and
                // rows in any other state are left alone.
                lxyBmService.update(Chain.make("bmzt",5),
                        Cnd.where("ghid","=",map.get("ghid")).and("hdid","=",map.get("hdid")).and("bmzt","=",3));
            }
        }
        return null;
    }
    @At
    @ViReturn
    @RequiresPermissions("zgfw.lxy.xghsh")
    public Object doDelete(String id, String unionid, String userid , String hdid) {
        // The unionid parameter is the ghid value checked here and used in the delete filter.
        if (!lxyBmService.manages(unionid)) {
            return Result.error();
        }
        // Both deletes run in one transaction, so if deleting the Lxy_grxx row throws, the lxy_bm
        // removal is rolled back too.
        Trans.exec(() -> {
            lxyBmService.clear(Cnd.where("userid", "=", userid).and("hdid", "=", hdid).and("ghid", "=", unionid));
            baseService.dao().delete(Lxy_grxx.class, id);
        });
        return null;
    }

}
