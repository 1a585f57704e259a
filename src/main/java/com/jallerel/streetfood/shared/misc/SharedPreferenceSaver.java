package com.jallerel.streetfood.shared.misc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saves shared preference edits: in the background by default, or at once when asked.
 */
public class SharedPreferenceSaver {
	protected Context context;

	public SharedPreferenceSaver(Context context) {
		this.context = context;
	}

	public void savePreferences(SharedPreferences.Editor editor, boolean synchronous) {
		if (synchronous) {
			editor.commit();
		} else {
			editor.apply();
		}
	}
}
