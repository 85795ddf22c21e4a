/*
 * Service for Sys_msg that takes the shared Dao through refer:dao and inherits everything else.
 */
package io.v.nutz.sys.services;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.sys.models.Sys_msg;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysMsgService extends BaseServiceImpl<Sys_msg> {

    public SysMsgService(Dao dao) {
        super(dao);
    }
}
