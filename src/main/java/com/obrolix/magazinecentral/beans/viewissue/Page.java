package com.obrolix.magazinecentral.beans.viewissue;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an issue as issue.xml gives it: the image file name without extension, its type
 * (files <imageName>.<imageType> and <imageName>_t.<imageType>), its 0-based place in the issue,
 * and what lies over it.
 */
public class Page {

    public String imageName;
    public String imageType;
    public int index;
    private List<Hotspot> hotspots = new ArrayList<>();
    private List<Interactivity> activities = new ArrayList<>();

    public Page() {
    }

    /**
     * The lists are new, but they hold the same Hotspot and Interactivity objects; the views copy
     * those again before scaling them.
     */
    public Page(Page page) {
        imageName = page.imageName;
        imageType = page.imageType;
        index = page.index;
        hotspots = new ArrayList<>(page.hotspots);
        activities = new ArrayList<>(page.activities);
    }

    public List<Hotspot> getHotspots() {
        return hotspots;
    }

    public List<Interactivity> getActivities() {
        return activities;
    }
}
