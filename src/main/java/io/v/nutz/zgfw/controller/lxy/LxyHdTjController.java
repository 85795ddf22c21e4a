/*
 * Reports the lxy_grxx rows of one lxy_hd, either as a JSON page or as an Excel file built from a
 * template. pageData and doExport run the same join of lxy_grxx, lxy_bm and user. Both keep only
 * rows whose lxy_bm.bmzt is 5 and group by user, so each user appears once. They differ in that
 * only pageData takes a keyword and the two sort differently. getLxyHd returns the id and name
 * pairs of one year's lxy_hd records, newest first.
 */
package io.v.nutz.zgfw.controller.lxy;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.TemplateExportParams;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.zgfw.service.LxyGrxxService;
import io.v.nutz.zgfw.service.LxyHdService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Exps;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/zgfw/lxy/hdtj")
@Ok("json")
@IocBean
@RequiresAuthentication
public class LxyHdTjController {

    @Inject
    private LxyHdService lxyHdService;

    @Inject
    private LxyGrxxService lxyGrxxService;

    @Inject
    private Vi vi;

    @At("")
    @Ok("beetl:/platform/zgfw/lxy/HdTj.html")
    @RequiresPermissions("zgfw.lxy.hdtj")
    public void index() {
    }


    @At
    @ViReturn
    public Object pageData(String hdid, String ghid, String searchKey, int pageNumber, int pageSize) {
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("SELECT gr.* ,u.unionname,u.unioncode,u.unitname unitname,u.unitcode FROM `lxy_grxx` gr " +
                "\nLEFT JOIN lxy_bm bm ON bm.userid = gr.userid AND bm.hdid = gr.hdid " +
                "\nLEFT JOIN `user` u ON u.id=bm.userid $condition");
        // Because this filter is on the left-joined lxy_bm, any lxy_grxx row without a matching
        // lxy_bm row is dropped, since NULL = 5 is not true. The LEFT JOIN therefore behaves like
        // an inner join here.
        cnd.and(new Static("bm.bmzt = 5"));
        cnd.and("gr.hdid", "=", hdid);
        if (Strings.isNotBlank(ghid)) {
            cnd.and("gr.ghid", "=", ghid);
        }
        if (Strings.isNotBlank(searchKey)) {
            // The keyword is matched against either loginname or username. The two LIKEs are built
            // as one expression group so that their OR stays inside the surrounding AND
            // conditions.
            cnd.and(Cnd.exps(Exps.like("gr.loginname", searchKey)).orLike("gr.username", searchKey));
        }
        // Grouping by bm.userid collapses duplicate join rows, so each user is listed once per
        // page.
        cnd.groupBy("bm.userid");
        cnd.asc("u.unioncode");
        sql.setCondition(cnd);
        // $condition in the SQL text is replaced by this Cnd. That includes the GROUP BY and ORDER
        // BY, which is why they are set on the Cnd and not written in the string.
        return lxyGrxxService.listPage(pageNumber, pageSize, sql);
    }

    @At
    @ViReturn
    public Object getLxyHd(String year) {
        // The year is bound as the parameter @year rather than concatenated into the SQL.
        return lxyHdService.list(Sqls.create("SELECT id,`name` FROM `lxy_hd` WHERE YEAR(hdcjsj) = @year ORDER BY hdcjsj DESC ").setParam("year", year));
    }

    @At
    @Ok("void")
    @RequiresPermissions("zgfw.lxy.hdtj")
    public void doExport(String hdid, String hdname,String ghid, HttpServletResponse response) throws IOException {
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("SELECT gr.* ,u.unionname,u.unioncode,u.unitname unitname,u.unitcode FROM `lxy_grxx` gr " +
                "\nLEFT JOIN lxy_bm bm ON bm.userid = gr.userid AND bm.hdid = gr.hdid " +
                "\nLEFT JOIN `user` u ON u.id=bm.userid $condition");
        cnd.and(new Static("bm.bmzt = 5"));
        cnd.and("gr.hdid", "=", hdid);
        if (Strings.isNotBlank(ghid)) {
            cnd.and("gr.ghid", "=", ghid);
        }
        cnd.groupBy("bm.userid");
        cnd.asc("u.unionname").asc("u.unitcode").asc("gr.age");
        sql.setCondition(cnd);
        List<Record> list = lxyGrxxService.list(sql);
        // The "index" field numbers rows from 1 in query order, giving the template a running row
        // number.
        int i = 1;
        for (Record r : list) {
            r.set("index", i);
            // chry is parsed as a JSON array of objects, and each element's shry value is appended
            // to rych with a leading space. For example, chry [{"shry":"A"},{"shry":"B"}] with
            // rych null gives " A B".
            List<NutMap> chry = Json.fromJsonAsList(NutMap.class, r.getString("chry"));
            for (NutMap map : chry) {
                r.set("rych",(r.getString("rych") == null ? "" : r.getString("rych")) +" "+map.getString("shry"));
            }
            i++;
        }
        // The keys hdmc and mapList are the names the template templates/lxy/lxyrymd.xls reads its
        // values from.
        HashMap<String, Object> map = new HashMap<>();
        map.put("hdmc", hdname);
        map.put("mapList", list);
        //使用Filename并进行编码处理防止弹出下载框时文件名出现乱码的情况。
        String fileName = "疗休养人员名单汇总表.xls";
        response.setContentType("application/octet-stream");
        // The UTF-8 bytes are re-read as ISO-8859-1 characters, one character per byte, so the
        // header carries the raw UTF-8 bytes unchanged.
        response.setHeader("Content-Disposition", "attachment;filename=" + new String((fileName).getBytes("utf-8"), "ISO8859-1"));
        TemplateExportParams params = new TemplateExportParams("templates/lxy/lxyrymd.xls");
        Workbook workbook = ExcelExportUtil.exportExcel(params, map);
        ServletOutputStream outputStream = response.getOutputStream();
        workbook.write(outputStream);
        outputStream.close();
    }
}
