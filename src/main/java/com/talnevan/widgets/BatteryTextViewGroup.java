package com.talnevan.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One reading tile of the battery monitor: a description line over the value and its unit.
 * The screen fills the value (and its colour) on every poll; the description and unit come from
 * the layout attributes app:title and app:suffixText (both already declared by appcompat/material),
 * or from the screen through the getters.
 */
public class BatteryTextViewGroup extends LinearLayout {

    private final TextView descriptionTextView;
    private final TextView valueTextView;
    private final TextView unitTextView;

    public BatteryTextViewGroup(Context context) {
        this(context, null);
    }

    public BatteryTextViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        descriptionTextView = new TextView(context);
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        descriptionTextView.setGravity(Gravity.CENTER);
        String description = readText(context, attrs, "title");
        if (description != null) {
            descriptionTextView.setText(description);
        }
        addView(descriptionTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout valueRow = new LinearLayout(context);
        valueRow.setOrientation(HORIZONTAL);
        valueRow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        valueTextView.setText("-");
        unitTextView = new TextView(context);
        unitTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        unitTextView.setPadding((int) (4 * getResources().getDisplayMetrics().density), 0, 0, 0);
        String unit = readText(context, attrs, "suffixText");
        if (unit != null) {
            unitTextView.setText(unit);
        }
        valueRow.addView(valueTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        valueRow.addView(unitTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(valueRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getValueTextView() {
        return valueTextView;
    }

    public TextView getDescriptionTextView() {
        return descriptionTextView;
    }

    public TextView getUnitTextView() {
        return unitTextView;
    }

    /**
     * The children are not clickable, so a tap anywhere on the tile reaches this listener.
     */
    public void setViewGroupOnClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    /**
     * Text of a layout attribute found by its name alone (app:title, app:suffixText), either a
     * string resource reference or a literal; null when absent.
     */
    static String readText(Context context, AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (!name.equals(attrs.getAttributeName(i))) {
                continue;
            }
            int resId = attrs.getAttributeResourceValue(i, 0);
            return resId != 0 ? context.getString(resId) : attrs.getAttributeValue(i);
        }
        return null;
    }
}
