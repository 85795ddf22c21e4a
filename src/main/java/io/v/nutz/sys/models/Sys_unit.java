/*
 * Unit entity whose unionid is the link SysUserRealm follows to attach the user's union.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

@Table("sys_unit")
public class Sys_unit implements Serializable {
    @Name
    private String id;
    private String name;
    private String unitcode;
    private String unionid;

    public String getUnionid() { return unionid; }
}
