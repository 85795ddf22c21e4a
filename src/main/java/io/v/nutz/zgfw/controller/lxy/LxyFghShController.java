/*
 * Backs the department-union review of recuperation registrations. pageData lists pending
 * registrations (status 1, bmlx 2, deadline not passed), joined to the activity, user, unit and
 * the user's Lxy_grxx record, whose id getBmInfo later takes. sh and getBmInfo both call manages
 * first, so a caller can change or read only people inside the scope the list shows. sysadmin and
 * H04 see everyone; other users see only the unions in vi.getMangeUnionStr.
 */
package io.v.nutz.zgfw.controller.lxy;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.lxy.Lxy_grxx;
import io.v.nutz.zgfw.service.LxyBmService;
import io.v.nutz.zgfw.service.LxyGrxxService;
import io.v.nutz.zgfw.service.LxyHdService;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/zgfw/lxy/fghsh")
@Ok("json")
@IocBean
@RequiresAuthentication
public class LxyFghShController {
	// 页面给出的检索列
	private static final String[] COLUMNS = {"u.username"};

	@Inject
	private LxyHdService lxyHdService;
	@Inject
	private LxyBmService lxyBmService;
	@Inject
	private LxyGrxxService lxyGrxxService;
	@Inject
	private BaseService baseService;
	@Inject
	private Vi vi;

	@At("")
	@Ok("beetl:/platform/zgfw/lxy/HdFghsh.html")
	@RequiresPermissions("zgfw.lxy.fghsh")
	public void index() {

	}

	@At
	@ViReturn
	public Object pageData(Integer year,String hdid, String searchName, String searchKeyword, int pageNumber, int pageSize,String pageOrderName,String pageOrderBy) {
		// The Lxy_grxx join matches on login name and activity, so l.id is null for registrants
		// without a personal-info record for that activity.
		Sql sql = Sqls.create("SELECT\n"
				+ "	unit.name unitname,\n"
				+ "	l.id,\n"
				+ "	hd.id hdid,\n"
				+ "	hd.`name`,\n"
				+ "	hd.hdcd,\n"
				+ "	hd.hdkssj,\n"
				+ "	hd.hdjssj,\n"
				+ "	hd.bmjzsj,\n"
				+ "	u.id uid,\n"
				+ "	u.loginname,\n"
				+ "	u.username,\n"
				+ "	u.sex,\n"
				+ "	u.mobile,\n"
				+ "	TIMESTAMPDIFF(\n"
				+ "		YEAR,\n"
				+ "		u.birthday,\n"
				+ "	CURDATE()) age,\n"
				+ "	bm.bmzt \n"
				+ "FROM\n"
				+ "	lxy_bm bm\n"
				+ "	LEFT JOIN lxy_hd hd ON hd.id = bm.hdid\n"
				+ "	LEFT JOIN sys_user u ON u.id = bm.userid\n"
				+ "	LEFT JOIN sys_unit unit ON u.unitid = unit.id\n"
				+ "	LEFT JOIN Lxy_grxx l ON l.loginname = u.loginname AND l.hdid = bm.hdid $condition");
		Cnd cnd = Cnd.NEW();
		// Only registrations with status 1 and bmlx 2 on activities whose bmjzsj has not passed
		// are listed, which ties the review window to the registration deadline.
		cnd.and(new Static("now() < hd.bmjzsj"));
		cnd.and(new Static("bm.bmzt = 1 "));
		cnd.and(new Static("bm.bmlx = 2 "));
		if(Strings.isNotBlank(hdid)) {
			cnd.and("bm.hdid", "=", hdid);
		}
		if(!ShiroUtil.hasAnyRoles("sysadmin","H04")) {
			// 工会角色只能看到自己管理的工会的
			cnd.and("unit.unionid", "in", vi.getMangeUnionStr());
		}
		// The year filter and the default order both use hdcjsj.
		if (year !=null) {
			cnd.and("YEAR(hdcjsj)", "=", year);
		}
		// Searching works only on u.username; any other name is ignored rather than placed into
		// the SQL.
		if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && isColumnName(searchName)) {
			cnd.where().andLike(searchName, searchKeyword);
		}
		if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy) && isColumnName(pageOrderName)) {
			cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
		}else {
			cnd.desc("hdcjsj");
		}
		sql.setCondition(cnd);
		return lxyHdService.listPage(pageNumber, pageSize, sql);
	}

	private static boolean isColumnName(String name) {
		return Lang.contains(COLUMNS, name);
	}

	// 与列表同一范围：系统管理员、部门工会主席不限，其余只能是自己管理的工会的人员
	private boolean manages(String uid) {
		if (ShiroUtil.hasAnyRoles("sysadmin", "H04")) {
			return true;
		}
		// The managed-union string is appended to the SQL text as the IN list, while uid is bound
		// as a parameter. A count above zero means the user sits in one of those unions.
		Sql sql = Sqls.fetchInt("SELECT count(1) FROM sys_user u LEFT JOIN sys_unit unit ON u.unitid = unit.id WHERE u.id = @uid AND unit.unionid IN "
				+ vi.getMangeUnionStr()).setParam("uid", uid);
		baseService.dao().execute(sql);
		return sql.getInt() > 0;
	}

	// 审核
	@At
	@ViReturn
	@RequiresPermissions("zgfw.lxy.fghsh")
	public Object sh(String hdid, String uid,Integer bmzt) {
		// An out-of-scope uid gets an error Result and no update. Otherwise the user's row for
		// that activity is set to the given bmzt and null is returned.
		if (!manages(uid)) {
			return Result.error();
		}
		lxyBmService.update(Chain.make("bmzt", bmzt), Cnd.where("hdid", "=", hdid).and("userid", "=", uid));
		return null;
	}
	//个人信息
	@At
	@ViReturn
	@RequiresPermissions("zgfw.lxy.fghsh")
	public Object getBmInfo(String id) {
		// fetch gives null for an unknown id, and getUserid then throws before any scope check.
		Lxy_grxx grxx = lxyGrxxService.fetch(id);
		if (!manages(grxx.getUserid())) {
			return Result.error();
		}
		// Attached files are those whose reid equals the Lxy_grxx id.
		List<Sys_file> files = baseService.dao().query(Sys_file.class, Cnd.where("reid", "=", id));
		grxx.setFiles(files);
		return grxx;
	}
}
