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

    /**
     * Adds "col op value" to the condition when the value is given.
     */
    public static void cndPlus(Cnd cnd, String col, String op, Object value) {
        cnd.andEX(col, op, value);
    }

    public static boolean isNotBlank(String... values) {
        for (String value : values) {
            if (Strings.isBlank(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the id of the logged-in user's union
     */
    public static String getUnionId() {
        Sys_union union = (Sys_union) ShiroUtil.getPrincipalProperty("union");
        return union == null ? null : union.getId();
    }

    /**
     * @return the icon of the menu that opens this page
     */
    public Object getIconByPath(String menuPath) {
        Sys_menu menu = dao.fetch(Sys_menu.class, Cnd.where("href", "=", menuPath));
        return menu == null ? null : menu.getIcon();
    }

    /**
     * @return a sub-select of the unions the logged-in user is assigned to manage
     */
    public String getMangeUnionStr() {
        return "(SELECT DISTINCT sur.unionid FROM sys_user_role sur WHERE sur.unionid IS NOT NULL AND sur.userId = '"
                + Sqls.escapeSqlFieldValue(ShiroUtil.getPrincipalProperty("id").toString()) + "')";
    }

    /**
     * Removes the files from the FTP server and their sys_file rows.
     */
    public void deleteSysFiles(List<Sys_file> files) {
        if (files == null) {
            return;
        }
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
