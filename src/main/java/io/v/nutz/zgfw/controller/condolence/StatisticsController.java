/*
 * Serves a statistics page for condolence records and two JSON endpoints behind the same
 * permission. condolencesType returns one row per condolence type with a count, and pageData
 * returns a paged, joined list of the records behind those counts. Both endpoints filter on
 * state_id 2040 and on an optional month range taken from yearMonth. pageData accepts only the
 * column names in COLUMNS for search and sort.
 */
package io.v.nutz.zgfw.controller.condolence;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.service.ViService;
import io.v.nutz.zgfw.model.condolence.CondolenceType;
import io.v.nutz.zgfw.service.CondolenceService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/fw/condolence/statistics")
@IocBean
@RequiresAuthentication
@Ok("json")
public class StatisticsController {

    /**
     * condolencesType runs its per-type count query through this service, and pageData pages the
     * record list through condolenceService.
     */
    @Inject("CondolenceType") private ViService<CondolenceType> condolenceTypeViService;
    @Inject private CondolenceService condolenceService;
    // 页面可选的查询、排序列
    private static final String[] COLUMNS = {"be.username", "be.loginname"};

    @At("")
    @Ok("beetl:/platform/zgfw/condolence/statistics.html")
    @RequiresPermissions("fw.condolence.statistics")
    public void index(){}

    /**
     * Each type row carries name, code and a value from a correlated subquery. yearMonth needs at
     * least two entries, a start month and an end month in '%Y-%m' text form. A one-element array
     * applies no month range.
     */
    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.statistics")
    public Object condolencesType(String[] yearMonth, String unionid, String type, String way){
        Cnd cnd = Cnd.NEW();
        // $yearCnd, $unionidCnd, $typeCnd and $wayCnd are spliced as text into the count subquery.
        // $condition receives cnd, which filters, groups and orders the outer join.
        Sql sql = Sqls.create("SELECT\n" +
                "\ttype.`name`,\n" +
                "\ttype.`code`,\n" +
                "\t(\n" +
                "\tSELECT\n" +
                "\t\tCOUNT(*)\n" +
                "\tFROM\n" +
                "\t\tcondolence con\n" +
                "\tWHERE\n" +
                "\t\ttype.id = con.type\n" +
                "\t\tAND $yearCnd\n" +
                "\t\t$unionidCnd\n" +
                "\t\t$typeCnd\n" +
                "\t\t$wayCnd\n" +
                "\t) `value`,\n" +
                "\tus.unionid\n" +
                "FROM\n" +
                "\tcondolence_type type\n" +
                "\tLEFT JOIN condolence con ON con.type = type.id\n" +
                "\tLEFT JOIN `user` us ON us.id = con.be_user $condition\n");

        // 次数只计审核完成的，月份范围同列表
        SqlExpressionGroup yearCnd = Cnd.exps("con.state_id", "=", 2040);
        // The range goes to both groups. cnd narrows the outer join rows, and yearCnd narrows what
        // the subquery counts. Both bounds are inclusive and compare as 'YYYY-MM' strings.
        if (yearMonth != null && yearMonth.length > 1){
            cnd.and("DATE_FORMAT ( con.apply_time,'%Y-%m' )", ">=", yearMonth[0]);
            cnd.and("DATE_FORMAT ( con.apply_time,'%Y-%m' )", "<=", yearMonth[1]);
            yearCnd.and("DATE_FORMAT ( con.apply_time,'%Y-%m' )", ">=", yearMonth[0]).and("DATE_FORMAT ( con.apply_time,'%Y-%m' )", "<=", yearMonth[1]);
        }
        // yearCnd is set even without a month range because the subquery text always contains "AND
        // $yearCnd". In that case it carries only the state filter.
        sql.setVar("yearCnd", yearCnd.setTop(false));
        // Each optional filter is escaped with Sqls.escapeSqlFieldValue and spliced as a quoted
        // literal. Each fragment carries its own leading AND so it can follow yearCnd.
        if (Strings.isNotBlank(unionid)){
            sql.setVar("unionidCnd", String.format("AND us.unionid = '%s' ", Sqls.escapeSqlFieldValue(unionid)));
        }

        if (Strings.isNotBlank(type)){
            sql.setVar("typeCnd", String.format("AND con.type = '%s' ", Sqls.escapeSqlFieldValue(type)));
        }
        if (Strings.isNotBlank(way)){
            sql.setVar("wayCnd", String.format("AND con.way = '%s' ", Sqls.escapeSqlFieldValue(way)));
        }

        cnd.and("con.state_id", "=", 2040);
        // Grouping by type.id collapses the joined condolence rows so each type appears once,
        // ordered by type.location.
        cnd.groupBy("type.id");
        cnd.asc("type.location");
        sql.setCondition(cnd);

        return condolenceTypeViService.list(sql);
    }

    /**
     * Adds type name, person, unit, union and state display fields to each condolence row. Uses
     * the same state filter as condolencesType.
     */
    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.statistics")
    public Object pageData(String unionid, String[] yearMonth, String type, String way, String searchName,
                           String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy){
        Sql sql = Sqls.create("SELECT\n" +
                "\tcon.*,\n" +
                "\ttype.`name` type_name,\n" +
                "\tbe.username be_username,\n" +
                "\tbe_unit.`name` be_unitname,\n" +
                "\tbe_union.unionname,\n" +
                "\tstate.state_name,\n" +
                "\tstate.state_color\n" +
                "FROM\n" +
                "\tcondolence con\n" +
                "\tLEFT JOIN sys_user be ON con.be_user = be.id\n" +
                "\tLEFT JOIN sys_unit be_unit ON be.unitid = be_unit.id\n" +
                "\tLEFT JOIN sys_union be_union ON be_unit.unionid = be_union.id\n" +
                "\tLEFT JOIN state state ON state.state_id = con.state_id\n" +
                "\tLEFT JOIN condolence_type type ON type.id=con.type $condition\n");

        Cnd cnd = Cnd.NEW();
        cnd.and("con.state_id", "=", "2040");
        if (yearMonth != null && yearMonth.length > 1) {
            Vi.cndPlus(cnd, "DATE_FORMAT ( con.apply_time,'%Y-%m' )", ">=", yearMonth[0]);
            Vi.cndPlus(cnd, "DATE_FORMAT ( con.apply_time,'%Y-%m' )", "<=", yearMonth[1]);
        }
        // Here unionid is matched against be_union.id through the unit chain, while
        // condolencesType matches it against us.unionid.
        Vi.cndPlus(cnd, "con.type", "=", type);
        Vi.cndPlus(cnd, "con.way", "=", way);
        Vi.cndPlus(cnd, "be_union.id", "=", unionid);
        // searchName and pageOrderName enter the SQL as column names, so they are used only when
        // isColumnName finds them. For example, searchName "be.username" adds a LIKE on keyword,
        // and any other name skips the search.
        if (Vi.isNotBlank(searchName, searchKeyword) && isColumnName(searchName)) {
            cnd.where().andLike(searchName, searchKeyword);
        }
        if (Vi.isNotBlank(pageOrderName, pageOrderBy) && isColumnName(pageOrderName)) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            // The default order puts lower state_id first, then the newest apply_time first.
            cnd.asc("con.state_id");
            cnd.desc("con.apply_time");
        }
        sql.setCondition(cnd);
        return condolenceService.listPage(pageNumber, pageSize, sql);
    }

    /**
     * Membership check of the given name against COLUMNS.
     */
    private static boolean isColumnName(String name) {
        return Lang.contains(COLUMNS, name);
    }
}
