/*
 * Service for Audit whose constructor receives the shared Dao through refer:dao; all of its
 * behaviour comes from BaseServiceImpl.
 */
package io.v.nutz.modules.services;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.modules.models.Audit;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class AuditService extends BaseServiceImpl<Audit> {

    public AuditService(Dao dao) {
        super(dao);
    }
}
