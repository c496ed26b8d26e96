package com.obrolix.magazinecentral.beans;

import com.google.gson.annotations.SerializedName;

/**
 * An issue as the details service describes it: the issue plus the size of its content in bytes.
 */
public class IssueInfo extends Content {

    @SerializedName("ContentSize")
    private Long contentSize;

    public Long getContentSize() {
        return contentSize;
    }
}
