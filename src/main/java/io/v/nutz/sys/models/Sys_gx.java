package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.*;

/**
 * A school (gx) that users belong to.
 */
@Table("sys_gx")
public class Sys_gx {
    @Name
    private String id;
    private String name;
}
