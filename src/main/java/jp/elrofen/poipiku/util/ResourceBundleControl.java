/*
 * T looks up a string resource in the wrapped Resources, given directly or taken from a Context,
 * so the text follows the current configuration's locale.
 */
package jp.elrofen.poipiku.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Reads the app's strings: T(R.string.x).
 */
public class ResourceBundleControl {
	private final Resources mResources;

	public ResourceBundleControl(Resources resources) {
		mResources = resources;
	}

	public ResourceBundleControl(Context context) {
		this(context.getResources());
	}

	public String T(int stringRes) {
		return mResources.getString(stringRes);
	}
}
