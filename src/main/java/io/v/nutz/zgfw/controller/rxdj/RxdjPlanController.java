/*
 * Manages fw_rxdj_year plans, one per bmyear and bmlx pair, with page, add, edit, fetch, delete
 * and a bmkqzt toggle, each guarded by the sys.zgfw.rxdj.plan permission. Add and edit refuse a
 * second plan with the same bmyear and bmlx, and answer with a success result carrying code 2 so
 * the page can tell this case apart from a real save. Adding also posts a system Sys_msg and one
 * Sys_msg_user per user whose member value is MemberMode.NORMAL's code. Each action catches any
 * exception and returns Result.error.
 */
package io.v.nutz.zgfw.controller.rxdj;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.member.MemberMode;
import io.v.nutz.sys.models.Sys_msg;
import io.v.nutz.sys.models.Sys_msg_user;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysMsgService;
import io.v.nutz.sys.services.SysMsgUserService;
import io.v.nutz.sys.services.SysUserRoleService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.zgfw.model.rxdj.Fw_rxdj_year;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Times;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/zgfw/rxdj/plan")
@Ok("json:full")
public class RxdjPlanController {
	@Inject
	private BaseService baseService;

	@Inject
	private SysMsgService sysMsgService;

	@Inject
	private SysMsgUserService sysMsgUserService;

	@Inject
	private SysUserRoleService sysUserRoleService;

	@Inject
	private SysUserService sysUserService;

	@At("")
	@Ok("beetl:/platform/zgfw/rxdj/plan.html")
	@RequiresPermissions("sys.zgfw.rxdj.plan")
	public void index() {
	}

	/**
	 * 新增子女入学登记计划
	 */
	@At("/doAdd")
	@RequiresPermissions("sys.zgfw.rxdj.plan")
	@Ok("json")
	public Object doAdd(Fw_rxdj_year zjy) {
		try {
			//判断同年度同类型是否已经创建过
			Cnd cexist = Cnd.where("bmyear", "=", zjy.getBmyear()).and("bmlx", "=", zjy.getBmlx());
			// Counts existing plans with the same year and type, and any count above zero stops
			// the insert.
			int existCount = baseService.count("fw_rxdj_year", cexist);
			if (existCount > 0) {
				// The duplicate case is reported as success with code 2 rather than as an error.
				return Result.success().addCode(2).addMsg("本年度该计划已经创建！");
			}
			// The id is generated on the server, so any id the client sends is replaced.
			zjy.setId(R.UU32());
			baseService.insert("fw_rxdj_year", Chain.from(zjy));
			//开启系统提示
			Sys_msg sysMsg = new Sys_msg();
			sysMsg.setSendAt(Times.getTS());
			sysMsg.setType("system");
			sysMsg.setTitle(zjy.getBmkssj() +"开启子女入学登记");
			sysMsg.setNote(zjy.getBmyear() +"子女入学登记");

			// Every user whose member field equals NORMAL's code is a recipient, keyed by
			// loginname.
			List<Sys_user> hyUsers = sysUserService.query(Cnd.where("member","=", MemberMode.NORMAL.getCode()));
			List<String> urs = new ArrayList<String>();
			for (Sys_user hyUser:hyUsers) {
				urs.add(hyUser.getLoginname());
			}
			// The message row is inserted before the receipts, because each Sys_msg_user is built
			// from sysMsg.getId().
			sysMsgService.insert(sysMsg);
			for (String ur:urs) {
				sysMsgUserService.insert(new Sys_msg_user(sysMsg.getId(), ur));
			}
			return Result.success().addMsg("添加成功");
		} catch (Exception e) {
			e.printStackTrace();
			return Result.error();
		}
	}

	@At("/pageData")
	@RequiresPermissions("sys.zgfw.rxdj.plan")
	@Ok("json")
	public Object pageData(Integer pageNumber, Integer pageSize, Integer bmyear,Integer bmlx) {
		try {
			// Each filter applies only when its value is given, and with none given all plans are
			// paged.
			Cnd cnd = Cnd.NEW();

			if (bmyear != null) {
				cnd.and("bmyear", "=", bmyear);
			}
			if (bmlx != null) {
				cnd.and("bmlx", "=", bmlx);
			}
			// Plans are sorted by year, then start, end and type, each newest or highest first.
			cnd.desc("bmyear").desc("bmkssj").desc("bmjssj").desc("bmlx");
			Pagination pagination = this.baseService.listPage(pageNumber, pageSize, "fw_rxdj_year", cnd);
			return Result.success().addData(pagination);
		} catch (Exception e) {
			return Result.error();
		}
	}

	@At("/bmztChange")
	@RequiresPermissions("sys.zgfw.rxdj.plan")
	@Ok("json")
	public Object bmztChange(String id, boolean bmkqzt) {
		try {
			// The stored value is the negation of the flag sent, so the client sends the current
			// state; sending true stores false.
			Chain chain = Chain.make("bmkqzt", !bmkqzt);
			baseService.update("fw_rxdj_year", chain, Cnd.where("id", "=", id));
			return Result.success().addMsg("修改成功!");
		} catch (Exception e) {
			return Result.error();
		}
	}

	/**
	 * 子女入学登记计划修改
	 */
	@At("/doEdit")
	@RequiresPermissions("sys.zgfw.rxdj.plan")
	@Ok("json")
	public Object doEdit(Fw_rxdj_year zjy) {
		try {
			//判断同年度同类型是否已经创建过
			Cnd cexist = Cnd.where("bmyear", "=", zjy.getBmyear()).and("bmlx", "=", zjy.getBmlx()).andNot("id", "=", zjy.getId());
			int existCount = baseService.count("fw_rxdj_year", cexist);
			if (existCount > 0) {
				return Result.success().addCode(2).addMsg("本年度该计划已经创建！");
			}
			baseService.update("fw_rxdj_year", Chain.from(zjy), Cnd.where("id", "=", zjy.getId()));
			return Result.success().addMsg("修改成功");
		} catch (Exception e) {
			e.printStackTrace();
			return Result.error();
		}
	}

	@At("/findOne")
	@RequiresPermissions("sys.zgfw.rxdj.plan")
	@Ok("json:full")
	public Object findOne(String id) {
		try {
			// fetch yields null when no plan has that id, so the data is then empty rather than an
			// error.
			return Result.success().addData(baseService.dao().fetch(Fw_rxdj_year.class, Cnd.where("id", "=", id)));
		} catch (Exception e) {
			return Result.error();
		}
	}

	@At("/doDelete")
	@RequiresPermissions("sys.zgfw.rxdj.plan")
	@Ok("json:full")
	public Object doDelete(String id) {
		try {
			baseService.clear("fw_rxdj_year", Cnd.where("id", "=", id));
			return Result.success().addMsg("删除成功!");
		} catch (Exception e) {
			return Result.error();
		}
	}

}
