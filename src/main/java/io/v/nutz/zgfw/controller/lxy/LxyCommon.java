/*
 * Exposes read-only JSON lookups of recuperation activities (lxy_hd) to any authenticated user,
 * with no per-method permission check. getHdInfo assembles one activity with its attached files,
 * its lxy_mefp rows with union name and code, and the qualifying registrants. The other three
 * methods return the id plus one column per activity, newest created first.
 */
package io.v.nutz.zgfw.controller.lxy;

import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.zgfw.service.LxyBmService;
import io.v.nutz.zgfw.service.LxyHdService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/zgfw/lxy/common")
@Ok("json")
@IocBean
@RequiresAuthentication
public class LxyCommon {
	@Inject
	private LxyHdService lxyHdService;

	@Inject
	private BaseService baseService;

	@Inject
	private LxyBmService lxyBmService;

	@At
	@ViReturn
	public Object getHdInfo(String id) {
		// get(0) throws when no activity has this id, so callers must pass an existing id.
		Record lxyHd = lxyHdService
				.list(Sqls.create("SELECT * FROM `lxy_hd` WHERE id = @id").setParam("id", id)).get(0);
		// Files are linked to the activity by reid equal to its id.
		lxyHd.set("files", baseService.dao().query("sys_file", Cnd.where("reid", "=", id)));
		// The lxy_mefp rows are ordered by the union code of their ghid.
		lxyHd.set("mefp",
				lxyHdService.list(Sqls.create("SELECT fp.*,unionname,unioncode from lxy_mefp fp left join sys_union un on fp.ghid = un.id WHERE fp.hdid = @id ORDER BY un.unioncode").setParam("id", id)));
		// 用户id 登录名 姓名 性别 手机号 年龄 报名状态
		lxyHd.set("bm", lxyBmService
				.list(Sqls.create("SELECT\n" + "	u.id,\n" + "	u.loginname,\n" + "	u.username,\n"
						+ "	u.sex,\n" + "	u.mobile,\n" + "	TIMESTAMPDIFF(\n" + "		YEAR,\n"
						+ "		u.birthday,\n" + "	CURDATE()) age,\n" + "	bm.bmzt \n" + "FROM\n" + "	sys_user u\n"
						+ "	LEFT JOIN lxy_bm bm ON u.id = bm.userid \n" + "WHERE\n"
						+ "	bm.hdid = @hdid \n" + "	AND u.id IN (\n" + "	SELECT\n" + "		bm.userid \n"
						+ "	FROM\n" + "		lxy_bm bm \n" + "	WHERE\n" + "	bm.bmzt IN (3,5,6) AND\n"
						+ "	bm.hdid =@hdid) ORDER BY bm.bmzt DESC").setParam("hdid", id)));
		return lxyHd;
	}

	@At
	@ViReturn
	public Object getHdList() {
		return lxyHdService.list(Sqls.create("SELECT id,`name` FROM `lxy_hd` ORDER BY hdcjsj desc "));
	}
	@At
	@ViReturn
	public Object getlxyHdCd() {
		return lxyHdService.list(Sqls.create("SELECT id,hdcd FROM `lxy_hd` ORDER BY hdcjsj desc "));
	}

	@At
	@ViReturn
	public Object getNowHdList() {
		// Only activities whose bmjzsj is still in the future are listed, so each one drops out
		// once that time passes.
		return lxyHdService.list(Sqls.create("SELECT id,`name` FROM `lxy_hd` WHERE now() < bmjzsj ORDER BY hdcjsj desc "));
	}
}
