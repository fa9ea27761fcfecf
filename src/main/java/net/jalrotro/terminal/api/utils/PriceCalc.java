package net.jalrotro.terminal.api.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A price is an int scaled by its price type: the value is price * 10^(priceType - 10), so 17125
 * with price type 8 is 171.25. Price type 0 is a zero price.
 */
public class PriceCalc {

    /** Decimal places that a price of each type needs, by price type. */
    public static final int[] PLACES = new int[20];
    private static final double[] SCALE = new double[20];

    static {
        for (int i = 0; i < PLACES.length; i++) {
            PLACES[i] = Math.max(0, 10 - i);
            SCALE[i] = i == 0 ? 0 : Math.pow(10, i - 10);
        }
    }

    public static double getPriceDouble(int price, int priceType) {
        return price * SCALE[priceType];
    }

    /** Rescales a price from one price type to another; digits below the new scale are dropped. */
    public static int changePriceType(int price, int fromType, int toType) {
        if (fromType == 0 || toType == 0) {
            return 0;
        }
        if (fromType >= toType) {
            return (int) (price * (long) Math.pow(10, fromType - toType));
        }
        return (int) (price / (long) Math.pow(10, toType - fromType));
    }

    /** Appends the value with the given number of decimal places, rounded half up. */
    public static void fmtPrice(StringBuilder sb, double value, int places) {
        sb.append(BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).toPlainString());
    }
}
