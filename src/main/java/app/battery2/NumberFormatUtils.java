package app.battery2;

import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class NumberFormatUtils {
    public static BigDecimal roundToScale(float value, int scale) {
        // Float.toString keeps 0.1f as 0.1 rather than its binary expansion. HALF_UP rounds
        // 2.345f at scale 2 to 2.35. NaN or infinity throws
        // NumberFormatException.
        return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP);
    }
}
