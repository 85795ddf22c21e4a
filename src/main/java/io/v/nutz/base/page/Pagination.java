/*
 * Gives local services their own page type; all of its state lives in the framework parent.
 */
package io.v.nutz.base.page;

import java.util.List;

public class Pagination extends cn.wizzer.framework.page.Pagination {

    public Pagination(int pageNo, int pageSize, int totalCount, List list) {
        super(pageNo, pageSize, totalCount, list);
    }
}
