/*
 * Extends the framework service contract with paging and map-listing over a caller-built Sql;
 * BaseServiceImpl implements it.
 */
package io.v.nutz.base.service;

import io.v.nutz.base.page.Pagination;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

import java.util.List;

public interface BaseService<T> extends cn.wizzer.framework.base.service.BaseService<T> {

    Pagination listPage(Integer pageNumber, int pageSize, Sql sql);

    List<NutMap> listMap(Sql sql);
}
