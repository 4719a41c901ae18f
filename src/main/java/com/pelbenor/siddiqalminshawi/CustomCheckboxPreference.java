/*
 * A checkbox preference whose title can wrap over several lines: after the superclass binds the
 * row, the title view is looked up and its single-line mode turned off.
 */
package com.pelbenor.siddiqalminshawi;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final TextView titleView = (TextView)holder.findViewById(android.R.id.title);
        // findViewById returns null when the row has no title view, and then the title is left as
        // the superclass bound it.
        if (titleView != null)
            titleView.setSingleLine(false);
    }
}
