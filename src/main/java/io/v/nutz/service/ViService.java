/*
 * Generic service bound to one entity class when it is built, adding a single-row map fetch on top
 * of BaseServiceImpl.
 */
package io.v.nutz.service;

import io.v.nutz.base.service.BaseServiceImpl;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

/** 单个实体的服务，在 MainLauncher 里按实体类名注册 */
public class ViService<T> extends BaseServiceImpl<T> {

    public ViService(Dao dao, Class<T> entityClass) {
        super(dao);
        // Sets the class that the inherited entity methods work on.
        setEntityType(entityClass);
    }

    // 取查询的第一行，没有时返回 null
    public NutMap fetch(Sql sql) {
        sql.setCallback(Sqls.callback.map());
        dao().execute(sql);
        return sql.getObject(NutMap.class);
    }
}
