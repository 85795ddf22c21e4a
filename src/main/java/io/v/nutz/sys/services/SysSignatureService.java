/*
 * Service for Sys_signature rows that takes the shared Dao through refer:dao and adds no methods
 * of its own.
 */
package io.v.nutz.sys.services;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.sys.models.Sys_signature;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysSignatureService extends BaseServiceImpl<Sys_signature> {

    public SysSignatureService(Dao dao) {
        super(dao);
    }
}
