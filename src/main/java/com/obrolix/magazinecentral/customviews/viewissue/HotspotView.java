package com.obrolix.magazinecentral.customviews.viewissue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.obrolix.magazinecentral.beans.viewissue.Hotspot;
import com.obrolix.magazinecentral.interfaces.ViewIssueEventListener;

/**
 * A translucent area over a page's hotspot, shown and hidden by the page views. A tap is reported
 * to the reader, the context, which must be a ViewIssueEventListener: first hotspotTapped with the
 * id, then what the hotspot's type asks for. A link is opened here, as the listener has no call
 * for it. The page views pass the issue's contentId too; nothing here needs it.
 */
public class HotspotView extends View implements View.OnClickListener {

    Hotspot hotspot;

    public HotspotView(Context context, Hotspot hotspot, String contentId) {
        super(context);
        this.hotspot = hotspot;
        setBackgroundColor(Color.argb(60, 30, 136, 229));
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        ViewIssueEventListener listener = (ViewIssueEventListener) getContext();
        listener.hotspotTapped(hotspot.id);
        switch (hotspot.type) {
            case "page":
                listener.jumpToPage(hotspot.target);
                break;
            case "index":
                listener.jumpToPageIndex(Integer.parseInt(hotspot.target));
                break;
            case "link":
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(hotspot.target)));
                break;
            case "mail":
                listener.mailTo(hotspot);
                break;
        }
    }
}
