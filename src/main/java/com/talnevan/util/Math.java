/*
 * Rounds a float half up to given decimals; 2.345f with 2 gives 2.35.
 */
package com.talnevan.util;

import java.math.BigDecimal;

public class Math {
    public static BigDecimal round(float d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd;
    }
}
