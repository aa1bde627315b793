/*
 * Describes one page of blacklist results: totals, page size and page number as strings, and the
 * page's records, which BlackList.add(BlacklistJoinOwnerInfo[]) can take directly.
 */
package com.elneto.caojil.citysafedefender.data;

public class PageInfo {
    /**
     * The four counters are strings, so paging arithmetic must parse them first and handle null.
     */
    private String totalRecord;
    private String totalPage;
    private String pageSize;
    private String pageNumber;
    private BlacklistJoinOwnerInfo[] pageData;

    /**
     * Returns the held array itself, not a copy, so changes to its elements show through this
     * PageInfo.
     */
    public BlacklistJoinOwnerInfo[] getPageData() {
        return pageData;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public String getPageSize() {
        return pageSize;
    }

    public String getTotalPage() {
        return totalPage;
    }

    public String getTotalRecord() {
        return totalRecord;
    }

    public void setPageData(BlacklistJoinOwnerInfo[] pageData) {
        this.pageData = pageData;
    }

    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotalPage(String totalPage) {
        this.totalPage = totalPage;
    }

    public void setTotalRecord(String totalRecord) {
        this.totalRecord = totalRecord;
    }
}
