/*
 * Generic data access for family member rows, built by the IoC container around the bean named
 * dao.
 */
package io.v.nutz.zgfw.service;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.zgfw.model.difficult.Zgfw_knbf_jtcy;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class ZgfwKnbfJtcyService extends BaseServiceImpl<Zgfw_knbf_jtcy> {

    public ZgfwKnbfJtcyService(Dao dao) {
        super(dao);
    }
}
