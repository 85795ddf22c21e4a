/*
 * View-backed entity that MainLauncher.init excludes from table creation. It flattens a user's
 * unit and union names and codes into one row, with getters only for the ids and names.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.*;

/** 视图 user：用户及其单位、工会 */
@Table("user")
public class User {
    @Name
    private String id;
    private String username;
    private String loginname;
    private String unitid;
    private String unitname;
    private String unitcode;
    private String unionid;
    private String unionname;
    private String unioncode;
    private Integer member;
    private String sex;
    private String mobile;
    private String birthday;
    private String jobTitle;
    private String position;

    public String getId() { return id; }
    public String getUsername() { return username; }
    public String getLoginname() { return loginname; }
    public String getUnitid() { return unitid; }
    public String getUnionid() { return unionid; }
}
