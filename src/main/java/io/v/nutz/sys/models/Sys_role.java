/*
 * Role entity whose code, not its id or name, is what SysUserRealm registers as the Shiro role.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

@Table("sys_role")
public class Sys_role implements Serializable {
    @Name
    private String id;
    private String code;
    private String name;

    public String getId() { return id; }
    public String getCode() { return code; }
}
