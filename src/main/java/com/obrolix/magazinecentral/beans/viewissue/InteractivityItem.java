package com.obrolix.magazinecentral.beans.viewissue;

/**
 * A media file of an Interactivity. With an empty vSource, source is the full path of a file in
 * the issue folder; "E" (external) and "S" (streamed) mark a source that is a URL.
 */
public class InteractivityItem {

    public String source;
    public String vSource;
    public String text;
}
