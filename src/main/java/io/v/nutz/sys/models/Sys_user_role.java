/*
 * Join rows linking users to roles, with no @Name key. SysUserRealm joins on userId and roleId,
 * and Vi reads the non-null unionid values.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.*;

/** 用户角色；unionid、unitid 为该角色管辖的工会或单位 */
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
