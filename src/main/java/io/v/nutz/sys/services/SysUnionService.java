/*
 * Service for Sys_union that takes the shared Dao through refer:dao and inherits everything else.
 */
package io.v.nutz.sys.services;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.sys.models.Sys_union;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysUnionService extends BaseServiceImpl<Sys_union> {

    public SysUnionService(Dao dao) {
        super(dao);
    }
}
