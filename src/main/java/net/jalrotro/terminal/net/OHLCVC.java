/*
 * Keeps a running price bar with open, high, low, close, volume and trade count, seeded from an
 * int array and advanced one trade at a time by processTrade. tick writes the current bar into a
 * nine-field Tick.
 */
package net.jalrotro.terminal.net;

import net.jalrotro.Tick;
import net.jalrotro.terminal.api.utils.PriceCalc;

public class OHLCVC {
    private int time;
    private final int open;
    private int high;
    private int low;
    private int close;
    private int volume;
    private int count;
    private final int priceType;
    private final int date;
    private final Tick tick;
    /**
     * Reads indices 1 to 9 and ignores index 0; open is fixed from here on.
     */
    public OHLCVC(int[] data) {
        time = data[1];
        open = data[2];
        high = data[3];
        low = data[4];
        close = data[5];
        volume = data[6];
        count = data[7];
        priceType = data[8];
        date = data[9];
        tick = new Tick(9);
    }
    
    /**
     * Uses time at index 0, size at 2, and the price at 4 converted from the price type at 6 into
     * this bar's type. High and low only widen, and close is always the latest price.
     */
    public void processTrade(int[] data) {
        time = data[0];
        int newPrice = PriceCalc.changePriceType(data[4], data[6], priceType);
        volume += data[2];
        count++;
        if (newPrice > high) {
           high = newPrice; 
        }
        if (newPrice < low) {
            low = newPrice;
        }
        close = newPrice;
    }
    
    
    /**
     * Fills the Tick in the same order the constructor reads, shifted down by one: constructor
     * index 1 (time) goes to 0, index 9 (date) to 8. The same Tick object is returned on every
     * call.
     */
    public Tick tick() {
        int[] data = tick.data();
        data[0] = time;
        data[1] = open;
        data[2] = high;
        data[3] = low;
        data[4] = close;
        data[5] = volume;
        data[6] = count;
        data[7] = priceType;
        data[8] = date;
        return tick;
    }
}
