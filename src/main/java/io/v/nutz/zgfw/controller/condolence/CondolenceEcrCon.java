/*
 * Serves the executive-chairman step of the condolence workflow: an index page, a paged list and a
 * review action. The list shows records whose state equals 2060, or is above 2060 when isAudit is
 * true. Each row carries the beneficiary and manager names, unit, union, state and type. doReview
 * stores the reviewer's Review row, links it to the record as executive_chairman_review, and sets
 * the state to 2080 on pass or 2070 otherwise.
 */
package io.v.nutz.zgfw.controller.condolence;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.Review;
import io.v.nutz.modules.services.ReviewService;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.condolence.Condolence;
import io.v.nutz.zgfw.service.CondolenceService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * Unlike the manager controller, there is no sysadmin-or-own filter on the list, so every record
 * at the matching state is shown.
 */
@IocBean
@At("/platform/fw/condolence/ecr")
@Ok("json")
@RequiresAuthentication
public class CondolenceEcrCon {
    @Inject
    private Vi vi;
    @Inject
    private CondolenceService condolenceService;
    @Inject
    private ReviewService reviewService;
    // 页面可选的查询、排序列
    private static final String[] COLUMNS = {"be.username", "be.loginname"};

    @RequiresPermissions("fw.condolence.ecr")
    @At("")
    @Ok("beetl:/platform/zgfw/condolence/ecr.html")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.ecr")
    public Object pageData(String unionid, Boolean isAudit, Integer year, String type, Integer way, String searchName, String searchKeyword, int pageNumber, int pageSize,
                           String pageOrderName, String pageOrderBy) {
        // This query reads users from sys_user and reaches the union through the beneficiary's
        // unit. That is why the union filter below uses be_union.id.
        Sql sql = Sqls.create("SELECT\n" +
                "\tcon.*,\n" +
                "\ttype.`name` type_name,\n" +
                "\tbe.username be_username,\n" +
                "\tman.username man_username,\n" +
                "\tbe_unit.`name` be_unitname,\n" +
                "\tbe_union.unionname,\n" +
                "\tstate.state_name,\n" +
                "\tstate.state_color\n" +
                "FROM\n" +
                "\tcondolence con\n" +
                "\tLEFT JOIN sys_user be ON con.be_user = be.id\n" +
                "\tLEFT JOIN sys_user man ON con.manager = man.id\n" +
                "\tLEFT JOIN sys_unit be_unit ON be.unitid = be_unit.id\n" +
                "\tLEFT JOIN sys_union be_union ON be_unit.unionid = be_union.id\n" +
                "\tLEFT JOIN state state ON state.state_id = con.state_id\n" +
                "\tLEFT JOIN condolence_type type ON type.id=con.type $condition\n");

        Cnd cnd = Cnd.NEW();
        // isAudit is a Boolean that is unboxed here, so a request without it throws before the
        // query runs. false selects state 2060 exactly and true selects every state above it.
        cnd.and("con.state_id", isAudit ? ">" : "=", 2060);
        Vi.cndPlus(cnd, "YEAR(con.apply_time)", "=", year);
        Vi.cndPlus(cnd, "con.type", "=", type);
        Vi.cndPlus(cnd, "con.way", "=", way);
        Vi.cndPlus(cnd, "be_union.id", "=", unionid);
        if (Vi.isNotBlank(searchName, searchKeyword) && Lang.contains(COLUMNS, searchName)) {
            cnd.where().andLike(searchName, searchKeyword);
        }
        if (Vi.isNotBlank(pageOrderName, pageOrderBy) && Lang.contains(COLUMNS, pageOrderName)) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            cnd.desc("con.apply_time");
        }
        sql.setCondition(cnd);
        return condolenceService.listPage(pageNumber, pageSize, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.ecr")
    public Object doReview(String id, boolean pass, Review review) {
        // Reviewer name and login come from the Shiro principal, and the time from the server, so
        // any values the client sends for them are overwritten.
        review.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        review.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
        review.setTime(DateUtil.getDate());
        // The review is inserted first because its generated id is what the record stores.
        review = reviewService.insert(review);
        Condolence condolence = condolenceService.fetch(id);
        condolence.setExecutive_chairman_review(review.getId());
        condolence.setState_id(pass ? "2080" : "2070");
        // Records the new state and review id.
        condolenceService.edit(condolence);
        return null;
    }
}
