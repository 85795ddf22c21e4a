package io.v.nutz.zgfw.controller.condolence;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.Review;
import io.v.nutz.modules.services.ReviewService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.todoTask.TodoTask;
import io.v.nutz.todoTask.TodoTaskEnum;
import io.v.nutz.todoTask.TodoTaskInterface;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.condolence.Condolence;
import io.v.nutz.zgfw.service.CondolenceService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 校工会
 */
@IocBean
@At({"/platform/fw/condolence/vcr", "/platform/fw/condolence/vcr/school"})
@RequiresAuthentication
@Ok("json")
public class CondolenceVcrCon {

    @Inject
    private Vi vi;

    @Inject
    private Dao dao;

    @Inject
    private SysUserService sysUserService;

    @Inject
    private TodoTaskInterface todoTaskInterface;

    @Inject
    private CondolenceService condolenceService;

    @Inject
    private ReviewService reviewService;
    // 页面可选的查询、排序列
    private static final String[] COLUMNS = {"be.username", "be.loginname"};

    @At("")
    @Ok("beetl:/platform/zgfw/condolence/vcr.html")
    @RequiresPermissions("fw.condolence.vcr")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.vcr")
    public Object pageData(String unitId, String unionId,Boolean isAudit, Integer year,String type, String way, String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {
        Sql sql = Sqls.create("SELECT\n" +
                "\tcon.*,\n" +
                "\ttype.`name` type_name,\n" +
                "\tbe.username be_username,\n" +
                "\tbe.loginname be_loginname,\n" +
                "\tsqr.username sqr_username,\n" +
                " \tbe.unitname be_unitname,\n" +
                " \tbe.unionname be_unionname,\n" +
                "\tstate.state_name,\n" +
                "\tstate.state_color\n" +
                "FROM\n" +
                "\tcondolence con\n" +
                "\tLEFT JOIN `user` be ON con.be_user = be.id\n" +
                "    LEFT JOIN `user` sqr ON con.manager= sqr.id\n" +
                "\tLEFT JOIN state state ON state.state_id = con.state_id\n" +
                "\tLEFT JOIN condolence_type type ON type.id=con.type $condition\n");
        Cnd cnd = Cnd.NEW();
        // isAudit must be non-null; false shows rows at exactly 2020, true shows rows with a
        // higher state id.
        cnd.and("con.state_id", isAudit ? ">" : "=", 2020);
        // Here year is an Integer, unlike the department union list where it is a String.
        vi.cndPlus(cnd, "YEAR(con.apply_time)", "=", year);
        vi.cndPlus(cnd, "con.type", "=", type);
        vi.cndPlus(cnd, "con.way", "=", way);
        vi.cndPlus(cnd, "be.unitid", "=", unitId);
        vi.cndPlus(cnd, "be.unionid", "=", unionId);
        if (vi.isNotBlank(searchName, searchKeyword) && Lang.contains(COLUMNS, searchName)) {
            cnd.where().andLike(searchName, searchKeyword);
        }
        if (vi.isNotBlank(pageOrderName, pageOrderBy) && Lang.contains(COLUMNS, pageOrderName)) {
            cnd.orderBy(pageOrderName, pageOrderBy);
        } else {
            cnd.desc("con.apply_time");
        }
        sql.setCondition(cnd);
        return condolenceService.listPage(pageNumber, pageSize, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.vcr")
    public Object doReview(String id, Integer pass, Review review, double money) {
        // Identity and time come from the session and replace any values sent with the request.
        review.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        review.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
        review.setTime(DateUtil.getDate());
        review = reviewService.insert(review);
        Condolence condolence = condolenceService.fetch(id);
        // The money parameter overwrites the application's amount on every review, whatever pass
        // is.
        condolence.setMoney(money);
        condolence.setVice_chairman_review(review.getId());
        // pass 1 gives 2030, pass 2 gives 1995 and any other value gives 2040; null pass throws on
        // unboxing.
        if (pass == 1) {
            condolence.setState_id("2030");
        } else if (pass == 2) {
            condolence.setState_id("1995");
        }else{
            condolence.setState_id("2040");
        }
        // updateIgnoreNull skips fields that are null on the entity, so only set values are
        // written.
        condolenceService.updateIgnoreNull(condolence);
        // This runs for every outcome and only completes the school union task; no new task is
        // pushed from this step.
        TodoTask todoTask = dao.fetch(TodoTask.class, Cnd.where("bizId", "=", condolence.getId()).and("bizType", "=", "慰问申请校工会审核"));
        if (todoTask != null) {
            todoTask.setProcessorId(ShiroUtil.getPrincipalProperty("loginname").toString());
            todoTask.setStatus(TodoTaskEnum.TaskStatus.COMPLETE.name());
            todoTaskInterface.updateTask(todoTask);
        }
        return null;
    }
}
