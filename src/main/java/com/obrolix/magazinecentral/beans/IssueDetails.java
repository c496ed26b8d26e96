package com.obrolix.magazinecentral.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The details service's answer for one issue: its info, the product's recent issues and similar
 * issues of other products.
 */
public class IssueDetails {

    @SerializedName("IssueInfo")
    private IssueInfo issueInfo;
    @SerializedName("RecentIssues")
    private ArrayList<Content> recentIssues;
    @SerializedName("SimilarIssues")
    private ArrayList<Content> similarIssues;

    public IssueInfo getIssueInfo() {
        return issueInfo;
    }

    public ArrayList<Content> getRecentIssues() {
        return recentIssues;
    }

    public ArrayList<Content> getSimilarIssues() {
        return similarIssues;
    }
}
