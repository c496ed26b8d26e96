/*
 * Content is a Serializable bean. Gson fills its ten string fields from the JSON keys named in
 * their annotations. The three app-side fields carry no annotation, so they keep their defaults
 * unless set. Equality and hashing rest on the id alone, so GlobalContent's indexOf finds the
 * queued copy of an issue from any other instance with the same id, whatever state each copy
 * holds.
 */
package com.obrolix.magazinecentral.beans;

import com.google.gson.annotations.SerializedName;
import com.obrolix.magazinecentral.constants.Constants.ContentState;
import com.obrolix.magazinecentral.constants.Constants.DOWNLOAD_TYPE;

import java.io.Serializable;

/**
 * One magazine issue, as the catalog service sends it and as the CONTENT table keeps it.
 */
public class Content implements Serializable {

    @SerializedName("Id")
    private String id;
    @SerializedName("Name")
    private String name;
    @SerializedName("PublisherId")
    private String publisherId;
    @SerializedName("PublisherName")
    private String publisherName;
    @SerializedName("ProductName")
    private String productName;
    @SerializedName("Category")
    private String category;
    @SerializedName("Description")
    private String description;
    @SerializedName("IssuedOn")
    private String issuedOn;
    @SerializedName("PublishedOn")
    private String publishedOn;
    @SerializedName("WebUrl")
    private String webUrl;

    /**
     * A new issue starts as read-as-you-download, in no download state, with start page index -1.
     */
    private DOWNLOAD_TYPE downloadType = DOWNLOAD_TYPE.READ_AS_YOU_DOWNLOAD;
    private ContentState contentState = ContentState.ContentStateNone;
    private int startPageIndex = -1;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIssuedOn() {
        return issuedOn;
    }

    public void setIssuedOn(String issuedOn) {
        this.issuedOn = issuedOn;
    }

    public String getPublishedOn() {
        return publishedOn;
    }

    public void setPublishedOn(String publishedOn) {
        this.publishedOn = publishedOn;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public DOWNLOAD_TYPE getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(DOWNLOAD_TYPE downloadType) {
        this.downloadType = downloadType;
    }

    public ContentState getContentState() {
        return contentState;
    }

    public void setContentState(ContentState contentState) {
        this.contentState = contentState;
    }

    public void setStartPageIndex(int startPageIndex) {
        this.startPageIndex = startPageIndex;
    }

    @Override
    public boolean equals(Object other) {
        // Only the ids are compared; download type, state and start page are ignored. An object
        // with a null id equals nothing, itself included, so a list lookup never finds it. For
        // example, x.equals(x) is false when x.id is null.
        return other instanceof Content && id != null && id.equals(((Content) other).id);
    }

    @Override
    public int hashCode() {
        // The hash uses the same id that equals compares, so equal contents hash alike; a null id
        // hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
}
