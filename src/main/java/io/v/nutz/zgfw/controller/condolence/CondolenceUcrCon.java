package io.v.nutz.zgfw.controller.condolence;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.Review;
import io.v.nutz.modules.services.ReviewService;
import io.v.nutz.sys.models.User;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.todoTask.TodoTask;
import io.v.nutz.todoTask.TodoTaskEnum;
import io.v.nutz.todoTask.TodoTaskInterface;
import io.v.nutz.web.commons.base.Globals;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.condolence.Condolence;
import io.v.nutz.zgfw.service.CondolenceService;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At({"/platform/fw/condolence/ucr", "/platform/fw/condolence/ucr/union"})
@IocBean
@RequiresAuthentication
@Ok("json")
public class CondolenceUcrCon {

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
    @Ok("beetl:/platform/zgfw/condolence/ucr.html")
    @RequiresPermissions("fw.condolence.ucr")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.ucr")
    public Object pageData(String year, String unitId, String unionId, Boolean isAudit,String type, String way, String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {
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
        // isAudit is unboxed here, so it must be supplied: false keeps rows at exactly 2000, true
        // keeps rows with a higher state id.
        cnd.and("con.state_id", isAudit ? ">" : "=", 2000);
        // Only sysadmin sees every union; the unionId filter below is ANDed, so it can only narrow
        // this further.
        if (!ShiroUtil.hasAnyRoles("sysadmin")) {
            cnd.and("be.unionid", "=", vi.getUnionId());
        }
        // Here year arrives as a String and is compared against YEAR(con.apply_time).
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
    @RequiresPermissions("fw.condolence.ucr")
    public Object doEdit(String id) {
        // A mismatch returns an error Result before anything is written.
        if (!condolenceService.inMyUnion(id, "be_unionid")) {
            return Result.error();
        }
        // The Chain update sets only state_id to 2000 on the matching id and leaves other columns
        // alone.
        condolenceService.update(Chain.make("state_id", 2000), Cnd.where("id", "=", id));
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.ucr")
    public Object doReview(String id, Integer pass, Review review) {
        if (!condolenceService.inMyUnion(id, "be_unionid")) {
            return Result.error();
        }
        // Reviewer login name, user name and time come from the session and replace whatever the
        // request put into those fields.
        review.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        review.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
        review.setTime(DateUtil.getDate());
        // The insert result is kept so that its generated id can be linked into
        // union_chairman_review.
        review= reviewService.insert(review);
        Condolence condolence = condolenceService.fetch(id);
        condolence.setUnion_chairman_review(review.getId());
        // pass 1 gives 2010, pass 2 gives 1990 and any other value gives 2012; pass is unboxed
        // here, so null throws.
        if (pass == 1) {
            condolence.setState_id("2010");
        } else if(pass==2){
            condolence.setState_id("1990");
        }else{
            condolence.setState_id("2012");
        }
        condolenceService.edit(condolence);
        // forward to the party organization reviewers of the applicant's unit
        if (pass != 1&&pass != 2) {
            // The manager user's unit decides who receives the task: users of that unit holding
            // the given role id.
            User sysUser = dao.fetch(User.class, Cnd.where("id", "=", condolence.getManager()));
            Sql sql = Sqls.create("SELECT\n" +
                    "\tsu.loginname,\n" +
                    "\tsu.username\n" +
                    "FROM\n" +
                    "\tsys_user_role sur\n" +
                    "\tLEFT JOIN sys_user su ON su.id = sur.userId\n" +
                    "WHERE\n" +
                    "\tsur.roleId = @roleId\n" +
                    "\tAND su.unitid = @unitId\n");
            sql.setParam("roleId", "428969eb99ff4b76883d83f847ee96a5").setParam("unitId", sysUser.getUnitid());
            List<NutMap> mapList = sysUserService.listMap(sql);
            // When nobody in that unit holds the role, no task is pushed.
            if (Lang.isNotEmpty(mapList)) {
                List<TodoTask.Processor> processors = new ArrayList<>();
                mapList.forEach(v -> {
                    TodoTask.Processor pro = new TodoTask.Processor();
                    pro.setProcessorId(v.getString("loginname"));
                    processors.add(pro);
                });
                TodoTask todoTask = new TodoTask();
                // Each pushed task gets a fresh id built from a random UU16.
                todoTask.setTaskId(TodoTaskInterface.createTaskId(R.UU16()));
                todoTask.setSubject("【职工慰问】" + sysUser.getUsername() + "--慰问申请");
                todoTask.setInitiatorId(sysUser.getLoginname());
                // The PC link opens the fr list and the mobile link opens the audit page; bizType
                // labels this step so that the next stage can find and complete it.
                todoTask.setPcViewUrl(Globals.AppDomain + "/platform/fw/condolence/fr");
                todoTask.setH5ViewUrl(Globals.AppDomain + "/mobile/condolence/audit");
                todoTask.setBizId(condolence.getId());
                todoTask.setBizType("慰问申请二级单位党组织审核");
                todoTask.setStatus(TodoTaskEnum.TaskStatus.ACTIVE.name());
                todoTask.setCreateTime(cn.hutool.core.date.DateUtil.now());
                todoTask.setProcessors(processors);
                todoTaskInterface.pushTask(todoTask);
            }
        }
        // This runs whatever pass was. The department union task for this application, if one
        // exists, is marked COMPLETE with the caller as processor.
        TodoTask todoTask = dao.fetch(TodoTask.class, Cnd.where("bizId", "=", condolence.getId()).and("bizType", "=", "慰问申请部门工会审核"));
        if (todoTask != null) {
            todoTask.setProcessorId(ShiroUtil.getPrincipalProperty("loginname").toString());
            todoTask.setStatus(TodoTaskEnum.TaskStatus.COMPLETE.name());
            todoTaskInterface.updateTask(todoTask);
        }
        return null;
    }
}
