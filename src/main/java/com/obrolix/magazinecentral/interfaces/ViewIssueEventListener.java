package com.obrolix.magazinecentral.interfaces;

import com.obrolix.magazinecentral.beans.viewissue.Hotspot;

public interface ViewIssueEventListener {

    /**
     * Jumps to a page by page name
     * @param pageName
     */
    void jumpToPage(String pageName);

    /**
     * Jumps to a page by index
     * @param index
     */
    void jumpToPageIndex(int index);

    /**
     * Gets only the tapped hotspot's ID, whereas mailTo gets the whole Hotspot.
     */
    void hotspotTapped(String hotspotID);

    void mailTo(Hotspot hotspot);
}
