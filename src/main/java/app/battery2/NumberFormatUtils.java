package app.battery2;

import java.math.BigDecimal;

public abstract class NumberFormatUtils {
    public static BigDecimal roundToScale(float value, int scale) {
        // Float.toString keeps 0.1f as 0.1 rather than its binary expansion. Mode 4 is
        // ROUND_HALF_UP, so 2.345f at scale 2 gives 2.35. NaN or infinity throws
        // NumberFormatException.
        return new BigDecimal(Float.toString(value)).setScale(scale, 4);
    }
}
