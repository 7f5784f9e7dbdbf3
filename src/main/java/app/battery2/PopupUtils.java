/*
 * Reads the screen size and shows tooltip popups anchored to a view, built with SimpleTooltip.
 */
package app.battery2;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

public abstract class PopupUtils {
    /**
     * Pixel size from the default display's metrics, width first.
     */
    public static Point getScreenSize(Activity activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(activity.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static void showPopup(String message, View view) {
        showPopupAt(message, view, Gravity.BOTTOM);
    }

    /**
     * The tooltip is not focusable and ignores touches outside it, so tapping elsewhere does not
     * close it; showPopup places it below the anchor.
     */
    public static void showPopupAt(String message, View view, int gravity) {

        SimpleTooltip.Builder popupBuilder = new SimpleTooltip.Builder(view.getContext());
        popupBuilder.anchorView(view)
                .text(message)
                .gravity(gravity)
                .focusable(false)
                .dismissOnOutsideTouch(false)
                .build().show();
    }
}
