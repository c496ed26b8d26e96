package com.obrolix.magazinecentral.beans;

import com.google.gson.annotations.SerializedName;

/**
 * A catalog category. Its name is also the CategoryId the catalog service filters by.
 */
public class Category {

    @SerializedName("Name")
    private String name;

    public String getName() {
        return name;
    }
}
