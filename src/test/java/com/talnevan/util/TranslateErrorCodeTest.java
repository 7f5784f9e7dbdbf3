package com.talnevan.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Fault codes: the two top bits of each four-digit code name its system. */
public class TranslateErrorCodeTest {

    @Test
    public void topTwoBitsNameNetworkBodyChassisAndPowertrain() {
        assertEquals("UC100, B8100, C4100, P0100", TranslateErrorCode.formatErrorCode("4304C100810041000100"));
    }
}
