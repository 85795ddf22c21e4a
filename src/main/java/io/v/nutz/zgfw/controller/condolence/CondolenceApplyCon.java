/*
 * Handles condolence applications under two URL prefixes: it renders the apply page, searches
 * users to apply for, loads one user's profile, and saves applications. On a first save it stamps
 * the manager, apply time and state 2000, persists the record, then pushes a to-do task to users
 * holding a fixed role in the manager's union. On a later save it checks ownership and updates
 * only non-null fields. User search and getUserData both limit callers without sysadmin to their
 * own union.
 */
package io.v.nutz.zgfw.controller.condolence;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.User;
import io.v.nutz.sys.services.SysSignatureService;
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
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * Both prefixes map to the same methods, and every method requires an authenticated user.
 */
@IocBean
@At({"/platform/fw/condolence/apply", "/platform/fw/condolence/applyWrite"})
@RequiresAuthentication
@Ok("json")
public class CondolenceApplyCon {
    @Inject
    private Vi vi;

    @Inject
    private CondolenceService condolenceService;

    @Inject
    private Dao dao;

    @Inject
    private TodoTaskInterface todoTaskInterface;

    @Inject
    private SysSignatureService sysSignatureService;
    @Inject
    protected SysUserService sysUserService;

    @At("")
    @Ok("beetl:/platform/zgfw/condolence/apply.html")
    @RequiresPermissions("fw.condolence.apply")
    public void index() {

    }

    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.apply")
    public Object queryUser(String query) {
        // $condition receives the union filter and the name match as a single WHERE clause.
        Sql sql = Sqls.create("SELECT * from user u $condition");
        Cnd cnd = Cnd.NEW();
        if (!ShiroUtil.hasAnyRoles("sysadmin")) {
            cnd.and("u.unionid", "=", vi.getUnionId());
        }
        // Grouping puts the two ORs in one bracket, so the union filter applies to both the
        // username and the loginname match.
        SqlExpressionGroup group = new SqlExpressionGroup();
        group.orLike("u.username", query);
        group.orLike("u.loginname", query);
        cnd.and(group);
        sql.setCondition(cnd);
        // Only the first page of 50 matching users is returned, as maps.
        return condolenceService.listPageMap(1, 50, sql).getList();
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.condolence.apply")
    public Object doAdd(@Param("data") Condolence condolence, String sign) {
        // files_num stores the attachment count as a string, for example 3 files gives "3", and a
        // null or empty list gives "0".
        List<Sys_file> files = condolence.getFiles();
        if (Lang.isEmpty(files)) {
            condolence.setFiles_num("0");
        } else {
            condolence.setFiles_num(String.valueOf(files.size()));
        }
        // A signature is saved as its own Sys_signature record first, and only its id is kept on
        // the condolence.
        if (Strings.isNotBlank(sign)) {
            condolence.setManager_sign(sysSignatureService.insert(new Sys_signature(sign)).getId());
        }
        // The manager is set to the current user on both insert and update.
        condolence.setManager(ShiroUtil.getPrincipalProperty("id").toString());
        // A blank id means a new application; otherwise the record is updated.
        if (StrUtil.isBlank(condolence.getId())) {
            condolence.setApply_time(DateUtil.getDate());
            if (ShiroUtil.hasAnyRoles("H04,gh01")) {
                condolence.setState_id("2040");
            }
            // New records end with state 2000, the state that the agenda counts as awaiting
            // department-union review.
            condolence.setState_id("2000");
            condolenceService.add(condolence);
            // The manager's user row supplies the union used to pick the task recipients and the
            // name shown in the task subject.
            User sysUser = dao.fetch(User.class, Cnd.where("id", "=", condolence.getManager()));

            // Selects the loginnames of users holding the given role id within the same union;
            // both values are bound as @ parameters.
            Sql sql = Sqls.create("SELECT\n" +
                    "\tsu.loginname,\n" +
                    "\tsu.username\n" +
                    "FROM\n" +
                    "\tsys_user_role sur\n" +
                    "\tLEFT JOIN sys_user su ON su.id = sur.userId\n" +
                    "WHERE\n" +
                    "\tsur.roleId = @roleId\n" +
                    "\tAND sur.unionid = @unionId\n")
                    .setParam("roleId", "5d342e614e9a48288d50154bcdcc75d3")
                    .setParam("unionId",sysUser.getUnionid());
            List<NutMap> mapList = sysUserService.listMap(sql);
            // When no recipient is found, no task is pushed, but the application is still saved.
            if (Lang.isNotEmpty(mapList)) {
                List<TodoTask.Processor> processors = new ArrayList<>();
                mapList.forEach(v -> {
                    TodoTask.Processor pro = new TodoTask.Processor();
                    // Recipients are identified to the to-do system by loginname.
                    pro.setProcessorId(v.getString("loginname"));
                    processors.add(pro);
                });
                TodoTask todoTask = new TodoTask();
                // Task id is derived from a random 16-character UU16 string through createTaskId.
                todoTask.setTaskId(TodoTaskInterface.createTaskId(R.UU16()));
                todoTask.setSubject("【职工慰问】" + sysUser.getUsername() + "--慰问申请");
                todoTask.setInitiatorId(sysUser.getLoginname());
                // PC and mobile links both lead to the department-union review pages.
                todoTask.setPcViewUrl(Globals.AppDomain + "/platform/fw/condolence/ucr/union");
                todoTask.setH5ViewUrl(Globals.AppDomain + "/mobile/condolence/audit");
                todoTask.setBizId(condolence.getId());
                todoTask.setBizType("慰问申请部门工会审核");
                todoTask.setStatus(TodoTaskEnum.TaskStatus.ACTIVE.name());
                todoTask.setCreateTime(cn.hutool.core.date.DateUtil.now());
                todoTask.setProcessors(processors);
                todoTaskInterface.pushTask(todoTask);
            }
        } else {
            // An update is refused with an error result unless isOwn accepts the id.
            if (!condolenceService.isOwn(condolence.getId())) {
                return Result.error();
            }
            if (ShiroUtil.hasAnyRoles("H04,gh01")) {
                condolence.setState_id("2040");
            }
            condolence.setState_id("2000");
            // Fields left null in the submitted object keep their stored values.
            condolenceService.updateIgnoreNull(condolence);
        }
        return null;
    }

    @At
    @RequiresPermissions("fw.condolence.apply")
    public Object getUserData(String userId) {
        // 与 queryUser 同一范围：非管理员只看本工会的人
        User user = dao.fetch(User.class, Cnd.where("id", "=", userId));
        // A caller without sysadmin gets an error when the user is missing or belongs to another
        // union, for example a caller in union X asking for a user in union Y.
        if (!ShiroUtil.hasAnyRoles("sysadmin") && (user == null || !Strings.equals(vi.getUnionId(), user.getUnionid()))) {
            return Result.error();
        }
        // Joins the unit so that the user row also carries unitname.
        Sql sql = Sqls.create("SELECT us.*,\n" +
                "unit.id,\n" +
                "unit.`name` as unitname\n" +
                "FROM sys_user us LEFT JOIN sys_unit unit ON us.unitid=unit.id WHERE us.id=@userId\n");
        sql.setParam("userId", userId);
        // The first returned row is wrapped as the data of a success result.
        return Result.success().addData(sysUserService.list(sql).get(0));
    }
}
