package com.obrolix.magazinecentral.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The issues the catalog service lists on the home page.
 */
public class HomePageCatalog {

    @SerializedName("Issues")
    private ArrayList<Content> issues;

    public ArrayList<Content> getIssues() {
        return issues;
    }
}
