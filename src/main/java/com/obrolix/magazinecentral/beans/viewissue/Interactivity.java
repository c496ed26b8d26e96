package com.obrolix.magazinecentral.beans.viewissue;

import java.util.ArrayList;

/**
 * A media area of a page, placed like a Hotspot. type 3 is a video played in place, 4 an audio,
 * 5 a video played full screen. Only the first item is played.
 */
public class Interactivity {

    public int type;
    public String title;
    public int x, y, width, height;
    public boolean scaled = false;
    public ArrayList<InteractivityItem> items = new ArrayList<>();

    public Interactivity() {
    }

    /**
     * The item list is new, but holds the same items.
     */
    public Interactivity(Interactivity interactivity) {
        type = interactivity.type;
        title = interactivity.title;
        x = interactivity.x;
        y = interactivity.y;
        width = interactivity.width;
        height = interactivity.height;
        scaled = interactivity.scaled;
        items = new ArrayList<>(interactivity.items);
    }
}
