package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.*;

/**
 * A role given to a user, for one union or unit where the role is scoped.
 */
@Table("sys_user_role")
public class Sys_user_role {
    @Column
    private String userId;
    @Column
    private String roleId;
    @Column
    private String unionid;
    @Column
    private String unitid;
}
