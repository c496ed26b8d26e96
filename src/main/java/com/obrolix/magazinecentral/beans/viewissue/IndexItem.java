package com.obrolix.magazinecentral.beans.viewissue;

/**
 * A table of contents entry: the page's image name (its picture is <imageName>_toc.jpeg), the
 * entry's text and the page's 1-based number.
 */
public class IndexItem {

    public String imageName;
    public String text;
    public int pageNumber;
}
