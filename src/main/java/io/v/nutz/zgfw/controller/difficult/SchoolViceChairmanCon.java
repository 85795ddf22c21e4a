/*
 * Serves the school vice chairman's review step for hardship-assistance applications: a page, a
 * list split on the application status zt around 300, and a review action. doReview records the
 * reviewer and time in a new Audit row. It then links that row to the application and sets zt to
 * 500 on pass or 350 otherwise. Both values exceed 300, so a reviewed application leaves the
 * pending list and appears in the isAudit list.
 */
package io.v.nutz.zgfw.controller.difficult;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.modules.services.AuditService;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.difficult.Zgfw_knbf;
import io.v.nutz.zgfw.service.ZgfwKnbfService;

import java.util.Date;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 *
 * 困难帮扶
 */
@At("/platform/fw/difficulty/schoolvicechairman")
@Ok("json:full")
@IocBean
public class SchoolViceChairmanCon {


    @Inject
    private ZgfwKnbfService zgfwKnbfService;
    @Inject
    private AuditService auditService;

    @At("")
    @Ok("beetl:/platform/fw/difficulty/schoolvicechairman.html")
    @RequiresPermissions("fw.difficulty.schoolvicechairman")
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
    @RequiresPermissions("fw.difficulty.schoolvicechairman")
    public Object pageData(Boolean isAudit, Integer year, String unitId, String unionId, PageForm page) {
        CndPlus cnd = CndPlus.create();
        // isAudit true lists records whose sq.zt is above 300, false those at exactly 300. A null
        // isAudit throws when unboxed. The "sq" alias must match the query built by
        // zgfwKnbfService.pageData.
        cnd.and("sq.zt", isAudit ? ">" : "=", 300);
        return zgfwKnbfService.pageData(cnd, page, year, unitId, unionId);
    }

    /**
     * 副主席审核
     *
     * @param id
     * @param audit
     * @return
     */
    @At
    @ViReturn
    @RequiresPermissions("fw.difficulty.schoolvicechairman")
    public Object doReview(String id, boolean pass, Audit audit) {
        // Auditor id, login name and user name come from the Shiro principal after binding, so any
        // values sent with the form are replaced.
        audit.setAuditor(ShiroUtil.getPrincipalProperty("id").toString());
        audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        audit.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
        audit.setAuditTime(new Date());  // 审核日期

        // The Audit is inserted before the application is touched, because the id it returns is
        // what gets stored as school_vice_chairman_audit.
        audit = auditService.insert(audit);
        Zgfw_knbf zgfw_knbf = zgfwKnbfService.fetch(id);
        zgfw_knbf.setSchool_vice_chairman_audit(audit.getId());
        // Example: pass true gives 500, false gives 350.
        zgfw_knbf.setZt(pass ? 500 : 350);

        zgfwKnbfService.updateIgnoreNull(zgfw_knbf);
        return null;
    }


}
