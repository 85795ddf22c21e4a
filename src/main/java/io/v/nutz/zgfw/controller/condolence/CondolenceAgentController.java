/*
 * Builds the condolence agenda: four review-stage entries, each with a title, URL, icon, label and
 * the count of condolence rows in one state_id (2000, 2012, 2020, 2050). Only the entries whose
 * URL equals a menu href of the current user are kept. The first two counts join the applicant's
 * user row and are limited to the caller's union unless the caller has sysadmin or A06. The last
 * two count every row.
 */
package io.v.nutz.zgfw.controller.condolence;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.sys.models.Sys_menu;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.service.CondolenceService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/condolence/agent")
public class CondolenceAgentController {

    @Inject
    private Vi vi;

    @Inject
    private CondolenceService condolenceService;

    /**
     * These URLs also act as the menu hrefs that decide whether each entry is shown.
     */
    private final static String UCR = "/platform/fw/condolence/ucr/union";
    private final static String FR = "/platform/fw/condolence/fr";
    private final static String VCR = "/platform/fw/condolence/vcr/school";
    private final static String ECR = "/platform/fw/condolence/ecr";

    @At
    @ViReturn
    public Object getAgenda() {
        // The same title prefix tags all four entries.
        String title = "【职工慰问】";

        List<NutMap> result = new ArrayList<>();

        result.add(new NutMap().setv("title", title)
                .setv("url", UCR)
                .setv("iconClass", vi.getIconByPath(UCR))
                .setv("label", "待部门工会审核")
                .setv("number", getUcrCount()));

        result.add(new NutMap().setv("title", title)
                .setv("url", FR)
                .setv("iconClass", vi.getIconByPath(FR))
                .setv("label", "待二级党组织审核")
                .setv("number", getFrCount()));

        result.add(new NutMap().setv("title", title)
                .setv("url", VCR)
                .setv("iconClass", vi.getIconByPath(VCR))
                .setv("label", "待校工会审核")
                .setv("number", getVcrCount()));

        result.add(new NutMap().setv("title", title)
                .setv("url", ECR)
                .setv("iconClass", vi.getIconByPath(ECR))
                .setv("label", "待工会常务副主席审核")
                .setv("number", getEcrCount()));

        // When there is no principal, a new Sys_user stands in, so getMenus is called on a
        // non-null object.
        Sys_user user = (Sys_user) ShiroUtil.getPrincipal();
        List<Sys_menu> menus = Optional.ofNullable(user)
                .orElse(new Sys_user()).getMenus();
        // keep only entries whose url is one of the current user's menus
        return result.stream()
                .filter(v -> Strings.isNotBlank(v.getString("url"))
                        && menus.stream().anyMatch(
                                        x -> Strings.isNotBlank(x.getHref()) && v.getString("url").equals(x.getHref())
                        )
                )
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Counts state 2000 rows; $condition is filled by setCondition, and the join lets the filter
     * use the applicant's us.unionid.
     */
    private Integer getUcrCount() {
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("SELECT COUNT(1) FROM condolence con LEFT JOIN `user` us ON con.be_user=us.id $condition\n");
        cnd.and("con.state_id", "=", 2000);
        // The empty then-branch means sysadmin and A06 count across all unions.
        if (ShiroUtil.hasAnyRoles("sysadmin,A06")) {

        } else {
            // Other callers count only applicants in their own union, for example rows whose
            // us.unionid equals vi.getUnionId().
            cnd.and("us.unionid", "=", vi.getUnionId());
        }
        sql.setCondition(cnd);

        return condolenceService.count(sql);
    }

    /**
     * Same query and scoping as getUcrCount, but for state 2012.
     */
    private Integer getFrCount() {
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("SELECT COUNT(1) FROM condolence con LEFT JOIN `user` us ON con.be_user=us.id $condition\n");
        cnd.and("con.state_id", "=", 2012);
        if (ShiroUtil.hasAnyRoles("sysadmin,A06")) {

        } else {
            cnd.and("us.unionid", "=", vi.getUnionId());
        }
        sql.setCondition(cnd);

        return condolenceService.count(sql);
    }


    /**
     * A plain single-table count with no union filter, so every caller who sees this entry gets
     * the school-wide total.
     */
    private Integer getVcrCount() {
        return condolenceService.count(Cnd.where("state_id", "=", 2020));
    }

    /**
     * Counts state 2050 rows, also without any union filter.
     */
    private Integer getEcrCount() {
        return condolenceService.count(Cnd.where("state_id", "=", 2050));
    }
}
