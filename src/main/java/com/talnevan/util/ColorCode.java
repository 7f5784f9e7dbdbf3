package com.talnevan.util;

import android.graphics.Color;

/*
 * 					ColorCode Decision Tree
		GENERAL:	If IR >= HI												RED
					ElseIf IR >= LO and IR < HI 							YELLOW
					else 													CYAN

		Table 1 - Color Code of IR
		Type	IR Range	Color
		a		<2			Cyan
				>=2 && <3	Yellow
				>=3			Red
		b		<15			Cyan
				>=15 && <22	Yellow
				>=22		Red
		c		<30			Cyan
				>=30 && <38	Yellow
				>=38		Red

		Table 2 - Color Code of Voltage
		Type	Voltage Range	Color
		a		>4			Red
				>3.9 && <=4	Yellow
				>=3.4 && <=3.9 Green
				>=3.2 && <3.4 Yellow
				<3.2		Red
		b		>28			Red
				>27.3 && <=28 Yellow
				>=23.8 && <=27.3 Green
				>=22.4 && <23.8 Yellow
				<22.4		Red
		c		>19			Red
				>17.3 && <=19 Yellow
				>=14 && <=17.3 Green
				>=13 && <14	Yellow
				<13			Red
 */

public class ColorCode {

    /*
     * @param:
     * ir: IR value
     * typea, typeb: select range a or b, otherwise range c
     */
    public static int ColorCodeIR(float ir, boolean typea, boolean typeb) {
        float LO, HI;
        if (typea) {
            LO = 2.0f;
            HI = 3.0f;
        } else if (typeb) {
            LO = 15.0f;
            HI = 22.0f;
        } else {
            LO = 30.0f;
            HI = 38.0f;
        }

        if (ir >= HI)
            return Color.RED;
        else if (ir >= LO && ir < HI)
            return Color.YELLOW;
        else
            return Color.CYAN;
    }

    public static int ColorCodeIR6Cell(float ir) {
        float LO = 30.0f, HI = 38.0f;

        if (ir >= HI)
            return Color.RED;
        else if (ir >= LO && ir < HI)
            return Color.YELLOW;
        else
            return Color.CYAN;
    }

    public static int ColorCodeIR8Cell(float ir) {
        float LO = 40.0f, HI = 50.7f;

        if (ir >= HI)
            return Color.RED;
        else if (ir >= LO && ir < HI)
            return Color.YELLOW;
        else
            return Color.CYAN;
    }

    /*
     * @param:
     * value: voltage value
     * typea, typeb: select range a or b, otherwise range c
     */
    public static int ColorCodeVoltage(float value, boolean typea, boolean typeb) {
        float HH, HI, LO, LL;
        if (typea) {
            HH = 4.0f;// HH: Highest High: 4volt
            HI = 3.9f;// HI: High Range: 3.9volt
            LO = 3.4f;// LO: Low Range: 3.4volt
            LL = 3.2f;// LL: Lowest Low: 3.2volt
        } else if (typeb) {
            HH = 28.0f;// HH: Highest High: 28volt
            HI = 27.3f;// HI: High Range: 27.3volt
            LO = 23.8f;// LO: Low Range: 23.8volt
            LL = 22.4f;// LL: Lowest Low: 22.4volt
        } else {
            HH = 19.0f;// HH: Highest High: 19volt
            HI = 17.3f;// HI: High Range: 17.3volt
            LO = 14.0f;// LO: Low Range: 14volt
            LL = 13.0f;// LL: Lowest Low: 13volt
        }

        return (value > HH || value < LL) ? Color.RED
                : (value > HI || value < LO) ? Color.YELLOW : Color.GREEN;
    }

    public static int ColorCodeVoltage6Cell(float value) {
        float HH = 19.0f, HI = 17.3f,// HH: Highest High: 19volt
                LO = 14.0f, LL = 13.0f;// LO: Low Range: 14volt
        // LL: Lowest Low: 13volt
        return (value > HH || value < LL) ? Color.RED
                : (value > HI || value < LO) ? Color.YELLOW : Color.GREEN;
    }

    public static int ColorCodeVoltage8Cell(float value) {
        float HH = 25.33f, HI = 23.07f,// HH: Highest High: 25.33volt
                LO = 18.67f, LL = 17.33f;// LO: Low Range: 18.67volt
        // LL: Lowest Low: 17.33volt
        return (value > HH || value < LL) ? Color.RED
                : (value > HI || value < LO) ? Color.YELLOW : Color.GREEN;
    }

}
