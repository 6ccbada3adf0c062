/*
 * Lets a ListPreference of colour strings keep its choice as an int: writing parses the chosen
 * entry value into a colour int, and reading maps the stored int back to the first entry value
 * that parses to the same colour.
 */
package me.brasanor.android.ninepatchxymn;

import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list of colours whose choice is stored as an int, as PreviewActivity reads it. Entry values
 * are colour strings that {@link Color#parseColor} reads.
 */
public class ColorPreference extends ListPreference {

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		return persistInt(Color.parseColor(value));
	}

	/** Shows the stored int back as the entry value of the same colour */
	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// With persisting off or no stored key, the caller's default comes back; a stored int that
		// matches no entry also falls through to it.
		if(shouldPersist() && getSharedPreferences().contains(getKey())) {
			int color = getPersistedInt(0);
			for(CharSequence value : getEntryValues()) {
				if(Color.parseColor(value.toString()) == color) {
					return value.toString();
				}
			}
		}
		return defaultReturnValue;
	}
}
