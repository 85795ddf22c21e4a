/*
 * Supplies to-do items for the recuperation scheme. For sysadmin only, getAgenda returns two
 * entries that point at the department-union and school-union review pages, each with an icon
 * looked up by its path and a pending count. The counts come from lxy_bm status values: 1 for
 * department review and 3 for school review.
 */
package io.v.nutz.zgfw.controller.lxy;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.service.LxyBmService;

import java.util.ArrayList;
import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/lxy/agent")
public class LxyAgentController {
	private static final String FGHSH = "/platform/zgfw/lxy/fghsh";
	private static final String XGHSH = "/platform/zgfw/lxy/xghsh";

	@Inject
	private Vi vi;
	@Inject
	private LxyBmService lxyBmService;

	@At
	@ViReturn
	public Object getAgenda() {
		String title = "【疗休养】";
		List<NutMap> result = new ArrayList<NutMap>();
		// Users without sysadmin get an empty list.
		if (ShiroUtil.hasAnyRoles("sysadmin")) {
			// 待部门工会审核
			result.add(new NutMap().setv("title", title).setv("url", FGHSH).setv("iconClass", vi.getIconByPath(FGHSH))
					.setv("label", "待部门工会审核").setv("number", getFghshCount()));
			// 待校工会审核
			result.add(new NutMap().setv("title", title).setv("url", XGHSH).setv("iconClass", vi.getIconByPath(XGHSH))
					.setv("label", "待校工会审核").setv("number", getXghshUnions().size()));
		}
		return result;
	}

	// 待校工会审核
	private List<Record> getXghshUnions() {
		// Grouping by ghid yields one row per union, so the caller's size() counts unions, not
		// registrations. For example, five status-3 rows spread over two unions give 2.
		Sql sql = Sqls.create("SELECT * FROM lxy_bm bm WHERE bm.bmzt = 3 GROUP BY bm.ghid\n");
		return lxyBmService.list(sql);
	}

	// 待部门工会审核
	private Integer getFghshCount() {
		Cnd cnd = Cnd.NEW();
		Sql sql = Sqls.create("SELECT COUNT(1) FROM lxy_bm bm LEFT JOIN `user` us ON bm.userid=us.id $condition\n");
		cnd.and("bm.bmzt", "=", 1);
		// Callers other than sysadmin are limited to rows whose user belongs to vi.getUnionId().
		if (!ShiroUtil.hasAnyRoles("sysadmin")) {
			cnd.and("us.unionid", "=", vi.getUnionId());
		}
		sql.setCondition(cnd);
		return lxyBmService.count(sql);
	}

}
