package app.battery2;

import android.graphics.Color;

/**
 * Maps a reading to a display color against fixed thresholds. The first three methods shade upward
 * only: cyan below a low mark, yellow from it, and red at or above a high mark. The last three use
 * a two-sided band: green in range, yellow near either edge, red beyond it.
 */
public abstract class TempColors {
    /**
     * Flags are tested in the order gen1, gen2, wide, so gen1 wins when several are set. With none
     * set, the 30 and 38 thresholds match colorForTemp38. For gen2, 18 is yellow and 22 is red.
     */
    public static int colorForState(float value, boolean gen1, boolean gen2, boolean wide) {
        float low;
        float high;
        if (gen1) {
            low = 2.0f;
            high = 3.0f;
        } else if (gen2) {
            low = 15.0f;
            high = 22.0f;
        } else if (wide) {
            low = 12.0f;
            high = 20.0f;
        } else {
            low = 30.0f;
            high = 38.0f;
        }
        if (value >= high) {
            return Color.RED;
        }
        return (value >= low && value < high) ? Color.YELLOW : Color.CYAN;
    }

    public static int colorForTemp38(float value) {
        if (value >= 38.0f) {
            return Color.RED;
        }
        return (value >= 30.0f && value < 38.0f) ? Color.YELLOW : Color.CYAN;
    }

    public static int colorForTemp50(float value) {
        if (value >= 50.7f) {
            return Color.RED;
        }
        return (value >= 40.0f && value < 50.7f) ? Color.YELLOW : Color.CYAN;
    }

    /**
     * mode4 only changes the base bounds, and mode1, mode2 or mode3 then replace all four, in that
     * priority. Red lies outside bottom2..top1 and yellow outside bottom1..top2. With no flags,
     * 17.5 is yellow, 19.2 red and 15 green. NaN fails every comparison and shows green.
     */
    public static int colorForMode(float value, boolean mode1, boolean mode2, boolean mode3, boolean mode4) {
        float top1;
        float top2;
        float bottom1;
        float bottom2;
        if (mode4) {
            top1 = 19.5f;
            top2 = 18.75f;
            bottom1 = 12.5f;
            bottom2 = 10.0f;
        } else {
            top1 = 19.0f;
            top2 = 17.3f;
            bottom1 = 14.0f;
            bottom2 = 13.0f;
        }
        if (mode1) {
            top1 = 4.0f;
            top2 = 3.9f;
            bottom1 = 3.4f;
            bottom2 = 3.2f;
        } else if (mode2) {
            top2 = 27.3f;
            top1 = 28.0f;
            bottom1 = 23.8f;
            bottom2 = 22.4f;
        } else if (mode3) {
            top1 = 28.7f;
            top2 = 28.0f;
            bottom1 = 23.8f;
            bottom2 = 22.4f;
        }
        return (value > top1 || value < bottom2) ? Color.RED : (value > top2 || value < bottom1) ? Color.YELLOW : Color.GREEN;
    }

    /**
     * Same bounds as colorForMode with no flags set.
     */
    public static int colorForGen1(float value) {
        return (value > 19.0f || value < 13.0f) ? Color.RED : (value > 17.3f || value < 14.0f) ? Color.YELLOW : Color.GREEN;
    }

    public static int colorForWide(float value) {
        return (value > 25.33f || value < 17.33f) ? Color.RED : (value > 23.07f || value < 18.67f) ? Color.YELLOW : Color.GREEN;
    }
}
