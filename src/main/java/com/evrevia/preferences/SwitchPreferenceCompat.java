/*
 * Checkbox preference whose widget area uses the pref_widget_switch layout, while checked-state
 * handling stays with CheckBoxPreference.
 */
package com.evrevia.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.evrevia.facebooklite.R;

public class SwitchPreferenceCompat extends CheckBoxPreference {

	public SwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupWidgetLayout();
    }

    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
       super(context, attrs);
       setupWidgetLayout();
    }

    public SwitchPreferenceCompat(Context context) {
       super(context);
       setupWidgetLayout();
    }
    
    /**
     * Runs after super in every constructor, so it replaces any widget layout set from attributes
     * or defaults.
     */
    private void setupWidgetLayout() {
    	setWidgetLayoutResource(R.layout.pref_widget_switch);
    }
}
