package io.v.nutz.service;

import io.v.nutz.base.service.BaseServiceImpl;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

/**
 * The service of one entity class, made for each class that is injected by its name (see MainLauncher).
 */
public class ViService<T> extends BaseServiceImpl<T> {

    public ViService(Dao dao, Class<T> entityClass) {
        super(dao);
        setEntityType(entityClass);
    }

    /**
     * @return the first row of the query, null when there is none
     */
    public NutMap fetch(Sql sql) {
        sql.setCallback(Sqls.callback.map());
        dao().execute(sql);
        return sql.getObject(NutMap.class);
    }
}
