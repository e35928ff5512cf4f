package com.evrevia.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Process-wide cache, so each font asset is read from disk at most once.
 */
final class TypefaceCache {

	private static final String TAG = TypefaceCache.class.getSimpleName();

	/**
	 * Hashtable is synchronized, but the block below also makes check-then-put atomic, so two
	 * threads never load the same asset twice.
	 */
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	private TypefaceCache() {
		// prevent instantiation
	}

	/**
	 * Returns a typeface for a given asset.
	 * 
	 * @param name
	 *            the name of the asset.
	 * @return if available a {@link Typeface} for the given asset, otherwise
	 *         null.
	 */
	static Typeface getTypeface(Context context, String name) {
		synchronized (cache) {
			// A failed load is not cached, so every later call for that name tries the asset again
			// and logs again.
			if (!cache.containsKey(name)) {
				try {
					Typeface t = Typeface.createFromAsset(context.getAssets(),
							name);
					cache.put(name, t);
				} catch (Exception e) {
					Log.e(TAG, "Could not get typeface '" + name + "' Error: "
							+ e.getMessage());
					return null;
				}
			}
			return cache.get(name);
		}
	}

	/**
	 * The name is an asset path relative to the assets folder, and the file must ship with the
	 * app.
	 */
	static Typeface getDefaultTypeface(Context context) {
		return getTypeface(context, "fonts/Roboto-Medium.ttf");
	}
}
