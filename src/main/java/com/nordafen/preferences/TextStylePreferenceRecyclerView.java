/*
 * A SectionedRecyclerView whose items are TextStylePreference.TextStyle values. Its three
 * constructors match the standard view constructors and pass straight to the superclass, adding no
 * behavior of their own.
 */
package com.nordafen.preferences;

import android.content.Context;
import android.util.AttributeSet;

import com.nordafen.util.Logger;
import com.nordafen.view.SectionedRecyclerView;

public class TextStylePreferenceRecyclerView extends SectionedRecyclerView<TextStylePreference.TextStyle> {
	private static final Logger.LogTag logger = new Logger.LogTag("TextStyleRecyclerView");

	public TextStylePreferenceRecyclerView(Context context) {
		super(context);
	}

	public TextStylePreferenceRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextStylePreferenceRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
