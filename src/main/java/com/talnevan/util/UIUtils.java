/*
 * View helpers that show a plain, non-animated tooltip anchored to a view and read the default
 * display's pixel size.
 */
package com.talnevan.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

public class UIUtils {
	
	public static void showTooltip(String msg, View view){
		// Places the tooltip below the anchor when no gravity is given.
		showTooltip(msg, view, Gravity.BOTTOM);
	}

    public static void showTooltip(String msg, View view, int gravity){
        // Built from the anchor's own context with a non-transparent overlay, and shown
        // immediately.
        new SimpleTooltip.Builder(view.getContext())
                .anchorView(view)
                .text(msg)
                .gravity(gravity)
                .animated(false)
                .transparentOverlay(false)
                .build()
                .show();
    }

    /**
     * Width goes into x and height into y, in pixels from the default display's metrics.
     */
    public static Point getScreenDimension(Activity activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        return new Point(width, height);
    }
}
