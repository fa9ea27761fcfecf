package net.jalrotro.terminal.dev;

import java.nio.ByteBuffer;

/** An option's index entry: the root, then an int expiration, an int strike and a right byte ('C' or 'P'). */
public class OptionEntry extends Entry {

    private int exp;
    private int strike;
    private char right;

    @Override
    public Entry newEntry() {
        return new OptionEntry();
    }

    @Override
    public Entry fromBytes(ByteBuffer in) {
        super.fromBytes(in);
        exp = in.getInt();
        strike = in.getInt();
        right = (char) in.get();
        return this;
    }

    public int getExp() {
        return exp;
    }

    public int getStrike() {
        return strike;
    }

    public char getRight() {
        return right;
    }
}
