/*
 * Service for Sys_user_role join rows that takes the shared Dao through refer:dao and adds no
 * methods.
 */
package io.v.nutz.sys.services;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.sys.models.Sys_user_role;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysUserRoleService extends BaseServiceImpl<Sys_user_role> {

    public SysUserRoleService(Dao dao) {
        super(dao);
    }
}
