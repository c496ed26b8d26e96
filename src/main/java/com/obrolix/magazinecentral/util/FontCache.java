/*
 * Loads each asset typeface once and keeps it in a static map, so later requests for the same path
 * return the same object.
 */
package com.obrolix.magazinecentral.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontCache {

	private static Map<String, Typeface> fontsMap = new HashMap<String, Typeface>();

	/**
	 * <p>
	 * This is a caching mechanism to load fonts only once.
	 * </p>
	 */
	public static Typeface getTypeface(Context context, String font) {
		try {
			if (fontsMap.containsKey(font)) {
				return fontsMap.get(font);
			} else {
				Typeface typeface = Typeface.createFromAsset(
						context.getAssets(), font);
				fontsMap.put(font, typeface);
				return typeface;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returned only when loading throws; nothing is cached then, so a later call retries.
		return null;
	}
	
	

}
