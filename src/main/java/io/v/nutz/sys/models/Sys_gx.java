/*
 * Maps sys_gx by id and name and has no accessors.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.*;

/** 高校（用户所属） */
@Table("sys_gx")
public class Sys_gx {
    @Name
    private String id;
    private String name;
}
