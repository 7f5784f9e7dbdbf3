/*
 * Animates the first data set of a chart from one list of bar entries to another over a set number
 * of milliseconds. start records the start time, creates a Handler on the calling thread and runs
 * the first frame at once. Each FrameUpdater frame works out the elapsed fraction and rebuilds
 * data set 0 from interpolated entries. It then redraws the chart and reposts itself about 30
 * times a second until the fraction reaches 1. The Handler needs the calling thread to have a
 * Looper, such as the main thread.
 */
package app.battery;

import android.os.Handler;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChartAnimator {
    private com.github.mikephil.charting.charts.Chart chart;
    private Interpolator interpolator;
    private int duration;
    /**
     * Raw lists that must hold BarEntry objects, since each frame casts their items to BarEntry.
     */
    private List startValues;
    private List endValues;
    /**
     * Sets the frame delay through integer division: 1000 / 30 gives 33 ms between frames.
     */
    private int frameRate = 30;
    private long startTime;
    private Handler handler;

    public ChartAnimator(int duration, com.github.mikephil.charting.charts.Chart chart, List startValues, List endValues) {
        this.duration = duration;
        this.chart = chart;
        // Copies the lists, so a later change to the caller's lists does not alter the animation;
        // the entries themselves are shared.
        this.startValues = new ArrayList<>(startValues);
        this.endValues = new ArrayList<>(endValues);
        this.interpolator = new LinearInterpolator();
    }

    public void start() {
        this.startTime = Calendar.getInstance().getTimeInMillis();
        handler = new Handler();
        new FrameUpdater().run();
    }

    private class FrameUpdater implements Runnable {
        @Override
        public void run() {
            // Worked example: with a 500 ms duration and 250 ms elapsed, the fraction is 0.5.
            float completedTimePercent = (float) (Calendar.getInstance().getTimeInMillis() - startTime) / duration;
            // keep the elapsed fraction within 0..1
            if (completedTimePercent < 0f) {
                completedTimePercent = 0f;
            } else if (completedTimePercent > 1f) {
                completedTimePercent = 1f;
            }
            float animationRatio = interpolator.getInterpolation(completedTimePercent);
            chart.getData().getDataSetByIndex(0).clear();
            // add the interpolated entries
            for (int i = 0; i<endValues.size(); i++) {
                // When startValues is shorter than endValues, entry i reads its start from
                // endValues, so that bar sits at its final place from the first frame. For
                // example, with 3 start and 5 end entries, bars 3 and 4 do not move.
                List sourceList = startValues.size() > i ? startValues : endValues;
                float fromY = ((BarEntry) sourceList.get(i)).getY();
                float fromX = ((BarEntry) sourceList.get(i)).getX();
                float toX = ((BarEntry) endValues.get(i)).getX();
                float toY = ((BarEntry) endValues.get(i)).getY();
                // Worked example: fromY 10, toY 20 and a ratio of 0.25 give 12.5; x is
                // interpolated the same way.
                float interpolatedDeltaY = fromY + ((toY - fromY) * animationRatio);
                float interpolatedDeltaX = fromX + ((toX - fromX) * animationRatio);
                BarEntry entry = new BarEntry(interpolatedDeltaX, interpolatedDeltaY);
                chart.getData().getDataSetByIndex(0).addEntry(entry);
            }
            // Clears any fixed axis limits so the axis range is worked out again from the rebuilt
            // entries.
            chart.getXAxis().resetAxisMaximum();
            chart.getXAxis().resetAxisMinimum();
            chart.notifyDataSetChanged();
            chart.refreshDrawableState();
            chart.invalidate();
            if (chart instanceof com.github.mikephil.charting.charts.BarLineChartBase) {
                ((com.github.mikephil.charting.charts.BarLineChartBase) chart).setAutoScaleMinMaxEnabled(true);
            }
            // The fraction is clamped at 1, so the last frame draws the exact end values and then
            // no further frame is posted.
            if(animationRatio < 1f) {
                // next frame
                handler.postDelayed(this, 1000 / frameRate);
            }
        }
    }
}
