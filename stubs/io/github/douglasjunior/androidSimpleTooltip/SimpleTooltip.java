// Small stand-in for the androidSimpleTooltip library's SimpleTooltip
// (io.github.douglasjunior.androidSimpleTooltip), written from this project's callers because the
// library is not served by the Maven registry.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text bubble shown in a PopupWindow next to its anchor view, on the side the gravity names
 * (below for Gravity.BOTTOM). A tap on the bubble closes it.
 */
public class SimpleTooltip {
    private final Builder builder;
    private final PopupWindow popupWindow;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
        float dp = builder.context.getResources().getDisplayMetrics().density;
        TextView textView = new TextView(builder.context);
        textView.setText(builder.text);
        textView.setTextColor(Color.WHITE);
        int padding = (int) (8 * dp);
        textView.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.DKGRAY);
        background.setCornerRadius(6 * dp);
        textView.setBackground(background);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The bubble is the text alone, with no arrow toward the anchor, which the library draws
        // by default.
        popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, builder.focusable);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(builder.dismissOnOutsideTouch);
        // Animated only selects the platform dialog animation in this stub; in the library it
        // keeps the bubble moving back and forth while shown.
        popupWindow.setAnimationStyle(builder.animated ? android.R.style.Animation_Dialog : 0);
    }

    /**
     * Shows the bubble beside the anchor, at most 4/5 of the window wide and kept inside it. Without
     * a transparent overlay the screen behind the bubble is dimmed.
     */
    public void show() {
        View anchor = builder.anchorView;
        View root = anchor.getRootView();
        View content = popupWindow.getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() * 4 / 5, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        popupWindow.setWidth(width);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int x = location[0] + (anchor.getWidth() - width) / 2;
        int y = location[1] + anchor.getHeight();
        switch (Gravity.getAbsoluteGravity(builder.gravity, anchor.getLayoutDirection())) {
            case Gravity.TOP:
                y = location[1] - height;
                break;
            case Gravity.LEFT:
                x = location[0] - width;
                y = location[1] + (anchor.getHeight() - height) / 2;
                break;
            case Gravity.RIGHT:
                x = location[0] + anchor.getWidth();
                y = location[1] + (anchor.getHeight() - height) / 2;
                break;
            default:
                break;
        }
        x = Math.max(0, Math.min(x, root.getWidth() - width));
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        // Turning the overlay off only dims the whole window behind the popup here, whereas the
        // library draws its own overlay view that leaves the anchor visible.
        if (!builder.transparentOverlay) {
            View popupRoot = content.getRootView();
            if (popupRoot.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) popupRoot.getLayoutParams();
                params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                params.dimAmount = 0.4f;
                ((WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(popupRoot, params);
            }
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private boolean animated;
        private boolean transparentOverlay = true;
        private boolean focusable;
        private boolean dismissOnOutsideTouch = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /** Gravity.TOP, BOTTOM, START/LEFT or END/RIGHT: the side of the anchor to show on. */
        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            this.transparentOverlay = transparentOverlay;
            return this;
        }

        public Builder focusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismissOnOutsideTouch) {
            this.dismissOnOutsideTouch = dismissOnOutsideTouch;
            return this;
        }

        /**
         * No check is made here, so a missing anchor view only fails later in show(); the
         * library's build() throws IllegalArgumentException when the anchor view is not set.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
