/*
 * Preference category header that inflates its own header layout in place of the framework one and
 * colors its title with the theme accent. Each constructor resolves the accent once through
 * initTextColor, so a theme change after construction is not picked up. onBindView then applies
 * that color, a shared cached typeface and the title text on every bind, and collapses the title
 * when it is empty.
 */
package com.evrevia.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrevia.facebooklite.R;

public class PreferenceCategory extends android.preference.PreferenceCategory {
	
	/**
	 * Accent color resolved at construction and reused on every bind.
	 */
	private int textColor;
	
	public PreferenceCategory(Context context) {
		super(context);
		initTextColor();
	}

	public PreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTextColor();
	}
	
	public PreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTextColor();
	}
	
	@TargetApi(21) public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initTextColor();
	}
	
	private void initTextColor() {
		this.textColor = ThemeColors.getAccentColor(getContext());
	}

	@SuppressWarnings("deprecation") 
	@Override protected View onCreateView(ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.mp_preference_category, parent, false);
        return view;
    }
	
	@Override protected void onBindView(View view) {
		super.onBindView(view);
		CharSequence title = getTitle();

        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);
        titleView.setTextColor(this.textColor);
        // GONE rather than INVISIBLE, so an untitled category takes no vertical space.
        titleView.setVisibility(!TextUtils.isEmpty(title) ? View.VISIBLE : View.GONE);
        titleView.setTypeface(TypefaceCache.getDefaultTypeface(getContext()));
	}
}
