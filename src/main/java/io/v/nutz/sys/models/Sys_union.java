/*
 * Union entity keyed by id; SysUserRealm loads it from a unit's unionid and attaches it to the
 * user.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

@Table("sys_union")
public class Sys_union implements Serializable {
    @Name
    private String id;
    private String unionname;
    private String unioncode;

    public String getId() { return id; }
    public String getUnionname() { return unionname; }
}
