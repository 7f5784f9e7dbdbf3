// Small stand-in for the FancyButtons library's FancyButton (mehdi.sakout.fancybuttons), written
// from this project's callers because the library is not served by the Maven registry.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A clickable layout showing one centred text. In a layout it takes its text and text colour from
 * android:text and android:textColor.
 */
public class FancyButton extends LinearLayout {
    private final TextView textView;

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        textView = new TextView(context);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor, android.R.attr.text});
        if (a.hasValue(0)) {
            textView.setTextColor(a.getColorStateList(0));
        }
        textView.setText(a.getText(1));
        a.recycle();
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }
}
