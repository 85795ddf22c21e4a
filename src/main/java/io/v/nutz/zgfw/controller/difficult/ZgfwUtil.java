/*
 * Base class of helpers that answer questions about the logged-in user for the controllers that
 * extend it. Each call re-reads the Shiro principal and casts it to Sys_user, so nothing is cached
 * between calls. Role checks scan the user's role list for a constant id, and getGHIdentity turns
 * the scans into one numeric level. The FGH helpers either run a query through sysUserService or
 * return the query as parenthesized SQL text for callers to paste into their own statements. The
 * role-id constants and the shared date formatter are inherited by subclasses.
 */
package io.v.nutz.zgfw.controller.difficult;

import io.v.nutz.sys.models.Sys_role;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysGxService;
import io.v.nutz.sys.services.SysUserRoleService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;

public class ZgfwUtil {
	@Inject
	protected SysUserService sysUserService;
	@Inject
	protected SysUserRoleService sysUserRoleService;
	@Inject
	protected SysGxService gxService;

	/**
	 * The principal must be a Sys_user, or the cast throws; getUserId and getGxid depend on the
	 * same cast.
	 */
	protected Sys_user getUser() {
		return (Sys_user) ShiroUtil.getPrincipal();
	}
	protected String getUserId() {
		return ((Sys_user) ShiroUtil.getPrincipal()).getId();
	}
	
	/**
	 * Scans the same way as hasRole, but against ADMIN_ROLE_ID; an empty role list gives false.
	 */
	protected boolean isSuperAdmin() {
		boolean flag = false;
		List<Sys_role> roles = getUser().getRoles();
		for(Sys_role role : roles) {
			if(ADMIN_ROLE_ID.equals(role.getId())) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	protected final String ADMIN_ROLE_ID = "d71a8876c7dc4403a182deacb3d8f8a9";
	
	protected final String FL_URL = "";
	
	protected static final String FGH_ROLE_ID = "5d342e614e9a48288d50154bcdcc75d3";
	
	protected static final String XGH_ROLE_ID = "9b01918f873645048f8a85a4fc06d135";
	
	protected static final String HY_ROLE_ID = "bf904e661ced4e909dea0fdccdc02b2d";
	
	protected String getGxid() {
		return ((Sys_user) ShiroUtil.getPrincipal()).getGxid();
	}
	
	/**
	 * roleId must be non-null because equals is called on it; the scan stops at the first match.
	 */
	protected boolean hasRole(String roleId) {
		boolean result = false;
		List<Sys_role> roles = getUser().getRoles();
		for(Sys_role role : roles) {
			if(roleId.equals(role.getId())) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * @return 1 超级管理员，2 FGH 角色，3 XGH 或 HY 角色，其余为 null
	 */
	protected Integer getGHIdentity() {
		// The order of the checks decides the result when a user holds several roles. A user with
		// both FGH and HY roles gets 2, and an admin gets 1 whatever else they hold. XGH and HY
		// both map to 3.
		Integer result = null;
		if(isSuperAdmin()) {
			result = 1;
		}else if(hasRole(FGH_ROLE_ID)) {
			result = 2;
		}else if(hasRole(XGH_ROLE_ID)) {
			result = 3;
		}else if(hasRole(HY_ROLE_ID)) {
			result = 3;
		}
		return result;
	}
	
	/**
	 * @return 当前用户是否拥有 HY 角色
	 */
	protected boolean isHy() {
		return hasRole(HY_ROLE_ID);
	}
	
	protected List<String> getFghId(){
		List<String> result = new ArrayList<>();
		// Returns one unionid per sys_user_role row that pairs this user with the FGH role. The
		// list is empty, not null, when there are none.
		Sql sql = Sqls.create("SELECT sur.`unionid` as fghid FROM sys_user_role AS sur WHERE sur.`userId`= @userid  AND sur.`roleId`= @fghrole");
		sql.setParam("userid", getUserId());
		sql.setParam("fghrole", FGH_ROLE_ID);
		List<Record> list = sysUserService.list(sql);
		list.forEach(li -> result.add(li.getString("fghid")));
		return result;
	}
	
	protected String getFghIdStr() {
		// Builds the same lookup as getFghId but as text with both ids inlined. It is wrapped in
		// parentheses so it can stand as a subquery.
		return "(SELECT sur.`unionid` FROM sys_user_role AS sur WHERE sur.`userId`= '"+getUserId()+"'  AND sur.`roleId`= '"+FGH_ROLE_ID+"')";
	}
	
	protected String getFghNameStr() {
		// Joins sys_union to return names instead of ids, and drops rows whose union has no name.
		return "(SELECT un.unionname FROM sys_user_role AS sur left join sys_union un on sur.unionid = un.id WHERE un.unionname is not null AND sur.`userId`= '"+getUserId()+"'  AND sur.`roleId`= '"+FGH_ROLE_ID+"')";
	}
	protected String getFghNameStr2() {
		// Selects unitid, not a name, and filters on a role id written inline instead of one of
		// the constants.
		return "(SELECT sur.unitid FROM sys_user_role AS sur  WHERE sur.`userId`= '"+getUserId()+"'  AND sur.`roleId`= 'bfd195fe366e4f308230259bbe3ca9b8')";
	}
	
	/**
	 * Instance formatter with pattern yyyy-MM-dd, available to subclasses.
	 */
	protected SimpleDateFormat yyyyMMdd_sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Compares against the two-digit current month. In March the format gives "03", so "3" does
	 * not match. MM must be non-null.
	 */
	protected boolean isNMonth(String MM) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM");
		return MM.equals(sdf.format(new Date()));
	}
	protected final String LTXGBC_ROLE_ID = "1d58435a457c43f6b9e3eabb0cf9deff";
	protected final String XYY_ROLE_ID = "20e7394dbe8842e29b5ab8d42adc8846";
	protected final String HGH_ROLE_ID = "8a8aeb4db04445edb43eb80b74814506";
	protected final String KNZG_ROLE_ID = "144e074252d242cf8b28af5ede0fcf49";//困难专岗

	protected final String EJDWFZR_ROLE_ID = "75beeb5c181545299cbdc9565add83fa";//二级单位负责人
	protected final String RSCLZK_ROLE_ID = "cb51ad85ecd84aa79a7ba17cfd31cbbc";
	protected final String DBHZJJHY_ROLE_ID = "751998615054441c8232e6e829ba256c";

}
