/*
 * Menu entity. SysUserRealm orders a user's menus by location and takes permission strings from
 * them, and Vi.getIconByPath finds a menu by its href.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

@Table("sys_menu")
public class Sys_menu implements Serializable {
    @Name
    private String id;
    private String name;
    @ColDefine(width = 255)
    private String href;
    @ColDefine(width = 255)
    private String permission;
    private String icon;
    private Integer location;

    public String getName() { return name; }
    public String getHref() { return href; }
    public String getPermission() { return permission; }
    public String getIcon() { return icon; }
}
