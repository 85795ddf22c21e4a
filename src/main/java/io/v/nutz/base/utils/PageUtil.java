package io.v.nutz.base.utils;

public class PageUtil {

    /**
     * @return "desc" for a descending order as the pages send it (desc, descending), else "asc"
     */
    public static String getOrder(String pageOrderBy) {
        return pageOrderBy != null && pageOrderBy.toLowerCase().startsWith("desc") ? "desc" : "asc";
    }
}
