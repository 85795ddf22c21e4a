/*
 * Gives applicants access to their own fw_wwj records: a paged list, delete, edit, a detail lookup
 * and a Word export built from a docx template. Each endpoint acting on a single record first
 * calls isOwn. isOwn lets sysadmin act on any existing record and other users only on rows whose
 * sqr is their own id, and WwjSqController reuses the same check. The list applies the same rule
 * as a query condition instead.
 */
package io.v.nutz.zgfw.controller.wwj;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.data.PictureRenderData;

import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.wwj.Fw_Wwj;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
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

@IocBean
@At("/platform/zgfw/wwjsqxx")
@Ok("json:full")
public class WwjSqxxController {

    @Inject
    private BaseService baseService;

    @Inject
    private FtpService ftpService;

    /***************
     *  funciton:  进入申请信息页面
     ************** */
    @At("")
    @Ok("re")
    @RequiresPermissions("zgfw.wwjsqxx")
    public String index() {
        return "beetl:/platform/zgfw/wwj/sqxx.html";
    }

    /***************
     *  fuction  页面数据获取
	 *  wwrusername   慰问对象姓名
	 * year 	   申请年度
     ************** */
    @At
    @RequiresPermissions("zgfw.wwjsqxx")
    public Object pageData(String wwrusername, 
    					   Integer year, 
                           Integer pageNumber, 
                           Integer pageSize) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\tsqr.username AS sqrusername,\n" +
                    "\twwr.username AS wwrusername,\n" +
                    "\twwr.loginname AS wwrloginname,\n" +
                    "\txx.* \n" +
                    "FROM\n" +
                    "\tfw_wwj xx\n" +
                    "\tLEFT JOIN sys_user sqr ON sqr.id = xx.sqr\n" +
                    "\tLEFT JOIN sys_user wwr ON wwr.id = xx.wwuserid " +
                    "$condition");
            Cnd cnd = Cnd.NEW();
            // Mirrors isOwn: without sysadmin, the list is limited to rows this user submitted.
            if (!ShiroUtil.hasRole("sysadmin")) {
            	cnd.and("xx.sqr", "=", ShiroUtil.getPrincipalProperty("id"));
			}
            if (Strings.isNotBlank(wwrusername)) {
                cnd.and("wwr.username", "like", "%" + wwrusername + "%");
            }
            if (year != null) {
            	// YEAR(xx.sqsj) compares the calendar year of the submission time with the given
            	// integer.
            	cnd.and("YEAR(xx.sqsj)", "=", year);
			}
            sql.setCondition(cnd);
            Pagination pagination = this.baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
        	e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @RequiresPermissions("zgfw.wwjsqxx")
    public Object doDelete(String id) {
    	try {
			// 只能删本人的申请
			if (!isOwn(this.baseService, id)) {
				return Result.error();
			}
			// clear removes the row by id from fw_wwj; isOwn above has already confirmed that it
			// exists.
			this.baseService.clear("fw_wwj", Cnd.where("id", "=", id));
			return Result.success();
		} catch (Exception e) {
			e.printStackTrace();
			return Result.error();
		}
    }

    /***************
     *  fuction  申请单编辑
     ************** */
    @At
    @RequiresPermissions("zgfw.wwjsqxx")
    public Object doEdit(Fw_Wwj wwj) {
    	try {
            // 只能改本人的申请，审核字段不改
            if (!isOwn(this.baseService, wwj.getId())) {
                return Result.error();
            }
            FieldFilter.locked(Fw_Wwj.class, Fw_Wwj.SH_FIELDS).run(() -> this.baseService.updateIgnoreNull(wwj));
            return Result.success();
        } catch (Exception e) {
        	e.printStackTrace();
            return Result.error();
        }
    }


	/***************
	 *  fuction  申请单导出
	 *  id  	慰问金申请记录 id
	 ************** */
    @At
    @Ok("void")
    @RequiresPermissions("zgfw.wwjsqxx")
    public void export(String id, HttpServletResponse response) throws IOException {
		// 只能导出本人的申请
		if (!isOwn(this.baseService, id)) {
			// A foreign or unknown id gets HTTP 403, and no document is produced.
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		Sql sql = Sqls.create("SELECT\n" +
						"\txx.*,\n" +
						"\twwr.username AS wwrusername\n" +
						"FROM\n" +
						"\t`fw_wwj` xx\n" +
						"\tLEFT JOIN sys_user wwr ON wwr.id = xx.wwuserid where xx.id = @id")
						.setParam("id", id);
		// isOwn has just counted this id, so the list holds the row taken here.
		Record record = (Record) baseService.list(sql).get(0);
		/**********
		 * 插入申请人签字（未签的留空，下同）
		 * */
		if (record.getString("sqrqz") != null) {
			// The signature column holds comma-separated text whose second part is Base64. That
			// part is decoded and replaced by a 100×25 PNG picture the template can render, while
			// a null (unsigned) column is left as it is.
			String sqrqz = record.getString("sqrqz").split(",")[1];
			byte[] sqrBytes = Base64.getDecoder().decode(sqrqz);
			record.set("sqrqz", new PictureRenderData(100, 25, ".png", sqrBytes));
		}
		/***********
		 * 插入分工会签字
		 *  */
		if (record.getString("fghqz") != null) {
			String fghqz = record.getString("fghqz").split(",")[1];
			byte[] fghBytes = Base64.getDecoder().decode(fghqz);
			// The branch signature picture is stored under key bmghqz, not fghqz, so bmghqz is the
			// template tag that receives it, and fghqz stays in the record as raw text.
			record.set("bmghqz", new PictureRenderData(100, 25, ".png", fghBytes));
		}
		/**********
		 * 插入校工会签字
		 *  */
		if (record.getString("xghqz") != null) {
			String xghqz = record.getString("xghqz").split(",")[1];
			byte[] xghBytes = Base64.getDecoder().decode(xghqz);
			record.set("xghqz", new PictureRenderData(100, 25, ".png", xghBytes));
		}
		// The template is read from the classpath resource docTemplate/wwjsq.docx and rendered
		// with the record's columns as tag values.
		InputStream inputStream = Thread.currentThread().getContextClassLoader().
											getResourceAsStream("docTemplate/wwjsq.docx");
		XWPFTemplate template =  XWPFTemplate.compile(inputStream).render(record);
		String fileName = "校工会慰问金申请表";
		response.addHeader("Content-Type", "application/octet-stream");
		// The name's UTF-8 bytes are recast as ISO-8859-1 characters, so the header, written one
		// byte per character, carries the UTF-8 bytes unchanged.
		response.addHeader("Content-Disposition", "attachment; filename=\""
							+ new String(fileName.getBytes("UTF-8"), "ISO-8859-1") + "\".docx"
							+ ";filename*=UTF-8''" + new String(fileName.getBytes("UTF-8"),
							"ISO-8859-1"));
		// The document is streamed straight into the response; close releases the template after
		// writing.
		template.write(response.getOutputStream());
		template.close();
	}

	@At
	@RequiresPermissions(value = {"zgfw.wwjsq", "zgfw.wwjsqxx"}, logical = Logical.OR)
	public Object queryDetail(String id) {
		// 只能看本人的申请
		if (!isOwn(this.baseService, id)) {
			return Result.error();
		}
		// The ownership check runs first, then one row is read with wwr's username and loginname
		// joined in and returned under jbxx.
		Record jbxx = (Record) baseService.list(Sqls.create("SELECT xx.*, wwr.username AS wwrusername, wwr.loginname AS wwrloginname FROM fw_wwj xx LEFT JOIN sys_user wwr ON wwr.id = xx.wwuserid where xx.id = @id").setParam("id", id)).get(0);
		return Result.success().addData(NutMap.NEW().addv("jbxx", jbxx));
	}

	/***************
	 *  fuction  是否本人的申请（系统管理员不限），同列表的条件；没有该申请时为 false
	 ************** */
	static boolean isOwn(BaseService baseService, String id) {
		// Example: for a non-sysadmin with id u1, the count covers rows with this id and sqr u1; 0
		// means the record is not theirs or does not exist, and both cases give false.
		Cnd cnd = Cnd.where("id", "=", id);
		if (!ShiroUtil.hasRole("sysadmin")) {
			cnd.and("sqr", "=", ShiroUtil.getPrincipalProperty("id"));
		}
		return baseService.count("fw_wwj", cnd) > 0;
	}

}
