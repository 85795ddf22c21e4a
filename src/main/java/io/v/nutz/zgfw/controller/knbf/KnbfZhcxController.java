/*
 * Serves the hardship-aid query page for the union: a view route, a paged JSON listing of
 * submitted applications, and a Word export. pageData joins each fw_knbf application to its
 * applicant (sq_sqr), the user in sq_dsqr, the applicant's unit and that unit's union, then
 * narrows the rows by role, search, union and year. exportHz runs a similar query for the caller's
 * own union and renders the rows into a classpath docx template written straight to the response.
 * Both methods take roles and the logged-in user's union from ShiroUtil, and both run their SQL
 * through BaseService.
 */
package io.v.nutz.zgfw.controller.knbf;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/zgfw/knbf/zhcx")
@Ok("json:full")
public class KnbfZhcxController {

	// 页面给出的检索、排序列
	private static final String[] COLUMNS = {"sqr.username", "sqr.loginname", "fgh.unionname", "xx.sq_sqsj", "xx.sq_sqzt"};

	@Inject
	private BaseService baseService;
	@Inject
	private FtpService ftpService;

	@At("")
	@Ok("re")
	@RequiresPermissions("zgfw.knbf.zhcx")
	public String index() {
		return "beetl:/platform/zgfw/knbf/zhcx.html";
	}

	@At
	@RequiresPermissions("zgfw.knbf.zhcx")
	public Object pageData(String unionid, Integer year, Integer pageNumber, Integer pageSize, String pageOrderName,
			String pageOrderBy, String searchName, String searchKeyword) {
		// The Cnd built below fills the $condition placeholder, so every filter and the ORDER BY
		// land after the last join and can use the sqr, dw and fgh aliases.
		Sql sql = Sqls.create("SELECT\n" + "	xx.*,\n" + "	sqr.username AS sqrname,\n"
				+ "	sqr.loginname AS sqrgh,\n" + "	dsqr.username AS dsqrname \n" + "FROM\n"
				+ "	fw_knbf xx\n" + "	LEFT JOIN sys_user sqr ON sqr.id = xx.sq_sqr\n"
				+ "	LEFT JOIN sys_user dsqr ON dsqr.id = xx.sq_dsqr "
				+ "	LEFT JOIN sys_unit dw ON dw.id = sqr.unitid\n" + "	LEFT JOIN sys_union fgh ON fgh.id = dw.unionid $condition");

		Cnd cnd = Cnd.NEW();
		// Rows with sq_sqzt of 0 or below never appear, whatever else is requested.
		cnd.and("xx.sq_sqzt", ">", 0);
		// Users holding neither sysadmin nor A06 are confined to their own login's union; those
		// two roles see every union unless unionid narrows the list.
		if (!ShiroUtil.hasRole("sysadmin") && !ShiroUtil.hasRole("A06")) {
			cnd.and("fgh.id", "=", ((Sys_union) ShiroUtil.getPrincipalProperty("union")).getId());
		}
		// The column name is placed into the SQL text, so it must be one of COLUMNS. The keyword
		// is wrapped in % for a substring match. A name outside the list drops the search without
		// an error.
		if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && isColumnName(searchName)) {
			cnd.and(searchName, "like", "%" + searchKeyword + "%");
		}
		if (Strings.isNotBlank(unionid)) {
			cnd.and("fgh.id", "=", unionid);
		}
		if (year != null) {
			cnd.and("YEAR(xx.sq_sqsj)", "=", year);
		}
		if(Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy) && isColumnName(pageOrderName)) {
			cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
		}else {
			// Without a valid requested order, rows sort by status, then by union name, both
			// ascending.
			cnd.asc("xx.sq_sqzt").asc("fgh.unionname");
		}
		sql.setCondition(cnd);
		// listPage applies pageNumber and pageSize to the conditioned SQL, and the resulting
		// Pagination is returned as the data of a success Result.
		Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
		return Result.success().addData(pagination);
	}

	private static boolean isColumnName(String name) {
		return Lang.contains(COLUMNS, name);
	}
	@At
	@Ok("void")
	@RequiresPermissions("zgfw.knbf.zhcx")
	public void exportHz(HttpServletResponse response) throws IOException{
		// A document is produced only for users who have H04 and hold neither sysadmin nor A06.
		// Anyone else gets nothing written; for example, a user with both H04 and A06 receives an
		// empty response.
		if(ShiroUtil.hasRole("sysadmin")||ShiroUtil.hasRole("A06")||!ShiroUtil.hasRole("H04")) {
			return;
		}
		Sql sql  = Sqls.create("SELECT\n" + "	sqr.username,\n" + "	sqr.loginname,\n" + "	xx.sq_zwzc as zwzc,\n"
				+ "	xx.sq_sex as sex,\n" + "	xx.sq_birthday as birthday,\n" + "	xx.sq_knbzsqly as bzyy \n" + "FROM\n"
				+ "	fw_knbf xx\n" + "	LEFT JOIN sys_user sqr ON sqr.id = xx.sq_sqr\n"
				+ "	LEFT JOIN sys_unit dw ON dw.id = sqr.unitid\n" + "WHERE xx.sq_sqzt > 0 AND dw.unionid = @unionid");
		// 与查询列表同范围：本工会已提交的申请
		sql.setParam("unionid", ((Sys_union) ShiroUtil.getPrincipalProperty("union")).getId());
		List<Record> list = baseService.list(sql);
		// The keys dwname, date and list are the names the template reads; list feeds the looped
		// table.
		Map<String, Object> map = new HashMap<>();
		map.put("dwname", ((Sys_union) ShiroUtil.getPrincipalProperty("union")).getUnionname());
		map.put("date", DateUtil.getDate());
		map.put("list", list);
		
		
		// Binding this policy to list makes the template repeat a table row once per Record
		// instead of printing the list as text.
		HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
		Configure config = Configure.newBuilder().bind("list", policy).build();

		InputStream inputStream = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream("docTemplate/knbfhz.docx");

		XWPFTemplate template = XWPFTemplate.compile(inputStream, config).render(map);
		String fileName = "教职工困难补助汇总表";
		response.addHeader("Content-Type", "application/octet-stream");
		// The UTF-8 bytes of the Chinese file name are reinterpreted as ISO-8859-1 so the header
		// carries them byte for byte. The name is given both as filename and as a filename*
		// parameter declared UTF-8.
		response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1") 
		+ "\".docx;filename*=UTF-8''" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1"));
		template.write(response.getOutputStream());
		// close releases the template's document after it has been written to the output stream.
		template.close();
	}
}
