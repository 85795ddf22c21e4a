/*
 * Lets holders of zgfw.rxdj.zhcx search registrations across all users and export them to Excel.
 * pageData builds its SQL by string concatenation with optional clauses and returns a paged
 * Result. doExport builds its filter with CndPlus, fills an xlsx template chosen by registration
 * type, and streams the workbook straight into the HTTP response.
 */
package io.v.nutz.zgfw.controller.rxdj;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.TemplateExportParams;
import cn.wizzer.framework.base.Result;

import io.v.nutz.base.page.Pagination;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.util.ViTool;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/zgfw/rxdj/zhcx")
@Ok("json:full")
public class RxdjZhcxController {
    // 页面可选的检索字段
    private static final String[] COLUMNS = {"ur.username", "dj.dj_znname"};

    @Inject
    private BaseService baseService;

    @At("")
    @Ok("beetl:/platform/zgfw/rxdj/zhcx.html")
    @RequiresPermissions("zgfw.rxdj.zhcx")
    public void index() {
    }

    @At
    @RequiresPermissions("zgfw.rxdj.zhcx")
    public Object pageData(Integer year, Integer djlx, String unionid, Integer pageNumber, Integer pageSize, String searchName, String searchKeyword) {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT\n" +
                    "\tdj.*,\n" +
                    "\tur.username jzgname,\n" +
                    "\tut.NAME dwname,\n" +
                    "\tfgh.unionname AS jzgfghname \n" +
                    "FROM\n" +
                    "\tfw_rxdj dj\n" +
                    "\tLEFT JOIN sys_user ur ON ur.id = dj.dj_jzgid\n" +
                    "\tLEFT JOIN sys_unit ut ON ut.id = dj.dj_szdw\n" +
                    "\tLEFT JOIN sys_union fgh ON fgh.id = dj.dj_tbrfgh \n" +
                    "WHERE 1 = 1 ");
            // year and djlx are Integers, so only numbers can be appended here. year filters on
            // the year of dj_tbrq, the fill date, rather than on dj_year.
            if (year != null) {
                sb.append("\tand YEAR(dj.dj_tbrq) = " + year);
            }
            if (djlx != null) {
                sb.append("\tand dj.dj_djlx = " + djlx);
            }
            // unionid is bound as a parameter and compared with the joined union's id, which is
            // dj_tbrfgh.
            if (Strings.isNotBlank(unionid)) {
                sb.append("\tand fgh.id = @unionid");
            }
            // 检索字段只允许为页面给出的列，检索值以参数传入，防止注入
            if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && Lang.contains(COLUMNS, searchName)) {
                sb.append("\tand " + searchName + " like @keyword");
            }
            // Newest fill date first; rows with the same date come in ascending dj_sqzt order.
            sb.append("\tORDER BY dj_tbrq DESC,dj_sqzt asc");
            Sql sql = Sqls.create(sb.toString());
            // Both parameters are set even when their clause was not appended; a parameter with no
            // placeholder in the SQL fills nothing.
            sql.setParam("unionid", unionid).setParam("keyword", "%" + searchKeyword + "%");
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            return Result.error();
        }
    }

    @At
    @Ok("void")
    @RequiresAuthentication
    @RequiresPermissions("zgfw.rxdj.zhcx")
    public void doExport(String year, String djlx, String unionid, HttpServletResponse response) throws IOException {
        Map<String,Object> map=new HashMap<>();
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create("SELECT\n" +
                "\trx.*,\n" +
                "\tu.username,\n" +
                "\tu.loginname\n" +
                "FROM\n" +
                "\tfw_rxdj rx\n" +
                "\tLEFT JOIN `user` u ON u.id = rx.dj_jzgid\n" +
                "$condition\n");
        // Filters on the year of the fill date, the type code and the owner's union, each passed
        // as a string through andEX.
        cnd.andEX("YEAR(rx.dj_tbrq)", "=", year);
        cnd.andEX("rx.dj_djlx", "=", djlx);
        cnd.andEX("u.unionid", "=", unionid);
        //按单位编号排序
        cnd.desc("u.unitcode");
        sql.setCondition(cnd);
        List<NutMap> maps = baseService.listMap(sql);
        //设置序号
        for(int i=0; i<maps.size(); i++){
            maps.get(i).put("index",i+1);
        }
        map.put("maplist",maps);

        //不具备指定角色的用户在表中显示部门工会签章栏
        if(!ShiroUtil.hasAnyRoles("why02,why03,A06,sysadmin")){
            map.put("unionname","部门工会 （单位公章）：");
            map.put("unionUsername","部门工会主席（签名）：");
        }
        String fileName;
        String templateUrl;
        //幼升小
        if("2".equals(djlx)){
            fileName="示例大学教职工子女幼升小拟上示例大学附小（示例市示例小学）意向摸底登记表.xlsx";
            templateUrl="templates/rxdj/rx_ysx.xlsx";
        }
        //小升初
        else {
            fileName="示例大学教职工子女小升初拟上示例大学附属示例教育集团意向摸底登记表.xlsx";
            templateUrl="templates/rxdj/rx_xsc.xlsx";
        }
        // Headers are set before the workbook is written, because writing to the output stream can
        // commit the response.
        response.setContentType("application/octet-stream");
        ViTool.excelResponse(response, fileName);
        TemplateExportParams params = new TemplateExportParams(templateUrl);
        // ExcelExportUtil fills the template at templateUrl from map, and the result goes straight
        // to the response; @Ok("void") leaves the whole response to this method.
        Workbook workbook =  ExcelExportUtil.exportExcel(params,map);
        workbook.write(response.getOutputStream());
    }

}
