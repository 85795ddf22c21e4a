package io.v.nutz.zgfw.service;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.zgfw.model.lxy.Lxy_bm;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class LxyBmService extends BaseServiceImpl<Lxy_bm> {

    public LxyBmService(Dao dao) {
        super(dao);
    }
}
