package com.obrolix.magazinecentral.constants;

import android.Manifest;

/**
 * Constants shared across the app. Ordinals of ContentState and DOWNLOAD_TYPE are stored in the
 * database, and SocialType and ShareType ordinals travel in ContentValues, so keep each order fixed.
 */
public class Constants {

    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    public static final String[] GET_ACCOUNTS_PERMISSIONS = {Manifest.permission.GET_ACCOUNTS};

    public enum ContentState {
        ContentStateNone, ContentStateDownloading, ContentStatePaused, ContentStateDownloaded
    }

    public enum DOWNLOAD_TYPE {
        FULL_DOWNLOAD, READ_AS_YOU_DOWNLOAD
    }

    public enum DOWNLOAD_STATUS {
        FINISHED
    }

    public enum OrientationType {
        portrait, landscape
    }

    public enum RequestFrom {
        CATEGORY, SEARCH_PAGE, LIBRARY_SEARCH
    }

    public enum SelectionType {
        PINTEREST_BOARD
    }

    // ClipShare's share items map to these by index.
    public enum SocialType {
        email, facebook, twitter, pinterest, tumblr, linkedin
    }

    public enum ShareType {
        image, link
    }

    public enum RequestCode {
    }
}
