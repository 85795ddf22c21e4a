/*
 * Generic data access for Lxy_hd rows, built by the IoC container around the bean named dao.
 */
package io.v.nutz.zgfw.service;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.zgfw.model.lxy.Lxy_hd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class LxyHdService extends BaseServiceImpl<Lxy_hd> {

    public LxyHdService(Dao dao) {
        super(dao);
    }
}
