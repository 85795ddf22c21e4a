/*
 * Gives the school standing-committee review stage: applications at status 400 wait here, and a
 * review stores an Audit, links it to the application, and records the level and amount. Approval
 * moves the application to 500, the status the reading summary exports, and rejection moves it to
 * 450.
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

@At("/platform/fw/difficulty/schoolstanding")
@Ok("json:full")
@IocBean
public class SchoolStandingController {
    @Inject
    private ZgfwKnbfService zgfwKnbfService;
    @Inject
    private AuditService auditService;

    @At("")
    @Ok("beetl:/platform/fw/difficulty/schoolstanding.html")
    @RequiresPermissions("fw.difficulty.schoolstanding")
    public void index() {

    }

    @At
    @ViReturn
    @RequiresPermissions("fw.difficulty.schoolstanding")
    public Object pageData(Boolean isAudit, Integer year, String unitId, String unionId, PageForm page) {

        CndPlus cnd = CndPlus.create();
        // isAudit false lists applications waiting at status 400, and true lists those already
        // past this stage, with status above 400.
        cnd.and("sq.zt", (isAudit ? ">" : "="), 400);
        return zgfwKnbfService.pageData(cnd, page, year, unitId, unionId);
    }

    @At
    @ViReturn
    @RequiresPermissions("fw.difficulty.schoolstanding")
    public Object doReview(String id, boolean pass, Audit audit, String jb, String xghbzje) {
        // Auditor fields and time are taken from the current session and the server clock, not
        // from the request.
        audit.setAuditor(ShiroUtil.getPrincipalProperty("id").toString());
        audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        audit.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
        audit.setAuditTime(new Date());
        audit = auditService.insert(audit);
        Zgfw_knbf zgfw_knbf = zgfwKnbfService.fetch(id);
        zgfw_knbf.setSchool_standing_audit(audit.getId());
        zgfw_knbf.setJb(jb);
        zgfw_knbf.setXghbzje(xghbzje);
        // The status is always set here, unlike the manager review. Approval gives 500 and
        // rejection gives 450. Null jb or xghbzje leave the stored values, because
        // updateIgnoreNull skips nulls.
        zgfw_knbf.setZt(pass ? 500 : 450);
        zgfwKnbfService.updateIgnoreNull(zgfw_knbf);
        return null;
    }
}
