/*
 * Holds query helpers. The static ones build conditions and read the Shiro principal. The bean
 * methods read menus and remove uploaded files from FTP and from the sys_file table.
 */
package io.v.nutz.base.utils;

import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.sys.models.Sys_menu;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.web.commons.utils.ShiroUtil;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;

import java.util.List;

@IocBean
public class Vi {
    @Inject
    private Dao dao;
    @Inject
    private FtpService ftpService;

    // 值为空时不加该条件
    public static void cndPlus(Cnd cnd, String col, String op, Object value) {
        cnd.andEX(col, op, value);
    }

    /**
     * Returns true only when every value is non-blank; with no arguments it returns true.
     */
    public static boolean isNotBlank(String... values) {
        for (String value : values) {
            if (Strings.isBlank(value)) {
                return false;
            }
        }
        return true;
    }

    public static String getUnionId() {
        // Gives null when the principal's union property is unset.
        Sys_union union = (Sys_union) ShiroUtil.getPrincipalProperty("union");
        return union == null ? null : union.getId();
    }

    public Object getIconByPath(String menuPath) {
        // Finds the menu whose href equals the path, and gives null when no menu has that href.
        Sys_menu menu = dao.fetch(Sys_menu.class, Cnd.where("href", "=", menuPath));
        return menu == null ? null : menu.getIcon();
    }

    // 当前用户管理的工会 id 子查询，用于 in 条件
    public String getMangeUnionStr() {
        // The user id is escaped before it is spliced in. The result is meant to follow a clause
        // such as "unionid IN ".
        return "(SELECT DISTINCT sur.unionid FROM sys_user_role sur WHERE sur.unionid IS NOT NULL AND sur.userId = '"
                + Sqls.escapeSqlFieldValue(ShiroUtil.getPrincipalProperty("id").toString()) + "')";
    }

    public void deleteSysFiles(List<Sys_file> files) {
        if (files == null) {
            return;
        }
        // Each file's remote copy is deleted before its row. A blank path or a blank id skips only
        // that one step, and a null list does nothing.
        for (Sys_file file : files) {
            if (Strings.isNotBlank(file.getFilepath())) {
                ftpService.delete(file.getFilepath());
            }
            if (Strings.isNotBlank(file.getId())) {
                dao.clear(Sys_file.class, Cnd.where("id", "=", file.getId()));
            }
        }
    }
}
