/*
 * A mapped user row plus extras filled at login. SysUserRealm fetches it by loginname, fills its
 * unit, union, roles and menus, and keeps it as the session principal. That is why it is
 * serializable, as are the types it holds.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 用户；登录后带上角色、菜单、单位和工会，作为 Shiro 的 principal */
@Table("sys_user")
public class Sys_user implements Serializable {
    @Column
    @Name
    private String id;
    @Column
    private String loginname;
    @Column
    private String username;
    /**
     * 64 characters fits the hex form of a 32-byte SHA-256 digest, which is the form seeding
     * writes.
     */
    @Column
    @ColDefine(width = 64)
    private String password;
    @Column
    private String salt;
    @Column
    private String gxid;
    @Column
    private String unitid;
    @Column
    private String sex;
    @Column
    private String mobile;
    @Column
    private String birthday;
    @Column
    private String idcard;
    @Column
    private String nation;
    @Column
    private String political;
    @Column
    private String jobTitle;
    @Column
    private String position;
    @Column
    private String bank_number;
    /**
     * Holds the integer codes of MemberMode.
     */
    @Column
    private Integer member;
    @Column
    private String personType;
    @Column
    private String preparedBy;

    /**
     * Loaded by dao.fetchLinks(user, "unit") through unitid; a plain fetch leaves it null.
     */
    @One(field = "unitid")
    private Sys_unit unit;

    private Sys_union union;
    /**
     * Starting as empty lists keeps the authorization loops from meeting null before the lists are
     * set.
     */
    private List<Sys_role> roles = new ArrayList<>();
    private List<Sys_menu> menus = new ArrayList<>();

    public String getId() { return id; }
    public String getLoginname() { return loginname; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getSalt() { return salt; }
    public String getGxid() { return gxid; }
    public Sys_unit getUnit() { return unit; }
    public Sys_union getUnion() { return union; }
    public void setUnion(Sys_union union) { this.union = union; }
    public List<Sys_role> getRoles() { return roles; }
    public void setRoles(List<Sys_role> roles) { this.roles = roles; }
    public List<Sys_menu> getMenus() { return menus; }
    public void setMenus(List<Sys_menu> menus) { this.menus = menus; }
}
