/*
 * Implements paging by delegating to the framework and copying the result into the local page
 * type, and lists raw query rows as maps.
 */
package io.v.nutz.base.service;

import io.v.nutz.base.page.Pagination;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

import java.util.List;

/** 各实体服务的基类；MainLauncher 里另注册为 baseService，可操作任意表 */
public class BaseServiceImpl<T> extends cn.wizzer.framework.base.service.BaseServiceImpl<T> implements BaseService<T> {

    public BaseServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public Pagination listPage(Integer pageNumber, int pageSize, Sql sql) {
        cn.wizzer.framework.page.Pagination page = super.listPage(pageNumber, pageSize, sql);
        // The page number, size, total and list are copied unchanged from the framework page.
        return new Pagination(page.getPageNo(), page.getPageSize(), page.getTotalCount(), page.getList());
    }

    @Override
    public List<NutMap> listMap(Sql sql) {
        // This replaces any callback already set on sql so that rows come back as maps. The passed
        // Sql is executed and changed in place.
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    // 按 id 取任一实体，id 为空时返回 null
    protected <E> E fetchById(Class<E> type, String id) {
        return Strings.isBlank(id) ? null : dao().fetch(type, id);
    }
}
