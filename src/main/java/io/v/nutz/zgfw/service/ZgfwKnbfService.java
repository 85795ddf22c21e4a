/*
 * Queries and writes hardship-assistance applications. A shared SELECT joins each application to
 * its applicant, the applicant's union and the person helped, and both the paged list and the
 * detail view build on it. insert is overridden to store family members too, and isOwn limits
 * access to the applicant or the person helped.
 */
package io.v.nutz.zgfw.service;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.difficult.Zgfw_knbf;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;

import java.util.List;

@IocBean(args = {"refer:dao"})
public class ZgfwKnbfService extends BaseServiceImpl<Zgfw_knbf> {

    // Conditions, search names and sort names must use the aliases sq, sqr, un and bbz; un is
    // joined so that filters can reach the union.
    private static final String SELECT = "SELECT sq.*, sqr.username sqr_username, sqr.unionid sqr_unionid, bbz.username, bbz.loginname, bbz.sex,"
            + " bbz.birthday, bbz.mobile, bbz.jobTitle, bbz.position, bbz.unitname, bbz.unionname"
            + " FROM zgfw_knbf sq LEFT JOIN `user` sqr ON sqr.id = sq.sqr LEFT JOIN sys_union un ON un.id = sqr.unionid"
            + " LEFT JOIN `user` bbz ON bbz.id = sq.bbzrusername";

    public ZgfwKnbfService(Dao dao) {
        super(dao);
    }

    // 连同家庭成员一起插入
    @Override
    public <T> T insert(T knbf) {
        // Writes the object and then its jtcy list, with each member linked back through sqid.
        return dao().insertWith(knbf, "jtcy");
    }

    // 申请分页；条件里 sq 为申请，sqr 为申请人，un 为申请人所在工会
    public Object pageData(CndPlus cnd, PageForm page, Integer year, String unitId, String unionId) {
        // The year is matched against YEAR(sq.sqsj), the year part of the application time.
        cnd.andExcludeEmpty("YEAR(sq.sqsj)", "=", year);
        cnd.andExcludeEmpty("sqr.unitid", "=", unitId);
        cnd.andExcludeEmpty("un.id", "=", unionId);
        // The search column is spliced into the SQL, so it must look like name or alias.name, for
        // example bbz.username. The keyword is wrapped as %keyword% so any value containing it
        // matches.
        if (Strings.isNotBlank(page.getSearchName()) && Strings.isNotBlank(page.getSearchKeyword())
                && page.getSearchName().matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?")) {
            cnd.and(page.getSearchName(), "like", "%" + page.getSearchKeyword() + "%");
        }
        // Sort names may use only letters, digits, underscores and dots; a blank or other value
        // falls back to newest application first.
        if (Strings.isNotBlank(page.getPageOrderName()) && page.getPageOrderName().matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            cnd.orderBy(page.getPageOrderName(), PageUtil.getOrder(page.getPageOrderBy()));
        } else {
            cnd.desc("sq.sqsj");
        }
        // $condition is replaced by the WHERE and ORDER BY that cnd produces.
        Sql sql = Sqls.create(SELECT + " $condition");
        sql.setCondition(cnd);
        // The page size is 10 when none is given.
        return listPage(page.getPageNumber(), page.getPageSize() == null ? 10 : page.getPageSize(), sql);
    }

    // 申请详情：带被帮扶人、申请人签字（app）和审核记录（upa 部门工会，sma 校工会，sua 常务副主席）
    public Record findOne(String id) {
        // Uses the same SELECT as the list so the detail has the same fields.
        List<Record> rows = list(Sqls.create(SELECT + " WHERE sq.id = @id").setParam("id", id));
        if (rows.isEmpty()) {
            return null;
        }
        Record record = rows.get(0);
        // Stores the signature record as app and the three audits as upa, sma and sua, next to the
        // original id columns.
        record.set("app", fetchById(Sys_signature.class, record.getString("applicantsign")));
        record.set("upa", fetchById(Audit.class, record.getString("union_president_audit")));
        record.set("sma", fetchById(Audit.class, record.getString("school_manager_audit")));
        record.set("sua", fetchById(Audit.class, record.getString("school_standing_audit")));
        return record;
    }

    // 与“我的困难帮扶”列表同一规则：本人申请或本人为被帮扶人（系统管理员不限）
    public boolean isOwn(String id) {
        String me = ShiroUtil.getPrincipalProperty("id").toString();
        // Example: for user u7 the count includes rows where sqr or bbzrusername is u7; the OR is
        // grouped so the id filter applies to both.
        return ShiroUtil.hasAnyRoles("sysadmin") || count(Cnd.where("id", "=", id).and(Cnd.exps("sqr", "=", me).or("bbzrusername", "=", me))) > 0;
    }
}
