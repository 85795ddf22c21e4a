/*
 * Serves the union chairman's review step for hardship-assistance applications, limited to the
 * user's own union unless the user holds the sysadmin role. pageData filters by union and by
 * status zt around 100. doReview and doEdit first apply the same union rule through inMyUnion and
 * return Result.error() when it fails. doReview stores a new Audit filled from the Shiro session,
 * links it to the application and sets zt from the pass code. doEdit puts zt back to 100, which
 * returns the application to the pending list.
 */
package io.v.nutz.zgfw.controller.difficult;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.modules.services.AuditService;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.difficult.Zgfw_knbf;
import io.v.nutz.zgfw.service.ZgfwKnbfService;

import java.util.Date;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/fw/difficulty/unionchairman")
@Ok("json:full")
@IocBean
public class UnionChairmanController {


    @Inject
    private ZgfwKnbfService zgfwKnbfService;
    @Inject
    private AuditService auditService;
    /**
     * Supplies the current user's union id, used both for list filtering and for the per-record
     * check in inMyUnion.
     */
    @Inject
    private Vi vi;

    @At("")
    @Ok("beetl:/platform/zgfw/difficulty/unionchairman.html")
    @RequiresPermissions("fw.difficulty.unionchairman")
    public void index() {

    }

    /**
     * 困难补扶列表
     *
     * @param isAudit
     * @return
     */
    @At
    @ViReturn
    @RequiresPermissions("fw.difficulty.unionchairman")
    public Object pageData(Boolean isAudit, Integer year, String unitId, String unionId, PageForm page) {
        CndPlus cnd = CndPlus.create();
        // Non-sysadmin users see only applications whose un.id equals their own union id. Sysadmin
        // gets no union filter.
        if (!ShiroUtil.hasAnyRoles("sysadmin")) {
            cnd.and("un.id", "=", vi.getUnionId());
        }
        // isAudit true lists records with zt above 100, false those at exactly 100. A null isAudit
        // throws when unboxed.
        cnd.and("sq.zt", isAudit ? ">" : "=", 100);
        return zgfwKnbfService.pageData(cnd, page, year, unitId, unionId);
    }

    /**
     * 将状态重置为100
     *
     * @param id
     * @return
     */
    @At
    @ViReturn
    @RequiresPermissions("fw.difficulty.unionchairman")
    public Object doEdit(String id) {
        // Applies the same union rule as the list, so posting the id of another union's record
        // directly is refused.
        if (!inMyUnion(id)) {
            return Result.error();
        }
        // Only the zt column is updated, matched by id. The stored union_president_audit link
        // stays as it was.
        zgfwKnbfService.update(Chain.make("zt", 100), Cnd.where("id", "=", id));
        return null;
    }


    /**
     * 工会主席审核
     *
     * @param id
     * @param audit
     * @return
     */
    @At
    @ViReturn
    @RequiresPermissions("fw.difficulty.unionchairman")
    public Object doReview(String id, Integer pass, Audit audit) {
        if (!inMyUnion(id)) {
            return Result.error();
        }
        audit.setAuditor(ShiroUtil.getPrincipalProperty("id").toString());
        audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        audit.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
        audit.setAuditTime(new Date());  // 审核日期
        audit = auditService.insert(audit);
        Zgfw_knbf zgfw_knbf = zgfwKnbfService.fetch(id);
        // pass 1 gives 150, 2 gives 95, any other value gives 200. Only 150 and 200 are above 100,
        // so after pass 2 the record appears in neither list of this controller. pass must not be
        // null, since comparing it with 1 unboxes it.
        if (pass == 1) {
            zgfw_knbf.setZt(150);
        } else if (pass == 2) {
            zgfw_knbf.setZt(95);
        } else {
            zgfw_knbf.setZt(200);
        }
        // The id returned by the Audit insert links this review to the application.
        zgfw_knbf.setUnion_president_audit(audit.getId());
        zgfwKnbfService.updateIgnoreNull(zgfw_knbf);
        return null;
    }

    /**
     * 与列表同一规则：申请人在本人所在工会（系统管理员不限）
     */
    private boolean inMyUnion(String id) {
        // A missing record yields false, so an unknown id is refused like one from another union.
        // The union compared is the record's sqr_unionid column.
        Record record = zgfwKnbfService.findOne(id);
        return record != null && (ShiroUtil.hasAnyRoles("sysadmin") || Strings.equals(record.getString("sqr_unionid"), vi.getUnionId()));
    }

}
