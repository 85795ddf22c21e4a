/*
 * Builds the to-do entries for the difficulty-assistance workflow, one map per review stage with
 * title, url, icon, label and a pending count. A sysadmin gets all four stages, and other users
 * get the stages that match their roles, possibly several. Each count is the number of zgfw_knbf
 * records whose zt equals that stage's code. Only the department-union stage is narrowed to the
 * caller's union.
 */
package io.v.nutz.zgfw.controller.difficult;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.service.ZgfwKnbfService;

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

@IocBean
@Ok("json:full")
@At("/platform/difficult/agent")
public class DifficultAgentController {

    @Inject private Vi vi;
    @Inject
    private ZgfwKnbfService zgfwKnbfService;

    /**
     * Page paths for the four review stages. Each is both the item's url and the key that
     * vi.getIconByPath uses to find its icon.
     */
    private static final String UNIONCHAIRMAN = "/platform/fw/difficulty/unionchairman";
    private static final String SCHOOLMANAGER = "/platform/fw/difficulty/schoolmanager";
    private static final String SCHOOLVICECHAIRMAN = "/platform/fw/difficulty/schoolvicechairman";
    private static final String SCHOOLSTANDING="/platform/fw/difficulty/schoolstanding";

    /**
     * When several items are present they follow stage order: zt 100, 200, 300, then 400. A user
     * holding none of the checked roles gets an empty list.
     */
    @At
    @ViReturn
    public Object getAgenda(){
        String title="【困难帮扶】";
        List<NutMap> result = new ArrayList<>();
        //系统管理员
        if(ShiroUtil.hasAnyRoles("sysadmin")){
            result.add(new NutMap().setv("title",title).setv("url",UNIONCHAIRMAN).setv("iconClass",vi.getIconByPath(UNIONCHAIRMAN)).setv("label","待部门工会审核").setv("number",getUnionChairmanCount()));
            result.add(new NutMap().setv("title",title).setv("url",SCHOOLMANAGER).setv("iconClass",vi.getIconByPath(SCHOOLMANAGER)).setv("label","待校工会审核").setv("number",getSchoolManagerCount()));
            result.add(new NutMap().setv("title",title).setv("url",SCHOOLVICECHAIRMAN).setv("iconClass",vi.getIconByPath(SCHOOLVICECHAIRMAN)).setv("label","待校工会副主席审核").setv("number",getSchoolviceChairmanCount()));
            result.add(new NutMap().setv("title",title).setv("url",SCHOOLSTANDING).setv("iconClass",vi.getIconByPath(SCHOOLSTANDING)).setv("label","待校工会常务副主席审核").setv("number",getSchoolStandingCount()));
        }else
        {
            // The role strings are passed as written to ShiroUtil.hasAnyRoles. The two checks
            // after these use hasRole with a single role.
            if(ShiroUtil.hasAnyRoles("H04,gh01")){
                result.add(new NutMap().setv("title", title).setv("url", UNIONCHAIRMAN).setv("iconClass", vi.getIconByPath(UNIONCHAIRMAN)).setv("label", "待部门工会审核").setv("number", getUnionChairmanCount()));
            }

            if(ShiroUtil.hasAnyRoles("A06,wyh02")){
                result.add(new NutMap().setv("title",title).setv("url",SCHOOLMANAGER).setv("iconClass",vi.getIconByPath(SCHOOLMANAGER)).setv("label","待校工会审核").setv("number",getSchoolManagerCount()));
            }

            //副主席
            if(ShiroUtil.hasRole("wyh01")){
                result.add(new NutMap().setv("title",title).setv("url",SCHOOLVICECHAIRMAN).setv("iconClass",vi.getIconByPath(SCHOOLVICECHAIRMAN)).setv("label","待校工会副主席审核").setv("number",getSchoolviceChairmanCount()));
            }
            //常务副主席
            if(ShiroUtil.hasRole("wyh02")){
                result.add(new NutMap().setv("title",title).setv("url",SCHOOLSTANDING).setv("iconClass",vi.getIconByPath(SCHOOLSTANDING)).setv("label","待校工会常务副主席审核").setv("number",getSchoolStandingCount()));
            }
        }

        return result;
    }


    //部门工会
    private Integer getUnionChairmanCount(){
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("SELECT COUNT(1) FROM zgfw_knbf bf LEFT JOIN `user` us ON bf.sqr=us.id $condition\n");
        cnd.and("bf.zt","=",100);
        if(!ShiroUtil.hasAnyRoles("sysadmin")){
            cnd.and("us.unionid","=", vi.getUnionId());
        }
        sql.setCondition(cnd);
        return zgfwKnbfService.count(sql);
    }
    //校工会
    private Integer getSchoolManagerCount(){
        // Stages 200, 300 and 400 count every zgfw_knbf row by zt alone, with no union filter.
        return zgfwKnbfService.count(Cnd.where("zt","=",200));
    }
    //校工会副主席
    private Integer getSchoolviceChairmanCount(){
        return zgfwKnbfService.count(Cnd.where("zt","=",300));
    }

    //校工会常务副主席
    private Integer getSchoolStandingCount(){
        return zgfwKnbfService.count(Cnd.where("zt","=",400));
    }

}
