/*
 * Carries one page of Track results together with the page number, page size and total count. The
 * three counts are strings, so callers must parse them before doing arithmetic. The list stays
 * null until setList is called, and the getter returns the same array that was stored.
 */
package com.elneto.caojil.citysafedefender.data;

public class TrackPageInfo {
    private String fullListSize;
    /**
     * May be null or shorter than objectsPerPage, for example on the last page.
     */
    private Track[] list;
    private String objectsPerPage;
    private String pageNumber;

    public String getFullListSize() {
        return fullListSize;
    }

    public Track[] getList() {
        return list;
    }

    public String getObjectsPerPage() {
        return objectsPerPage;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public void setFullListSize(String size) {
        fullListSize = size;
    }

    public void setList(Track[] list) {
        this.list = list;
    }

    public void setObjectsPerPage(String objectsperpage) {
        objectsPerPage = objectsperpage;
    }

    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public TrackPageInfo() {

    }
}
