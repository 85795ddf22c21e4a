/*
 * Handles the applicant side of a difficulty-assistance request: the form page, lookup of
 * candidate applicants within the caller's union, creating and editing a Zgfw_knbf record, and
 * loading the caller's profile for the form. doAdd and doEdit first store any submitted signature
 * as a Sys_signature and keep only its id on the record. They then set zt to 100, the code that
 * DifficultAgentController's department-union count looks for.
 */
package io.v.nutz.zgfw.controller.difficult;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.services.AuditService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.difficult.Zgfw_knbf;
import io.v.nutz.zgfw.service.ZgfwKnbfJtcyService;
import io.v.nutz.zgfw.service.ZgfwKnbfService;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json")
@At("/platform/fw/difficulty/apply")
public class DifficultyApply {

    @Inject
    private SysUserService sysUserService;
    @Inject
    private ZgfwKnbfService zgfwKnbfService;
    @Inject
    private ZgfwKnbfJtcyService zgfwKnbfJtcyService;
    @Inject
    private AuditService auditService;
    @Inject
    private SysSignatureService sysSignatureService;
    @Inject private Vi vi;
    @At("")
    @Ok("beetl:/platform/zgfw/difficulty/apply.html")
    @RequiresPermissions("difficulty.apply")
    public void index() {

    }

    /**
     * Matches key against username or loginname within the caller's union. The two LIKEs sit in
     * one group so their OR stays inside the union filter. Returns only the first page of ten
     * rows, and a blank key lists the first ten users of the union.
     */
    @At
    @ViReturn
    @RequiresPermissions("difficulty.apply")
    public Object querySqr(String key) {
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("SELECT\n" +
                "\tsu.id,\n" +
                "\tsu.username,su.birthday,\n" +
                "\tsu.loginname,su.mobile,su.sex,\n" +
                "\tun.`name` unit_name,\n" +
                "\tuni.unionname\n" +
                "FROM\n" +
                "\tsys_user su\n" +
                "\tLEFT JOIN sys_unit un ON un.id = su.unitid\n" +
                "\tLEFT JOIN sys_union uni ON uni.id = un.unionid $condition\n");
        cnd.and("uni.id", "=", vi.getUnionId());

        if (Strings.isNotBlank(key)) {
            SqlExpressionGroup group=new SqlExpressionGroup();
            group.orLike("su.username",key);
            group.orLike("su.loginname",key);
            cnd.and(group);
        }

        sql.setCondition(cnd);
        return sysUserService.listPage(1, 10, sql).getList();
    }


    /**
     * The signature text is replaced by the id of a new Sys_signature row. sqr is always the
     * logged-in user's id and sqsj the current date, whatever the form sent.
     */
    @At
    @ViReturn
    @RequiresPermissions("difficulty.apply")
    public Object doAdd(Zgfw_knbf knbf){
        if(Strings.isNotBlank(knbf.getApplicantsign())){
          knbf.setApplicantsign(sysSignatureService.insert(new Sys_signature(knbf.getApplicantsign())).getId());
        }
        knbf.setZt(100);
        knbf.setSqr(ShiroUtil.getPrincipalProperty("id").toString());
        knbf.setSqsj(DateUtil.getDate());
        zgfwKnbfService.insert(knbf);
        return Result.success();
    }

    /**
     * Only records that pass zgfwKnbfService.isOwn can be edited. zt is reset to 100, so an edited
     * request goes back to the first review stage. updateIgnoreNull leaves columns whose fields
     * are null unchanged.
     */
    @At
    @ViReturn
    @RequiresPermissions("difficulty.apply")
    public Object doEdit(Zgfw_knbf knbf){
        if (!zgfwKnbfService.isOwn(knbf.getId())) {
            return Result.error();
        }
        if(Strings.isNotBlank(knbf.getApplicantsign())){
            knbf.setApplicantsign(sysSignatureService.insert(new Sys_signature(knbf.getApplicantsign())).getId());
        }
        knbf.setZt(100);
        zgfwKnbfService.updateIgnoreNull(knbf);
        return Result.success();
    }


    @At
    @ViReturn
    @RequiresPermissions("difficulty.apply")
    public Object getUserData(){
        Sql sql=Sqls.create("SELECT\n" +
                "\tu.id,\n" +
                "\tu.loginname,\n" +
                "\tu.username,\n" +
                "\tu.idcard,\n" +
                "\tu.nation,\n" +
                "\tu.political,\n" +
                "\tu.birthday,\n" +
                "\tu.sex,\n" +
                "\tu.jobTitle,\n" +
                "\tu.position,\n" +
                "\tu.bank_number AS yhkh,\n" +
                "\tun.`name` unitname\n" +
                "FROM\n" +
                "\tsys_user u\n" +
                "\tLEFT JOIN sys_unit un ON u.unitid = un.id\n" +
                "\tWHERE u.id = @id\n").setParam("id",ShiroUtil.getPrincipalProperty("id").toString());
        return Result.success().addData(sysUserService.list(sql).get(0));
    }

}
