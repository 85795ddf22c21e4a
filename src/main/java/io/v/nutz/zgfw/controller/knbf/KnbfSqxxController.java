/*
 * Applicant-side views of fw_knbf applications: a paged list, detail, edit, delete and a Word
 * export. pageData limits rows to those where the user is sq_sqr or sq_dsqr. Every per-record
 * endpoint first calls isOwn, which applies the same condition to a single id. The export reads
 * one application, turns its stored signature strings into images and renders the docx template
 * found on the classpath into the response.
 */
package io.v.nutz.zgfw.controller.knbf;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.data.PictureRenderData;

import io.v.nutz.web.commons.base.Globals;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.knbf.Fw_knbf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.FieldFilter;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 困难补助申请信息
 **/
@IocBean
@At("/platform/zgfw/knbfsqxx")
@Ok("json:full")
public class KnbfSqxxController {

    @Inject
    private BaseService baseService;

    @At("")
    @Ok("re")
    @RequiresPermissions("sys.zgfw.knbfsqxx")
    public String index(){
        return "beetl:/platform/zgfw/knbf/sqxx.html";
    }

    @At
    @RequiresPermissions("sys.zgfw.knbfsqxx")
    public Object pageData(Integer pageNumber, Integer pageSize, String year){
        try {
            // The ownership filter sits in the base text, so it holds whether or not the year
            // clause is added. The one @uid binding serves both places.
            StringBuffer sqlBuilder = new StringBuffer("select bf.*,sqr.username as sqrname,sqr.loginname as sqrgh,dsqr.username as dsqrname from fw_knbf bf left join sys_user sqr on sqr.id = bf.sq_sqr left join sys_user dsqr on dsqr.id = bf.sq_dsqr where (bf.sq_sqr = @uid or bf.sq_dsqr = @uid) ");
            if(Strings.isNotBlank(year)){
                // Applied only when year is non-blank; it compares the submission year with the
                // year string.
                sqlBuilder.append("and YEAR(bf.sq_sqsj) = @year");
            }
            Sql sql = Sqls.create(sqlBuilder.toString());
            sql.setParam("uid",ShiroUtil.getPrincipalProperty("id"));
            sql.setParam("year",year);
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            return Result.error();
        }
    }

    @At
    @RequiresPermissions("sys.zgfw.knbfsqxx")
    public Object queryDetail(String id){
        // A foreign or unknown id gets an error before any query runs.
        if (!isOwn(id)) {
            return Result.error();
        }
        Sql jbxxsql = Sqls.create("SELECT\n" +
                "\txx.*,\n" +
                "\tsqr.username AS sqrusername,\n" +
                "\tdw.name AS dwname,\n" +
                "\tdsqr.username AS dsqrusername \n" +
                "FROM\n" +
                "\tfw_knbf xx\n" +
                "\tLEFT JOIN sys_user sqr ON sqr.id = xx.sq_sqr\n" +
                "\tLEFT JOIN sys_user dsqr ON dsqr.id = xx.sq_dsqr\n" +
                "\tLEFT JOIN sys_unit dw ON dw.id = sqr.unitid\n" +
                "where xx.sq_id = @id").setParam("id",id);
        // isOwn has already proven that a row with this sq_id exists, so get(0) has a row.
        Record jbxx = (Record) baseService.list(jbxxsql).get(0);
        // Attachments are the sys_file rows written by doAdd with reid equal to the application
        // id. url prepends Globals.AppFileDomain to the stored path.
        List fjList = baseService.list(Sqls.create("select CONCAT('" + Globals.AppFileDomain + "',filepath) as url,filepath from sys_file where reid = @id").setParam("id",id));
        NutMap res = NutMap.NEW();
        res.addv("jbxx",jbxx).addv("fileList",fjList);
        return Result.success().addData(res);
    }

    @At
    @RequiresPermissions("sys.zgfw.knbfsqxx")
    public Object doEdit(Fw_knbf knbf){
        try {
            if (!isOwn(knbf.getSq_id())) {
                return Result.error();
            }
            // 只改编辑表单的字段，状态和审核信息不由申请人改
            FieldFilter.create(Fw_knbf.class, "^(sq_zwzc|sq_sex|sq_birthday|sq_mobile|sq_knbzsqly|sqrqz)$")
                    .run(() -> baseService.updateIgnoreNull(knbf));
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @RequiresPermissions("sys.zgfw.knbfsqxx")
    public Object doDelete(String id){
        try {
            if (!isOwn(id)) {
                return Result.error();
            }
           // Deletes only the application row, matched by sq_id.
           baseService.clear("fw_knbf",Cnd.where("sq_id","=",id));
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @Ok("void")
    @RequiresPermissions("sys.zgfw.knbfsqxx")
    public void export(String id, HttpServletResponse response) throws IOException {
        if (!isOwn(id)) {
            // The response is written directly here, so a refusal is sent as HTTP 403 instead of a
            // JSON result.
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // The column aliases become the keys the template is rendered with.
        Sql sql = Sqls.create("SELECT\n" +
                "\txx.sqrqz,\n" +
                "\txx.jcdwqz,\n" +
                "\txx.xghqz,\n" +
                "\txx.sq_zwzc as zwzc,\n" +
                "\txx.sq_sex as sex,\n" +
                "\txx.sq_birthday as birthday,\n" +
                "\txx.sq_mobile as mobile,\n" +
                "\txx.sq_knbzsqly as sqly,\n" +
                "\tdate_format(xx.sq_sqsj,'%Y年%m月%d日') as sqrq,\n" +
                "\tdate_format(xx.sq_jcdwshsj,'%Y年%m月%d日') as jcdwshrq,\n" +
                "\tdate_format(xx.sq_xghshsj,'%Y年%m月%d日') as xghshrq,\n" +
                "\tsqr.loginname AS gh,\n" +
                "\tsqr.username,\n" +
                "\tdw.name AS dwname\n" +
                "FROM\n" +
                "\tfw_knbf xx\n" +
                "\tLEFT JOIN sys_user sqr ON sqr.id = xx.sq_sqr\n" +
                "\tLEFT JOIN sys_unit dw ON dw.id = sqr.unitid\n" +
                "where xx.sq_id = @id").setParam("id",id);
        Record record = (Record) baseService.list(sql).get(0);
        //申请人签字
        String sqrqz = record.getString("sqrqz").split(",")[1];
        byte[] sqrBytes = Base64.getDecoder().decode(sqrqz);
        // Replaces the text with a 100 by 100 PNG picture value for the template.
        record.set("sqrqz", new PictureRenderData(100,100,".png",sqrBytes));
        //基层单位签字
        if(Strings.isNotBlank(record.getString("jcdwqz"))){
            String fghqz = record.getString("jcdwqz").split(",")[1];
            byte[] fghBytes = Base64.getDecoder().decode(fghqz);
            record.set("jcdwqz", new PictureRenderData(100,100,".png",fghBytes));
        }else{
            record.set("jcdwqz", null);
        }
        //学校工会签字
        if(Strings.isNotBlank(record.getString("xghqz"))){
            String xghqz = record.getString("xghqz").split(",")[1];
            byte[] xghBytes = Base64.getDecoder().decode(xghqz);
            record.set("xghqz", new PictureRenderData(100,100,".png",xghBytes));
        }else{
            record.set("xghqz", null);
        }

        // The template is read from the classpath.
        InputStream inputStream  = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/knbfsq.docx");
        XWPFTemplate template = XWPFTemplate.compile(inputStream).render(record);
        //下载
        String fileName = "示例单位教职工困难补助申请表";
        response.addHeader("Content-Type", "application/octet-stream");
        // The UTF-8 bytes of the name are reinterpreted as ISO-8859-1 so that the header carries
        // them unchanged. filename* sends the same bytes.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1") + "\".docx;" +
                "filename*=UTF-8''" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1"));
        template.write(response.getOutputStream());
        // Closed only after the document has been written to the response stream.
        template.close();
    }

    // 本人作为补助对象或填报人的申请，同 pageData 的范围
    private boolean isOwn(String id) {
        Object uid = ShiroUtil.getPrincipalProperty("id");
        // The OR is grouped, so the sq_id match applies to both the sq_sqr branch and the sq_dsqr
        // branch.
        return baseService.count("fw_knbf", Cnd.where("sq_id", "=", id).and(Cnd.exps("sq_sqr", "=", uid).or("sq_dsqr", "=", uid))) > 0;
    }
}
