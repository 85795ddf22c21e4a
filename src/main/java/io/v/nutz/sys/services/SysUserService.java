/*
 * Service for Sys_user that takes the shared Dao through refer:dao and inherits everything else.
 */
package io.v.nutz.sys.services;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.sys.models.Sys_user;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysUserService extends BaseServiceImpl<Sys_user> {

    public SysUserService(Dao dao) {
        super(dao);
    }
}
