/*
 * Service for Sys_gx registered under the name gxService and wired with the shared Dao.
 */
package io.v.nutz.sys.services;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.sys.models.Sys_gx;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(name = "gxService", args = {"refer:dao"})
public class SysGxService extends BaseServiceImpl<Sys_gx> {

    public SysGxService(Dao dao) {
        super(dao);
    }
}
