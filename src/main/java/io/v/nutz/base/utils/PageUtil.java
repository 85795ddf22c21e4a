package io.v.nutz.base.utils;

public class PageUtil {

    // 页面传 desc 或 descending 时为 desc，否则为 asc
    public static String getOrder(String pageOrderBy) {
        return pageOrderBy != null && pageOrderBy.toLowerCase().startsWith("desc") ? "desc" : "asc";
    }
}
