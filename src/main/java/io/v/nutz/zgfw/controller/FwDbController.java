/*
 * Builds the to-do dashboard for three kinds of union records (tables fw_rxdj, fw_knbf and fw_wwj)
 * as a JSON list of entries. Each entry holds an icon class, a label, a pending count and the URL
 * of its review page. Each of the three count queries joins the record's applicant through
 * sys_user and sys_unit to sys_union, and leaves a $ variable where a status condition is plugged
 * in before each count runs. The caller's Shiro roles decide which entries appear and which status
 * value is counted: sysadmin gets both review stages across all unions, A06 gets only status 2,
 * and the other roles get status 1 limited to their own union.
 */
package io.v.nutz.zgfw.controller;

import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.base.utils.Vi;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.ArrayList;
import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * @desc: 待办
 * @ClassName FwDbController
 **/
@IocBean
@At("/platform/zgfw/dbxx")
@Ok("json:full")
public class FwDbController {

    /**
     * Runs every count query; each call executes the Sql with whatever variable value is set at
     * that moment.
     */
    @Inject
    private BaseService baseService;

    /**
     * Maps a review page path to the icon class of its menu, so dashboard icons match the menu.
     */
    @Inject
    private Vi vi;
    @At
    public Object getFwDbxx() {
        // Entries are appended in display order and returned as they are, so the list stays empty
        // when no role branch matches.
        List<NutMap> nutMaps = new ArrayList<>();
        NutMap nutMap = NutMap.NEW();
        // The trailing $rxdj is a SQL variable replaced by the rendered Cnd; the joins exist so a
        // condition can filter on fgh.id, the applicant's union.
        Sql countRxdjSql = Sqls.create("SELECT count(1) FROM `fw_rxdj` xx \n" +
                "left join sys_user u on u.id = xx.dj_jzgid\n" +
                "left join sys_unit dw on dw.id = u.unitid\n" +
                "left join sys_union fgh on fgh.id = dw.unionid $rxdj");
        // Same shape for fw_knbf, with the applicant taken from sq_dsqr.
        Sql countKnbzSql = Sqls.create("SELECT count(1) FROM `fw_knbf` xx\n" +
                "left join sys_user u on u.id = xx.sq_dsqr\n" +
                "left join sys_unit dw on dw.id = u.unitid\n" +
                "left join sys_union fgh on fgh.id = dw.unionid $knbz");
        // Same shape for fw_wwj, with the applicant in sqr and the status in the backquoted
        // `status` column.
        Sql countWwjSql = Sqls.create("select count(1) from fw_wwj xx\n" +
                "left join sys_user u on u.id = xx.sqr\n" +
                "left join sys_unit dw on dw.id = u.unitid\n" +
                "left join sys_union fgh on fgh.id = dw.unionid $wwj");

        // sysadmin is tested first, so a user holding sysadmin and other roles always takes this
        // branch: six entries with no union filter, status 1 for the department-union stage and
        // status 2 for the school-union stage.
        if(ShiroUtil.hasRole("sysadmin")){
            //入学登记部门工会
            countRxdjSql.setVar("rxdj",Cnd.where("dj_sqzt","=",1));
            // The count inside addv runs immediately, so the condition set just before it is the
            // one applied.
            nutMaps.add(NutMap.NEW().addv("iconClass",vi.getIconByPath("/platform/zgfw/rxdj/sh/fghindex"))
                    .addv("label","入学登记部门工会审核")
                    .addv("number",baseService.count(countRxdjSql))
                    .addv("url","/platform/zgfw/rxdj/sh/fghindex")
            );

            // Each count must follow its own setVar, because the same Sql object is reused with a
            // different condition later in this branch.
            countKnbzSql.setVar("knbz",Cnd.where("sq_sqzt","=",1));
            nutMaps.add(NutMap.NEW().addv("iconClass",vi.getIconByPath("/platform/zgfw/knbf/sh/fghindex"))
                    .addv("label","困难帮扶部门工会审核")
                    .addv("number",baseService.count(countKnbzSql))
                    .addv("url","/platform/zgfw/knbf/sh/fghindex")
            );
            // The column is backquoted because status is written as a quoted identifier in this
            // query.
            countWwjSql.setVar("wwj",Cnd.where("`status`","=",1));
            nutMaps.add(NutMap.NEW().addv("iconClass",vi.getIconByPath("/platform/zgfw/wwj/sh/fghindex"))
                    .addv("label","慰问金部门工会审核")
                    .addv("number",baseService.count(countWwjSql))
                    .addv("url","/platform/zgfw/wwj/sh/fghindex")
            );
            //入学登记校工会
            countRxdjSql.setVar("rxdj",Cnd.where("dj_sqzt","=",2));
            // Re-setting rxdj replaces the status 1 condition with status 2; the earlier entry
            // keeps its number because that count has already run.
            nutMaps.add(NutMap.NEW().addv("iconClass",vi.getIconByPath("/platform/zgfw/rxdj/sh/xghindex"))
                    .addv("label","入学登记校工会审核")
                    .addv("number",baseService.count(countRxdjSql))
                    .addv("url","/platform/zgfw/rxdj/sh/xghindex")
            );
            countKnbzSql.setVar("knbz",Cnd.where("sq_sqzt","=",2));
            nutMaps.add(NutMap.NEW().addv("iconClass",vi.getIconByPath("/platform/zgfw/knbf/sh/xghindex"))
                    .addv("label","困难帮扶校工会审核")
                    .addv("number",baseService.count(countKnbzSql))
                    .addv("url","/platform/zgfw/knbf/sh/xghindex")
            );
            countWwjSql.setVar("wwj",Cnd.where("`status`","=",2));
            nutMaps.add(NutMap.NEW().addv("iconClass",vi.getIconByPath("/platform/zgfw/wwj/sh/xghindex"))
                    .addv("label","慰问金校工会审核")
                    .addv("number",baseService.count(countWwjSql))
                    .addv("url","/platform/zgfw/wwj/sh/xghindex")
            );

        }else if(ShiroUtil.hasRole("A06")){
            //校工会
            //入学登记校工会
            countRxdjSql.setVar("rxdj",Cnd.where("dj_sqzt","=",2));
            // A06 sees only the three school-union stage entries (status 2), counted across all
            // unions.
            nutMaps.add(NutMap.NEW().addv("iconClass",vi.getIconByPath("/platform/zgfw/rxdj/sh/xghindex"))
                    .addv("label","入学登记校工会审核")
                    .addv("number",baseService.count(countRxdjSql))
                    .addv("url","/platform/zgfw/rxdj/sh/xghindex")
            );
            countKnbzSql.setVar("knbz",Cnd.where("sq_sqzt","=",2));
            nutMaps.add(NutMap.NEW().addv("iconClass",vi.getIconByPath("/platform/zgfw/knbf/sh/xghindex"))
                    .addv("label","困难帮扶校工会审核")
                    .addv("number",baseService.count(countKnbzSql))
                    .addv("url","/platform/zgfw/knbf/sh/xghindex")
            );
            countWwjSql.setVar("wwj",Cnd.where("`status`","=",2));
            nutMaps.add(NutMap.NEW().addv("iconClass",vi.getIconByPath("/platform/zgfw/wwj/sh/xghindex"))
                    .addv("label","慰问金校工会审核")
                    .addv("number",baseService.count(countWwjSql))
                    .addv("url","/platform/zgfw/wwj/sh/xghindex")
            );
        }else {
            // The three checks are separate ifs, not else-ifs, so H04 collects all three entries
            // while sp02, sp03 and sp01 each add one; the order here is knbf, rxdj, wwj.
            if(ShiroUtil.hasRole("H04") || ShiroUtil.hasRole("sp02")){
                // The union comes from the principal's "union" property, cast to Sys_union; each
                // block reads it again.
                String unionid = ((Sys_union) ShiroUtil.getPrincipalProperty("union")).getId();
                // The condition renders roughly as WHERE sq_sqzt = 1 AND fgh.id = <caller's union
                // id>, so only applicants whose unit belongs to the caller's union are counted.
                countKnbzSql.setVar("knbz",Cnd.where("sq_sqzt","=",1).and("fgh.id","=",unionid));
                nutMaps.add(NutMap.NEW().addv("iconClass",vi.getIconByPath("/platform/zgfw/knbf/sh/fghindex"))
                        .addv("label","困难帮扶部门工会审核")
                        .addv("number",baseService.count(countKnbzSql))
                        .addv("url","/platform/zgfw/knbf/sh/fghindex"));
            }if(ShiroUtil.hasRole("H04") || ShiroUtil.hasRole("sp03")){
                String unionid = ((Sys_union) ShiroUtil.getPrincipalProperty("union")).getId();
                countRxdjSql.setVar("rxdj",Cnd.where("dj_sqzt","=",1).and("fgh.id","=",unionid));
                nutMaps.add(NutMap.NEW().addv("iconClass",vi.getIconByPath("/platform/zgfw/rxdj/sh/fghindex"))
                        .addv("label","入学登记部门工会审核")
                        .addv("number",baseService.count(countRxdjSql))
                        .addv("url","/platform/zgfw/rxdj/sh/fghindex")
                );
            }if(ShiroUtil.hasRole("H04") || ShiroUtil.hasRole("sp01")){
                String unionid = ((Sys_union) ShiroUtil.getPrincipalProperty("union")).getId();
                countWwjSql.setVar("wwj",Cnd.where("`status`","=",1).and("fgh.id","=",unionid));
                nutMaps.add(NutMap.NEW().addv("iconClass",vi.getIconByPath("/platform/zgfw/wwj/sh/fghindex"))
                        .addv("label","慰问金部门工会审核")
                        .addv("number",baseService.count(countWwjSql))
                        .addv("url","/platform/zgfw/wwj/sh/fghindex")
                );
            }
        }

        // Serialized through the class-level json:full view.
        return nutMaps;
    }

}
