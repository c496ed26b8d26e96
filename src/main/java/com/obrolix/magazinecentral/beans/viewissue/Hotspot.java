package com.obrolix.magazinecentral.beans.viewissue;

/**
 * A tappable area of a page, in the page size units (GlobalContent.width/height) until a
 * page view scales a copy of it and marks it scaled. type says what a tap does with target:
 * "page" jumps to the page named target, "index" to the 0-based page index target, "link" opens
 * the URL target, "mail" writes a mail to the address target with subject and body.
 */
public class Hotspot {

    public String id;
    public String type;
    public String target;
    public String subject;
    public String body;
    public boolean scaled = false;
    private int x, y, width, height;

    public Hotspot() {
    }

    public Hotspot(Hotspot hotspot) {
        id = hotspot.id;
        type = hotspot.type;
        target = hotspot.target;
        subject = hotspot.subject;
        body = hotspot.body;
        scaled = hotspot.scaled;
        x = hotspot.x;
        y = hotspot.y;
        width = hotspot.width;
        height = hotspot.height;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
