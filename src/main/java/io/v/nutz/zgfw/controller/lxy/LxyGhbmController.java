/*
 * Serves JSON endpoints for registering a union's members for an activity, working on the quota
 * table lxy_mefp, the registration table lxy_bm and the detail table lxy_grxx. The read endpoints
 * build raw SQL whose $condition placeholder is filled from a Cnd assembled from request
 * parameters, then pass it to a service for paging or a plain list. The two write endpoints first
 * require lxyBmService.manages(unionid) to pass. They then run, inside one Trans.exec block, a
 * delete of existing lxy_bm rows followed by inserts of new lxy_bm rows and of lxy_grxx rows
 * copied from sys_user, so the delete and the inserts commit or roll back together.
 */
package io.v.nutz.zgfw.controller.lxy;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.member.MemberMode;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.lxy.Lxy_bm;
import io.v.nutz.zgfw.model.lxy.Lxy_grxx;
import io.v.nutz.zgfw.service.LxyBmService;
import io.v.nutz.zgfw.service.LxyGrxxService;
import io.v.nutz.zgfw.service.LxyHdService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

/**
 * 联络员工会报名审核
 */

@At("/platform/zgfw/lxy/ghbm")
@Ok("json")
@IocBean
@RequiresAuthentication
public class LxyGhbmController {

	@Inject
	private LxyHdService lxyHdService;
	@Inject
	private Vi vi;
	@Inject
	private LxyBmService lxyBmService;
	@Inject
	private SysUserService sysUserService;
	@Inject
	private LxyGrxxService lxyGrxxService;

	/**
	 * Accepts one identifier or one dotted pair made of letters, digits and underscores, not
	 * starting with a digit; "u.username" matches, while "u.username desc", "a.b.c" and "1x" do
	 * not, so request text passed on as a column name can't carry other SQL.
	 */
	private static final Pattern COLUMN_NAME = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?$");

	// 会员列表可排序的列
	private static final String[] USER_COLUMNS = {"u.username", "u.loginname"};

	/**
	 * Null is rejected here rather than reaching the matcher.
	 */
	private static boolean isColumnName(String name) {
		return name != null && COLUMN_NAME.matcher(name).matches();
	}

   	/**
   	 * Only renders the page template; the page loads its data through the other endpoints.
   	 */
   	@At("")
	@Ok("beetl:/platform/zgfw/lxy/HdGhbm.html")
	@RequiresPermissions("zgfw.lxy.ghbm")
	public void index() {
    }
   	
	
	/**
	 * 获取活动名额分配数据
	 * @param year 活动创建年份
	 * @param hdid 活动id
	 * @param searchName
	 * @param searchKeyword
	 * @param pageNumber
	 * @param pageSize
	 * @param pageOrderName
	 * @param pageOrderBy
	 * @return
	 */
	@At
	@ViReturn
	public Object pageData(Integer year,String hdid,String searchName,String searchKeyword,int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {
		// remain is mefp.number minus the lxy_bm rows for the same hdid and ghid whose bmzt is not
		// 2 or 4; with number 10 and six such rows it is 4. Under SQL rules a null bmzt fails NOT
		// IN, so rows inserted with a null bmzt lower neither remain nor any other count.
		Sql sql = Sqls.create(
				  "SELECT\n"
				+ "\tmefp.*,\n"
				+ "\t(\n"
				+ "\tmefp.number - ( SELECT count( 1 ) FROM lxy_bm bm WHERE bm.hdid = mefp.hdid AND bm.ghid = mefp.ghid and bm.bmzt not in (2,4)) \n"
				+ "\t) remain,\n"
				+ "\t(\n"
				+ "\t( SELECT count( 1 ) FROM lxy_bm bm WHERE bm.hdid = mefp.hdid AND bm.ghid = mefp.ghid and bm.bmzt =5 ) \n"
				+ "\t) passnum,\n"
				+ "\t(\n"
				+ "\t( SELECT count( 1 ) FROM lxy_bm bm WHERE bm.hdid = mefp.hdid AND bm.ghid = mefp.ghid and bm.bmzt = 3 ) \n"
				+ "\t) reviewnum,\n"
				+ "\tun.unionname,\n"
				+ "\tun.unioncode,\n"
				+ "\thd.* \n"
				+ "FROM\n"
				+ "\tlxy_mefp mefp\n"
				+ "\tLEFT JOIN sys_union un ON mefp.ghid = un.id\n"
				+ "\tLEFT JOIN lxy_hd hd ON mefp.hdid = hd.id "
				+ "$condition");
		Cnd cnd = Cnd.NEW();
		// Raw text keeps only activities whose bmjzsj is still ahead; since hd is LEFT JOINed,
		// quota rows with no matching activity have a null bmjzsj and drop out too.
		cnd.and(new Static("now() < hd.bmjzsj"));
		cnd.and("mefp.hdid","=",hdid);
		// Holders of sysadmin or A06 see every union; everyone else is limited to the union list
		// from vi and to quota rows with a positive number.
		if(!ShiroUtil.hasAnyRoles("sysadmin","A06")){
			cnd.and(new Static("mefp.ghid in " + vi.getMangeUnionStr()));
			cnd.and("mefp.number",">",0);  //我管辖的工会拥有报名人数
		}
		if(year!=null){
			// Filters on the year of hdcjsj; a null year applies no year filter.
			cnd.and("YEAR(hdcjsj)", "=", year);
		}
		// The search is applied only when both values are non-blank and the name passes
		// isColumnName; otherwise it is ignored without an error.
		if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && isColumnName(searchName)) {
			cnd.where().andLike(searchName, searchKeyword);
		}
		// An order name that fails the pattern falls back to newest hdcjsj first.
		if(Strings.isNotBlank(pageOrderName)&&isColumnName(pageOrderName)){
			cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
		}else{
			cnd.desc("hdcjsj");
		}
		sql.setCondition(cnd);
		return lxyHdService.listPage(pageNumber,pageSize, sql);
	}

	
	
	/**获取未报名的会员
	 * 
	 * @param unionid 工会id
	 * @param hdid 活动id
	 * @param query 未使用
	 * @param checks 一些选项过滤
	 * @return
	 */
	@At
	@ViReturn
	public Object getNotApply(String unionid,String hdid,String query ,String[] checks) {
		// The NOT IN condition below drops every user with any lxy_bm row for hdid, so the rows
		// left are the union's users whose member value equals the NORMAL code and who are not
		// registered for the activity.
		Sql sql = Sqls.create("  SELECT\n"
				+ "  \tu.id,\n"
				+ "  \tu.sex,\n"
				+ "  \tu.mobile,\n"
				+ "  \tTIMESTAMPDIFF(\n"
				+ "  \t\tYEAR,\n"
				+ "  \t\tu.birthday,\n"
				+ "  \tCURDATE()) age,\n"
				+ "  \tu.username,\n"
				+ "  \tu.loginname,\n"
				+ "  \tunit.`name` unitname,\n"
				+ "  \tun.unionname \n"
				+ "  FROM\n"
				+ "  \tsys_user u\n"
				+ "  \tLEFT JOIN lxy_bm bm ON bm.userid = u.id \n"
				+ "  \tAND bm.hdid = @hdid\n"
				+ "  \tLEFT JOIN sys_unit unit ON u.unitid = unit.id\n"
				+ "  \tLEFT JOIN ry_rygl_gr ry ON ry.userid = u.id\n"
				+ "  \tLEFT JOIN sys_union un ON unit.unionid = un.id $condition\n")
				.setParam("hdid", hdid)
				.setParam("unionid", unionid);
		Cnd cnd = Cnd.NEW();
		//添加公用查询条件
		cnd.and("member","=",MemberMode.NORMAL.getCode());
		cnd.and("unit.unionid","=",unionid);
		// Static text is not parameterised, so hdid is escaped and quoted before being spliced in.
		cnd.and(new Static("u.id NOT IN ( SELECT bm.userid FROM lxy_bm bm WHERE bm.hdid = '"+Sqls.escapeFieldValue(hdid)+"' ) "));
		//可添加一些选项框判断
		if(checks!=null&&checks.length>0){	
			// Each recognised check adds one more AND condition, and unrecognised values are
			// skipped.
			for(String check:checks){		
				if(check.equals("honer")){
					cnd.and(new Static("ry.zyxjsj is not null"));		
				}
				if(check.equals("five")){
					// For a current year Y, this drops users with any lxy_bm row whose bmsj falls
					// in year Y-4 or later, in any activity; a row from year Y-5 does not exclude
					// them.
					cnd.and(new Static(" u.id not in (SELECT bm.userid from lxy_bm bm WHERE YEAR (NOW())- 5 < YEAR ( bm.bmsj ) )"));		
				}
			}
		}
		sql.setCondition(cnd);
		return lxyBmService.list(sql);
	}
	
	
	/**
	 * 获得已报名人员
	 * @param unionid
	 * @param hdid
	 * @param query
	 * @param checks
	 * @return
	 */
	@At
	@ViReturn
	public Object getHasApply(String unionid,String hdid,String query ,String[] checks) {
		// Lists every lxy_bm row for hdid whose joined user has the given unionid. In MySQL an
		// ascending order puts rows with a null bmzt first.
		Sql sql = Sqls.create("SELECT\n"
				+ "    u.id,\n"
				+ "    u.loginname,\n"
				+ "\tu.username,\n"
				+ "\tu.unitname,\n"
				+ "\tbm.bmzt,\n"
				+ "\tTIMESTAMPDIFF(\n"
				+ "\t\tYEAR,\n"
				+ "\t\tu.birthday,\n"
				+ "\tCURDATE()) age\n"
				+ "FROM\n"
				+ "\tlxy_bm bm\n"
				+ "\tLEFT JOIN `user` u ON u.id = bm.userid\n"
				+ "\twhere bm.hdid = @hdid and u.unionid = @unionid ORDER BY bm.bmzt ASC\n")
				.setParam("hdid", hdid)
				.setParam("unionid", unionid);
		// Unlike the other list endpoints, the rows come back wrapped in Result.success.
		return Result.success().addData(lxyBmService.list(sql));
	}
	
	
	/**分页获取工会下的会员
	 * @param sign 为0时过滤已报名人员
	 * @param unionid 工会id
	 * @param hdid 活动id
	 * @param query 关键字查询
	 * @param checks 一些选项过滤 
	 * @return
	 */
	@At
	@ViReturn
	public Object getUser(Integer sign,String unionid,String hdid,String query ,String[] checks,int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {
		// This SQL has no @hdid parameter, so hdid is escaped and spliced into the join text; the
		// join supplies bm rows for the ordering on bm.bmzt.
		Sql sql = Sqls.create("SELECT\n"
				+ "\tu.id,\n"
				+ "\tu.sex,u.mobile, TIMESTAMPDIFF(YEAR, u.birthday, CURDATE()) age,\n"
				+ "\tu.username,\n"
				+ "\tu.loginname,\n"
				+ "\tunit.`name` unitname,\n"
				+ "\tun.unionname \n"
				+ "FROM\n"
				+ "\tsys_user u\n"
				+ "\tLEFT JOIN lxy_bm bm ON bm.userid = u.id AND bm.hdid = '" + Sqls.escapeFieldValue(hdid) +"'\n"
				+ "\tLEFT JOIN sys_unit unit ON u.unitid = unit.id\n"
				+ "\tLEFT JOIN ry_rygl_gr ry ON ry.userid = u.id\n"
				+ "\tLEFT JOIN sys_union un ON unit.unionid = un.id $condition");
		Cnd cnd = Cnd.NEW();

		cnd.and("unit.unionid","=",unionid);
		// Only sign 0 hides users already registered for hdid; any other value keeps them, with
		// their bmzt available through the join.
		if(sign==0){  //过滤已报名
			cnd.and(new Static("u.id not in (SELECT bm.userid from lxy_bm bm WHERE bm.hdid = '"+Sqls.escapeFieldValue(hdid)+"')"));
		}
		//可添加一些选项框判断
		if(checks!=null&&checks.length>0){	
			for(String check:checks){		
				if(check.equals("honer")){
					cnd.and(new Static("ry.zyxjsj is not null"));		
				}
				if(check.equals("five")){
					cnd.and(new Static(" u.id not in (SELECT bm.userid from lxy_bm bm WHERE YEAR (NOW())- 5 < YEAR ( bm.bmsj ) )"));		
				}
			}
		}
		if (Strings.isNotBlank(query)) {
			// The group keeps the two LIKE tests OR-ed inside one bracket, so a match on either
			// name narrows the AND conditions rather than widening them.
			SqlExpressionGroup group = new SqlExpressionGroup();
			group.orLike("u.username", query).orLike("u.loginname", query);
			cnd.and(group);
		}
		// Only names listed in USER_COLUMNS are used for ordering.
		if(Strings.isNotBlank(pageOrderName)&&Lang.contains(USER_COLUMNS, pageOrderName)){
			cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
		}
		// Always appended after any requested order, so bm.bmzt descending is the primary order
		// when none is given and a tie-breaker otherwise.
		cnd.desc("bm.bmzt");
		sql.setCondition(cnd);
		Pagination pagination = lxyHdService.listPage(pageNumber,pageSize,sql);
		return pagination;
	}
	
	/**
	 * 页面NUMBER 展示数据
	 * @param unionid 
	 * @param hdid
	 * @return
	 */
	@At
	@ViReturn
	public Object getNumberData(String unionid, String hdid) {
		// For one activity and union: sum is mefp.number, ybm counts bmzt 5, dsh counts 1 or 3,
		// btg counts 2 or 4, and kxz is number minus rows not in (2,4). With number 10 and rows of
		// bmzt 5, 5, 3 and 2, ybm is 2, dsh 1, btg 1 and kxz 10 - 3 = 7.
		Sql sql = Sqls.create("SELECT\n"
				+ "\tun.unionname,\n"
				+ "\tmefp.number sum,\n"
				+ "\t( SELECT count( 1 ) FROM lxy_bm bm WHERE bm.hdid = mefp.hdid AND bm.ghid = mefp.ghid and bm.bmzt = 5) ybm,\n"
				+ "\t( SELECT count( 1 ) FROM lxy_bm bm WHERE bm.hdid = mefp.hdid AND bm.ghid = mefp.ghid and bm.bmzt in (1,3)) dsh ,\n"
				+ "\t( SELECT count( 1 ) FROM lxy_bm bm WHERE bm.hdid = mefp.hdid AND bm.ghid = mefp.ghid and bm.bmzt in (2,4)) btg ,\n"
				+ "\t(mefp.number - (SELECT count( 1 ) FROM lxy_bm bm WHERE bm.hdid = mefp.hdid AND bm.ghid = mefp.ghid and bm.bmzt not in (2,4))) kxz\n"
				+ "FROM\n"
				+ "\tlxy_mefp mefp\n"
				+ "\tLEFT JOIN sys_union un ON mefp.ghid = un.id WHERE mefp.hdid=@hdid and mefp.ghid=@unionid") 
				.setParam("hdid", hdid).setParam("unionid", unionid);
		// Expects an lxy_mefp row for this hdid and union; with none, get(0) throws
		// IndexOutOfBoundsException.
		Record record =lxyHdService.list(sql).get(0);
		// multiple lists the userid of every lxy_bm row for this activity and union, whatever its
		// bmzt.
		record.set("multiple", lxyBmService.list(Sqls.create("SELECT bm.userid id from lxy_bm bm WHERE bm.hdid = @hdid AND bm.ghid = @ghid")
				.setParam("hdid", hdid).setParam("ghid", unionid)));
		return record;
	}
	
	
	/**
	 * 报名
	 * @param hdid 活动id
	 * @param unionid 工会id
	 * @param users 选定的会员id
	 * @param flag 判明是否需要审核
	 * @return
	 */
	@At
	@ViReturn
	@RequiresPermissions("zgfw.lxy.ghbm")
	public Object bm(String hdid,String unionid,@Param("users[]")String[] users,boolean flag) {	
		// A failed check returns Result.error and writes nothing.
		if (!lxyBmService.manages(unionid)) {
			return Result.error();
		}
		
		Trans.exec(()->{
			// Deletes only this union's rows for the activity whose bmzt is null, so a later call
			// with flag false replaces the earlier unreviewed picks while rows that have any
			// status stay.
			lxyBmService.clear(Cnd.where("bmzt","is",null).and("ghid","=",unionid).and("hdid","=",hdid));
			if (users != null) {
				for(String user:users) {
					Lxy_bm bm = new Lxy_bm();
					// With flag true a row starts at bmzt 3 and with flag false it stays null;
					// bmlx 1 is the value doEdit clears by.
					bm.setBmzt(flag?3:null);
					bm.setBmlx(1);
					bm.setBmsj(DateUtil.getDate());			
					bm.setUserid(user);
					bm.setHdid(hdid);
					bm.setGhid(unionid);
					lxyBmService.insert(bm);
				}
			}
			// lxy_grxx rows are written only when flag is true, one for each sys_user row matching
			// the id; rsbz is taken from personType and chry starts as an empty list.
			if(Lang.isNotEmpty(users)) {
				for(String user:users) {
					if(flag) {
						Sql sql = Sqls.create("SELECT u.loginname,u.username,u.mobile,TIMESTAMPDIFF(YEAR,u.birthday,CURDATE()) age,u.sex,u.position,u.personType,u.nation,u.idcard FROM sys_user u WHERE u.id = @id")
								.setParam("id", user);
						List<Record>  records = sysUserService.list(sql);
						records.forEach(item->{
							Lxy_grxx lxy_grxx = new Lxy_grxx();
							lxy_grxx.setLoginname(item.getString("loginname"));
							lxy_grxx.setUsername(item.getString("username"));
							lxy_grxx.setMobile(item.getString("mobile"));
							lxy_grxx.setAge(item.getString("age"));
							lxy_grxx.setSex(item.getString("sex"));
							lxy_grxx.setZw(item.getString("position"));
							lxy_grxx.setRsbz(item.getString("personType"));
							lxy_grxx.setMz(item.getString("nation"));
							lxy_grxx.setIdcard(item.getString("idcard"));
							lxy_grxx.setChry(new ArrayList<>());
							lxy_grxx.setUserid(user);
							lxy_grxx.setHdid(hdid);
							lxy_grxx.setGhid(unionid);
							lxyGrxxService.insert(lxy_grxx);
						});
					}
				}
			}
		});
		// Null is the success result; Result.error is returned only for a union that fails
		// manages.
		return null;		
	}
	
	@At
	@ViReturn
	@RequiresPermissions("zgfw.lxy.ghbm")
	public Object doEdit(String hdid,String unionid,String[] users) {
		if (!lxyBmService.manages(unionid)) {
			return Result.error();
		}
		// A single null id ends the call with Result.success before anything is deleted or
		// inserted.
		for(String userid:users) {
			if(userid==null) {
				return Result.success();
			}
		}
		// 清除后重新报名，同一事务
		Trans.exec(() -> {
			// Unlike bm, this removes every bmlx 1 row for the activity and union whatever its
			// bmzt, and all of their lxy_grxx rows, before each user is re-inserted with bmzt 3.
			lxyBmService.clear(Cnd.where("hdid","=",hdid).and("ghid","=",unionid).and("bmlx","=",1));
			lxyGrxxService.clear(Cnd.where("hdid","=",hdid).and("ghid","=",unionid));

			for(String userid:users) {
				Lxy_bm bm = new Lxy_bm();
				bm.setBmzt(3);
				bm.setBmlx(1);
				bm.setBmsj(DateUtil.getDate());
				bm.setUserid(userid);
				bm.setHdid(hdid); 
				bm.setGhid(unionid); 
				lxyBmService.insert(bm);	
				Sql sql = Sqls.create("SELECT u.loginname,u.username,u.mobile,TIMESTAMPDIFF(YEAR,u.birthday,CURDATE()) age,u.sex,u.position,u.preparedBy,u.nation,u.idcard FROM sys_user u WHERE u.id = @id")
						.setParam("id", userid);
				List<Record>  records = sysUserService.list(sql);
				records.forEach(item->{
					Lxy_grxx lxy_grxx = new Lxy_grxx();
					lxy_grxx.setLoginname(item.getString("loginname"));
					lxy_grxx.setUsername(item.getString("username"));
					lxy_grxx.setMobile(item.getString("mobile"));
					lxy_grxx.setAge(item.getString("age"));
					lxy_grxx.setSex(item.getString("sex"));
					lxy_grxx.setZw(item.getString("position"));
					// Here rsbz is copied from preparedBy, whereas bm copies it from personType.
					lxy_grxx.setRsbz(item.getString("preparedBy"));
					lxy_grxx.setMz(item.getString("nation"));
					lxy_grxx.setIdcard(item.getString("idcard"));
					lxy_grxx.setChry(new ArrayList<>());
					lxy_grxx.setUserid(userid);
					lxy_grxx.setHdid(hdid);
					lxy_grxx.setGhid(unionid);
					lxyGrxxService.insert(lxy_grxx);
				});
			}
		});
		
		return null;
	}
	

	
	
	//根据工会id和活动id获取报名信息
	@At
	public Object findBm(String ghId, String hdId) {
		try{

			// NOT IN (2,4,6) also drops rows with a null bmzt, and GROUP BY u.loginname returns
			// one row per login name even when the Lxy_grxx join on loginname matches several
			// rows.
			Sql sql = Sqls.create("SELECT\n" +
					"unit.`name` unitname,\n"+
					"l.id,\n"+
					"hd.id hdid,\n"+
					"u.id uid,\n"+
					"u.loginname,\n"+
					"u.username,\n"+
					"u.sex,\n"+
					"u.mobile,\n"+
					"TIMESTAMPDIFF(YEAR,u.birthday,CURDATE()) age,\n"+
					"bm.bmzt,\n"+
					"bm.ghid\n"+
					"FROM lxy_bm bm\n"+
					"LEFT JOIN lxy_hd hd ON hd.id = bm.hdid\n"+
					"LEFT JOIN sys_user u ON u.id = bm.userid\n"+
					"LEFT JOIN sys_unit unit ON u.unitid = unit.id\n"+
					"LEFT JOIN Lxy_grxx l ON l.loginname = u.loginname \n"+
					"WHERE bm.bmzt NOT IN (2,4,6) AND bm.hdid = @hdid \n" +
					"AND bm.ghid = @ghid \n"+
					"GROUP BY  u.loginname\n"+
					"ORDER BY bm.bmzt DESC");
			sql.setParam("hdid",hdId);
			sql.setParam("ghid",ghId);
			List<Record> list = lxyBmService.list(sql);
			return Result.success().addData(list);
		}catch (Exception e){
			// Any failure while querying is reported as Result.error, with no rows.
			return Result.error();
		}
	}
}
