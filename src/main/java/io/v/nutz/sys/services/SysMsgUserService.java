/*
 * Service for Sys_msg_user recipient rows that takes the shared Dao through refer:dao and inherits
 * everything else.
 */
package io.v.nutz.sys.services;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.sys.models.Sys_msg_user;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysMsgUserService extends BaseServiceImpl<Sys_msg_user> {

    public SysMsgUserService(Dao dao) {
        super(dao);
    }
}
