package io.v.nutz.modules.models;

/**
 * Paging, order and search of a list page.
 */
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
