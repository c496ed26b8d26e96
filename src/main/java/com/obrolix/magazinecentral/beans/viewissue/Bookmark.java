package com.obrolix.magazinecentral.beans.viewissue;

/**
 * A page kept by the reader: the id, the page's name and its 0-based index.
 */
public class Bookmark {

    private String contentId;
    private String pageName;
    private int pageIndex;

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
