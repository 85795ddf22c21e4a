/*
 * Has getters only. Every field is an object type, so an absent value stays null, and callers must
 * handle a null page number or page size.
 */
package io.v.nutz.modules.models;

/** 列表页的分页、排序和搜索参数 */
public class PageForm {
    private Integer pageNumber;
    private Integer pageSize;
    private String pageOrderName;
    private String pageOrderBy;
    private String searchName;
    private String searchKeyword;

    public Integer getPageNumber() { return pageNumber; }
    public Integer getPageSize() { return pageSize; }
    public String getPageOrderName() { return pageOrderName; }
    public String getPageOrderBy() { return pageOrderBy; }
    public String getSearchName() { return searchName; }
    public String getSearchKeyword() { return searchKeyword; }
}
