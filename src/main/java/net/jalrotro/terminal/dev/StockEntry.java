package net.jalrotro.terminal.dev;

/** A stock's or an index's index entry: the root alone. */
public class StockEntry extends Entry {

    @Override
    public Entry newEntry() {
        return new StockEntry();
    }
}
