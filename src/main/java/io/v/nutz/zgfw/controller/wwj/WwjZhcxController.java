/*
 * Runs a paged query over fw_wwj applications with status above 0, joining the applicant, the wwr
 * user, the unit and the union. Users without sysadmin or A06 are tied to their own union. On top
 * of that, the page can filter by name, union, year and one whitelisted search column, and can
 * choose the sort column from the same whitelist.
 */
package io.v.nutz.zgfw.controller.wwj;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.web.commons.utils.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/zgfw/wwj/zhcx")
@Ok("json:full")
public class WwjZhcxController{
    // 页面给出的检索、排序列
    private static final String[] COLUMNS = {"sqr.username", "fgh.unionname", "xx.wwyy", "xx.sqsj", "xx.wwje"};

    @Inject
    private BaseService baseService;

    @Inject
    private FtpService ftpService;

    /***************
     *  funciton:  进入综合查询页面
     ************** */
    @At("")
    @Ok("re")
    @RequiresPermissions("zgfw.wwj.zhcx")
    public String index() {
        return "beetl:/platform/zgfw/wwj/zhcx.html";
    }

    /***************
     *  fuction  页面数据获取
	 *  wwrusername   慰问对象姓名
	 * unionid  工会id
	 * year 	   申请年度
     ************** */
    @At
    @RequiresPermissions("zgfw.wwj.zhcx")
    public Object pageData(String wwrusername, 
						   String unionid,
    					   Integer year, 
                           Integer pageNumber, 
                           Integer pageSize,
						   String pageOrderName,
						   String pageOrderBy,
						   String searchName,
						   String searchKeyword) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\tsqr.username AS sqrusername,\n" +
                    "\twwr.username AS wwrusername,\n" +
                    "\twwr.loginname AS wwrloginname,\n" +
                    "\txx.* \n" +
                    "FROM\n" +
                    "\tfw_wwj xx\n" +
                    "\tLEFT JOIN sys_user sqr ON sqr.id = xx.sqr\n" +
                    "\tLEFT JOIN sys_user wwr ON wwr.id = xx.wwuserid\n " +
					"\tLEFT JOIN sys_unit dw ON dw.id = sqr.unitid\n " +
                    "\tLEFT JOIN sys_union fgh ON fgh.id = dw.unionid\n" +
                    " $condition");
            Cnd cnd = Cnd.NEW();
            cnd.and("xx.status", ">", 0);
			if (!ShiroUtil.hasRole("sysadmin") && !ShiroUtil.hasRole("A06")) {
				// This condition and the unionid filter below are both ANDed, so a restricted user
				// asking for another union's id gets an empty page.
				cnd.and("fgh.id", "=", ((Sys_union) ShiroUtil.getPrincipalProperty("union")).getId());
			}
			// column names go into the SQL as written, so only plain column names are accepted
			if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword)
					&& Lang.contains(COLUMNS, searchName)) {
				// Example: searchName "xx.wwyy" with keyword "abc" adds xx.wwyy like '%abc%'; a
				// name outside COLUMNS is skipped without notice.
				cnd.and(searchName, "like", "%" + searchKeyword + "%");
			}
            if (Strings.isNotBlank(wwrusername)) {
                cnd.and("wwr.username", "like", "%" + wwrusername + "%");
            }
			if (Strings.isNotBlank(unionid)) {
				cnd.and("fgh.id", "=", unionid);
			}
            if (year != null) {
            	cnd.and("YEAR(xx.sqsj)", "=", year);
			}
			if(Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy)
					&& Lang.contains(COLUMNS, pageOrderName)) {
				// A pageOrderName outside COLUMNS, or a blank pageOrderBy, falls back to the
				// default order below; PageUtil.getOrder supplies the direction from pageOrderBy.
				cnd.orderBy(pageOrderName,PageUtil.getOrder(pageOrderBy));
			} else {
				// The default order groups rows by status, then by union name.
				cnd.asc("xx.status").asc("fgh.unionname");
			}
            sql.setCondition(cnd);
            // listPage applies pageNumber and pageSize to the assembled SQL and returns one page
            // as a Pagination.
            Pagination pagination = this.baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
			e.printStackTrace();
            return Result.error();
        }
    }

    
}
