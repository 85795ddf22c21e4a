/*
 * Builds the dashboard to-do entries for child-survey reviews. Each entry carries a title, link,
 * icon, label and pending count. A sysadmin gets both the department-union and the school-union
 * entries, while other users get only those their roles allow. getUnitCount limits union chairs to
 * their own union, whereas getSchoolCount counts every record awaiting school review.
 */
package io.v.nutz.zgfw.controller.rxdj;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.rxdj.Fw_rxdj;

import java.util.ArrayList;
import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * @description: 待办任务
 **/
@IocBean
@Ok("json:full")
@At("/platform/rxdj/agent")
public class rxdjAgentController {
    @Inject
    private Vi vi;
    @Inject
    private BaseService baseService;
    /**
     * Each path serves both as the entry's link and as the key for looking up its icon.
     */
    private static final String UNIT = "/platform/zgfw/rxdj/sh/fghindex";
    private static final String SCHOOL = "/platform/zgfw/rxdj/sh/xghindex";

    @At
    @ViReturn
    public Object getAgenda() {
        String title = "【子女摸底调查】";
        List<NutMap> result = new ArrayList<>();
        if (ShiroUtil.hasAnyRoles("sysadmin")) {//超级管理员
            result.add(new NutMap().setv("title", title)
                    .setv("url", UNIT)
                    .setv("iconClass", vi.getIconByPath(UNIT))
                    .setv("label", "待部门工会审核")
                    .setv("number", getUnitCount()));
            result.add(new NutMap().setv("title", title)
                    .setv("url", SCHOOL)
                    .setv("iconClass", vi.getIconByPath(SCHOOL))
                    .setv("label", "待校工会审核")
                    .setv("number", getSchoolCount()));
        } else {
            // These two role checks are independent, so a user holding both H04 and A06 gets both
            // entries.
            if (ShiroUtil.hasAnyRoles("H04,gh01")) {//部门工会主席
                result.add(new NutMap().setv("title", title)
                        .setv("url", UNIT)
                        .setv("iconClass", vi.getIconByPath(UNIT))
                        .setv("label", "待部门工会审核")
                        .setv("number", getUnitCount()));
            }
            if (ShiroUtil.hasAnyRoles("A06,wyh02")) {//校工会主席
                result.add(new NutMap().setv("title", title)
                        .setv("url", SCHOOL)
                        .setv("iconClass", vi.getIconByPath(SCHOOL))
                        .setv("label", "待校工会审核")
                        .setv("number", getSchoolCount()));
            }
        }
        return result;
    }

    public Integer getUnitCount() {
        Cnd cnd = Cnd.NEW();
        // Callers without H04 or gh01, such as a sysadmin, count status-1 records across all
        // unions.
        if (ShiroUtil.hasAnyRoles("H04,gh01")) {
            cnd.and("dj_tbrfgh", "=", Vi.getUnionId());
        }
        cnd.and("dj_sqzt", "=", 1);
        return baseService.dao().count(Fw_rxdj.class, cnd);
    }

    public Integer getSchoolCount() {
        // Counts every status-2 record, with no union filter.
        return baseService.dao().count(Fw_rxdj.class,Cnd.where("dj_sqzt","=",2));
    }
}
