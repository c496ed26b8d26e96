package com.obrolix.magazinecentral.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.obrolix.magazinecentral.util.FontCache;

/**
 * An edit field in the app's font, which FontCache loads once from the assets.
 */
public class MCEditText extends EditText {

    public MCEditText(Context context) {
        super(context);
        setAppFont(context);
    }

    public MCEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAppFont(context);
    }

    public MCEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAppFont(context);
    }

    /**
     * The style the layout asked for (android:textStyle, e.g. bold) is kept on the app's font.
     */
    private void setAppFont(Context context) {
        int style = getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle();
        setTypeface(FontCache.getTypeface(context, "fonts/app_font.ttf"), style);
    }
}
