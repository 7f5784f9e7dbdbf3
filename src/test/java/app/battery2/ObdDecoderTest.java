package app.battery2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The fault-code decoding rules: counted lists, zero-terminated lists, the category letter. */
public class ObdDecoderTest {

    @Test
    public void countedListsAreReadAfterTheirMarker() {
        assertEquals("P0133, P0134", ObdDecoder.decodeCodes("43", "430201330134"));
        // marker after a multi-frame byte count; U and B codes
        assertEquals("P0A80, U0100", ObdDecoder.decodeCodes("53", "00753020A80C100"));
        // no marker: the first byte is skipped
        assertEquals("P0A80", ObdDecoder.decodeCodes("ZZZ", "00010A80"));
        // a repeated code shows once
        assertEquals("P0A80, B0001", ObdDecoder.decodeCodes("4A", "4A030A800A808001"));
        // the count is capped at the complete codes present
        assertEquals("P0A80", ObdDecoder.decodeCodes("53", "53030A80300"));
        // none stored; NO DATA (cleaned to "DAA")
        assertEquals("", ObdDecoder.decodeCodes("53", "5300"));
        assertEquals("", ObdDecoder.decodeCodes("53", "DAA"));
    }

    @Test
    public void terminatedListsEndAtTheZeroCode() {
        assertEquals("P0A80, U0100", ObdDecoder.decodeMode43("430A80C1000000"));
        assertEquals("", ObdDecoder.decodeMode43("430000"));
        assertEquals("", ObdDecoder.decodeMode43("DAA"));
        assertEquals("P0A7F, B0001", ObdDecoder.decodeMode5903("59030A7F80010000"));
        // without the marker the whole reply is the list
        assertEquals("P0A7F", ObdDecoder.decodeMode5903("0A7F0000"));
        assertEquals("", ObdDecoder.decodeMode5903("59030000"));
        // without the zero code the last code still counts; a cut-off code at the end is not read
        assertEquals("P0A80, U0100", ObdDecoder.decodeMode43("430A80C100"));
        assertEquals("P0A80", ObdDecoder.decodeMode43("430A80C1"));
        assertEquals("P0A7F, B0001", ObdDecoder.decodeMode5903("59030A7F8001"));
        assertEquals("P0A7F", ObdDecoder.decodeMode5903("59030A7F80"));
    }

    @Test
    public void firstDigitGivesTheCategory() {
        String[] categories = {"P0", "P1", "P2", "P3", "C0", "C1", "C2", "C3",
                "B0", "B1", "B2", "B3", "U0", "U1", "U2", "U3"};
        for (int i = 0; i < 16; i++)
            assertEquals(categories[i], ObdDecoder.categoryOf(Integer.toHexString(i).toUpperCase()));
    }
}
