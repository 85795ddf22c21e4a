/*
 * Generic data access for Lxy_grxx rows, built by the IoC container around the bean named dao.
 */
package io.v.nutz.zgfw.service;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.zgfw.model.lxy.Lxy_grxx;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class LxyGrxxService extends BaseServiceImpl<Lxy_grxx> {

    public LxyGrxxService(Dao dao) {
        super(dao);
    }
}
