/*
 * Serves a user's own registrations for activities: pageData lists lxy_bm rows with bmlx 2 joined
 * to activity, user and lxy_grxx data, and the write endpoints save lxy_grxx details with uploaded
 * attachments. Every endpoint that touches one record first calls own, which passes for the
 * sysadmin role or when the record's userid equals the logged-in principal's id. doAdd and doEdit
 * upload each file through FtpService under SAVEPATH and add a sys_file row whose reid is the
 * lxy_grxx id; findOne reads those rows back by reid. Both doAdd and doEdit set bmzt to 1 on the
 * matching lxy_bm row.
 */
package io.v.nutz.zgfw.controller.lxy;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.lxy.Lxy_grxx;
import io.v.nutz.zgfw.service.LxyBmService;
import io.v.nutz.zgfw.service.LxyGrxxService;
import io.v.nutz.zgfw.service.LxyHdService;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;

/**
 * 联络员个人报名
 */

@At("/platform/zgfw/lxy/grbm")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class LxyGrBmController {

	/**
	 * FTP directory for attachments; the stored filepath is this directory, a slash and the
	 * generated file name.
	 */
	private final String SAVEPATH="/zgfw/lxy";
	/**
	 * Accepts one identifier or one dotted pair, such as "u.username", so request text used as a
	 * column name can't carry other SQL.
	 */
	private static final Pattern COLUMN_NAME = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?$");

	private static boolean isColumnName(String name) {
		return name != null && COLUMN_NAME.matcher(name).matches();
	}

	// 与列表同一范围：系统管理员不限，其余只能是自己的报名
	private static boolean own(String userid) {
		// A user whose principal id is "abc" passes only for userid "abc"; the sysadmin role
		// passes for any userid.
		return ShiroUtil.hasAnyRoles("sysadmin") || Strings.equals(userid, (String) ShiroUtil.getPrincipalProperty("id"));
	}

	@Inject
	private LxyHdService lxyHdService;
	@Inject
	private SysUserService sysUserService;
	@Inject
	private LxyBmService lxyBmService;
	@Inject
	private LxyGrxxService lxyGrxxService;
	@Inject
	private FtpService ftpService;
	@Inject
	private BaseService baseService;
	@Inject
	private Vi vi;

   	@At("")
	@Ok("beetl:/platform/zgfw/lxy/HdGrbm.html")
	@RequiresPermissions("zgfw.lxy.grbm")
	public void index() {
    }
   	
	/**
	 * 获取个人报名数据
	 * @param year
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
	public Object pageData(Integer year,String searchName,String searchKeyword,int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {
		Sql sql = Sqls.create(
				   "SELECT\n"
				+ "hd.id hdid,\n"
				+ "hd.`name`,\n"
				+ "hd.hdcd,\n"
				+ "hd.hdkssj,\n"
				+ "hd.hdjssj,\n"
				+ "hd.bmjzsj,\n"
				+ "u.id uid,\n"
				+ "u.loginname,\n"
				+ "u.username,\n"
				+ "g.chry,\n"
				+ "g.rsbz,\n"
				+ "g.zw,\n"
				+ "u.sex,\n"
				+ "u.mobile,\n"
				+ "g.mz,\n"
				+ "u.idcard,\n"
				+ "unit.unionid,\n"
				+ "bm.bmzt ,\n"
				+ "g.id gid,\n"
				+ "TIMESTAMPDIFF(YEAR,u.birthday,CURDATE()) age\n"
				+ "FROM lxy_bm bm\n"
				+ "LEFT JOIN lxy_hd hd ON hd.id = bm.hdid\n"
				+ "LEFT JOIN sys_user u ON u.id = bm.userid  \n"
				+ "LEFT JOIN sys_unit unit ON unit.id = u.unitid\n"
				+ "LEFT JOIN sys_union un ON un.id = unit.unionid\n"
				+ "LEFT JOIN lxy_grxx g ON g.userid = bm.userid AND g.hdid = bm.hdid $condition");
		Cnd cnd = Cnd.NEW();
		// Keeps only activities whose bmjzsj is still ahead and only bmlx 2 rows, the kind this
		// controller lists, as opposed to the bmlx 1 rows written by the union controller.
		cnd.and(new Static("now() < hd.bmjzsj"));
		cnd.and(new Static("bm.bmlx = 2 "));
		// Users without sysadmin see only rows for their own id; the lxy_grxx join leaves g
		// columns null until details have been saved.
		if(!ShiroUtil.hasAnyRoles("sysadmin")){
			cnd.and("u.id","=",ShiroUtil.getPrincipalProperty("id"));
		}
		if(year!=null){
			cnd.and("YEAR(hdcjsj)", "=", year);
		}
		// The search is applied only when both values are non-blank and the name passes
		// isColumnName; the order falls back to hdcjsj descending.
		if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && isColumnName(searchName)) {
			cnd.where().andLike(searchName, searchKeyword);
		}
		if(Strings.isNotBlank(pageOrderName)&&isColumnName(pageOrderName)){
			cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
		}else{
			cnd.desc("hdcjsj");
		}
		sql.setCondition(cnd);
		return lxyHdService.listPage(pageNumber,pageSize, sql);
	}
	
   	
	@At
	@POST
	@AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
	@ViReturn
	@RequiresPermissions("zgfw.lxy.grbm")
	public Object doAdd(Lxy_grxx lxy_grxx, @Param("fileList")TempFile[] fileList) throws IOException {
		// Checks the userid in the submitted form, so a caller can only add details for themselves
		// unless they hold sysadmin.
		if (!own(lxy_grxx.getUserid())) {
			return Result.error();
		}
		// The returned entity carries the id that each sys_file row stores as reid.
		lxy_grxx = lxyGrxxService.insert(lxy_grxx);
		for (TempFile file : fileList) {
			String rid = R.UU32();
			// getExtension keeps the case as given, so "report.PDF" is saved as the rid followed
			// by ".PDF", and a name without a dot yields an empty suffix and a stored name ending
			// in a dot.
			String suffixName = FilenameUtils.getExtension(file.getSubmittedFileName());
			// 执行上传
			ftpService.upload(SAVEPATH, rid + "." + suffixName, file.getInputStream());
			// 保存文件记录
			Sys_file sys_file = new Sys_file();
			sys_file.setId(R.UU32());
			sys_file.setReid(lxy_grxx.getId());
			sys_file.setFilename(file.getSubmittedFileName());
			sys_file.setFilepath(SAVEPATH + "/" + rid + "." + suffixName); // 文件路径
			baseService.insert("sys_file", Chain.from(sys_file));
		}
		//执行更新
		lxyBmService.update(Chain.make("bmzt", 1), Cnd.where("hdid","=",lxy_grxx.getHdid()).and("userid","=",lxy_grxx.getUserid()));
		return null;
	}
	
	/**
	 * 编辑
	 * @param lxy_grxx
	 * @param fileList
	 * @param delFiles
	 * @return
	 * @throws IOException 
	 */
	@At
	@POST
	@AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
	@ViReturn
	@RequiresPermissions("zgfw.lxy.grbm")
	public Object doEdit(Lxy_grxx lxy_grxx, @Param("fileList")TempFile[] fileList,String[] delFiles) throws IOException {
		Lxy_grxx old = lxyGrxxService.fetch(lxy_grxx.getId());
		// Both the stored and the submitted userid must pass, so a record can't be moved to
		// another user.
		if (!own(old.getUserid()) || !own(lxy_grxx.getUserid())) {
			return Result.error();
		}
		// Null fields in the submitted object keep their stored values.
		lxyGrxxService.updateIgnoreNull(lxy_grxx);
		lxyBmService.update(Chain.make("bmzt", 1), Cnd.where("hdid","=",lxy_grxx.getHdid()).and("userid","=",lxy_grxx.getUserid()));
		for (TempFile file : fileList) {
			String rid = R.UU32();
			// The suffix is the text after the last dot, lower-cased, so "report.PDF" gives "pdf";
			// with no dot, lastIndexOf is -1, the substring starts at 0, and "README" gives
			// "readme".
			String suffixName = file.getSubmittedFileName().substring(file.getSubmittedFileName().lastIndexOf(".") + 1).toLowerCase();
			ftpService.upload(SAVEPATH, rid + "." + suffixName, file.getInputStream());
			// 保存文件记录
			Sys_file sys_file = new Sys_file();
			sys_file.setId(R.UU32());
			sys_file.setReid(lxy_grxx.getId());
			sys_file.setFilename(file.getSubmittedFileName());
			sys_file.setFilepath(SAVEPATH + "/" + rid + "." + suffixName); // 文件路径
			baseService.insert("sys_file", Chain.from(sys_file));
		}
		// 删除本报名的文件记录和ftp服务器上记录
		if (delFiles != null) {
			for (String s : delFiles) {
				// The lookup also requires reid to equal this record's id, so ids belonging to
				// other records are skipped.
				Sys_file file = baseService.dao().fetch(Sys_file.class, Cnd.where("id", "=", s).and("reid", "=", lxy_grxx.getId()));
				if (file == null) {
					continue;
				}
				// The file is deleted on the FTP server first and its sys_file row afterwards.
				ftpService.delete(file.getFilepath());
				baseService.dao().delete(Sys_file.class, s);
			} 
		}
		return null;
	}
	
	//根据id获取个人信息及附件
	@At
	@ViReturn
	@RequiresPermissions("zgfw.lxy.grbm")
	public Object findOne(String id) {
		Lxy_grxx grxx = lxyGrxxService.fetch(id);
		// The check runs on the stored userid, before any attachments are read.
		if (!own(grxx.getUserid())) {
			return Result.error();
		}
		List<Sys_file> files = baseService.dao().query(Sys_file.class,Cnd.where("reid","=",id));
		grxx.setFiles(files);

		return grxx;
	}

	
}
