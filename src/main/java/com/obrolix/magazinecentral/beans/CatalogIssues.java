package com.obrolix.magazinecentral.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One page of the catalog service's issue list (category or search), with the number of pages
 * and of records of the whole result.
 */
public class CatalogIssues {

    @SerializedName("CatalogIssues")
    private ArrayList<Content> catalogIssues;
    @SerializedName("PageCount")
    private int pageCount;
    @SerializedName("TotalNoOfRecords")
    private int totalNoOfRecords;

    public ArrayList<Content> getCatalogIssues() {
        return catalogIssues;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getTotalNoOfRecords() {
        return totalNoOfRecords;
    }
}
