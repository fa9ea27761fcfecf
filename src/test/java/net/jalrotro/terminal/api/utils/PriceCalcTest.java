/*
 * Checks PriceCalc. getPriceDouble scales an int by its price type, and fmtPrice writes it with
 * the given decimal places. changePriceType moves a value from one type to another.
 */
package net.jalrotro.terminal.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PriceCalcTest {

    @Test
    void pricesScaleByTheirPriceType() {
        StringBuilder sb = new StringBuilder();
        // The scale is ten to the power of type minus 10: type 8 makes 17125 into 171.25, type 6
        // makes -513 into -0.0513, and type 12 makes 42 into 4200. Type 0 gives 0.
        PriceCalc.fmtPrice(sb, PriceCalc.getPriceDouble(17125, 8), PriceCalc.PLACES[8]);
        assertEquals("171.25", sb.toString());
        sb.setLength(0);
        PriceCalc.fmtPrice(sb, PriceCalc.getPriceDouble(-513, 6), 4);
        assertEquals("-0.0513", sb.toString());
        sb.setLength(0);
        PriceCalc.fmtPrice(sb, PriceCalc.getPriceDouble(42, 12), PriceCalc.PLACES[12]);
        assertEquals("4200", sb.toString());
        assertEquals(0.0, PriceCalc.getPriceDouble(999, 0));
        assertEquals(10, PriceCalc.PLACES[0]);
    }

    @Test
    void changePriceTypeMovesTheScale() {
        // Going from type 8 to type 6 multiplies by 100. Going from 6 to 8 divides by 100 and
        // drops the remainder, so 51399 becomes 513. A source type of 0 gives 0.
        assertEquals(51300, PriceCalc.changePriceType(513, 8, 6));
        assertEquals(513, PriceCalc.changePriceType(51399, 6, 8));
        assertEquals(77, PriceCalc.changePriceType(77, 8, 8));
        assertEquals(0, PriceCalc.changePriceType(77, 0, 8));
    }
}
