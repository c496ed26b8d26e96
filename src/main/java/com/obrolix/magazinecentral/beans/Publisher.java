package com.obrolix.magazinecentral.beans;

import com.google.gson.annotations.SerializedName;

/**
 * A publisher of the catalog, as the search screen's publisher filter lists it.
 */
public class Publisher {

    @SerializedName("PublisherId")
    private String publisherId;
    @SerializedName("PublisherName")
    private String publisherName;

    public Publisher(String publisherId, String publisherName) {
        this.publisherId = publisherId;
        this.publisherName = publisherName;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public String getPublisherName() {
        return publisherName;
    }
}
