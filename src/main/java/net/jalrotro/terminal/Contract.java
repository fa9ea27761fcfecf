/*
 * Mutable key describing a stock or option contract. It is reused by refilling it through the read
 * methods or fromBytes, each of which overwrites fields and recomputes a cached hash. equals and
 * hashCode make it usable as a map key, and toBytes and fromBytes convert it to and from a
 * length-prefixed binary form.
 */
package net.jalrotro.terminal;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.jalrotro.enums.SecType;
import net.jalrotro.terminal.dev.OptionEntry;
import net.jalrotro.terminal.dev.StockEntry;

public class Contract {

    /**
     * When set, options hash on expiry and strike instead of the root string. Contracts mixed in
     * one hash table should share this setting, because equals ignores it.
     */
    private final boolean fastHash;
    /**
     * These fields are public; after changing them directly, call computeHashes, or hashCode stays
     * stale.
     */
    public int exp, strike;
    private int hash;
    public SecType sec;
    public String root;
    public boolean isCall;

    public Contract(boolean fastHash) {
        this.fastHash = fastHash;
    }

    public Contract() {
        this(false);
    }

    public Contract read(String root, int exp, int strike, boolean isCall) {
        this.sec = SecType.OPTION;
        this.root = root;
        this.exp = exp;
        this.strike = strike;
        this.isCall = isCall;
        computeHashes();
        return this;
    }

    public SecType secType() {
        return sec;
    }

    public Contract read(String root) {
        return read(root, SecType.STOCK);
    }

    public Contract read(String root, SecType secType) {
        this.sec = secType;
        this.root = root;
        computeHashes();
        return this;
    }

    public Contract read(OptionEntry o) {
        this.sec = SecType.OPTION;
        // The root is copied into a new String through its bytes in the platform default charset.
        this.root = new String(o.getRoot().getBytes());
        this.exp = o.getExp();
        this.strike = o.getStrike();
        // Only 'C' marks a call; any other right is treated as a put.
        this.isCall = (o.getRight() == 'C');
        computeHashes();
        return this;
    }

    public Contract read(StockEntry e) {
        this.sec = SecType.STOCK;
        this.root = new String(e.getRoot().getBytes());
        computeHashes();
        return this;
    }

    /**
     * Option fields are copied only for options. For other types, exp, strike and isCall keep
     * their earlier values, which equals ignores.
     */
    public Contract read(Contract contract) {
        this.sec = contract.sec;
        this.root = new String(contract.root.getBytes());
        if (this.sec == SecType.OPTION) {
            this.strike = contract.strike;
            this.exp = contract.exp;
            this.isCall = contract.isCall;
        }
        computeHashes();
        return this;
    }

    /**
     * Shows sec's own string form followed by the root, and for options also the expiry, strike
     * and C or P.
     */
    public String toString() {
        if (sec != SecType.OPTION) {
            return this.sec + "-" + this.root;
        }
        return this.sec + "-" + this.root + "-" + this.exp + "-" + this.strike + "-" + (isCall ? 'C' : 'P');
    }

    public void computeHashes() {
        // Example fast hash: exp 100 and strike 320 give 100 + (320 >> 4) = 120. Options that are
        // equal share exp and strike, so they share this hash.
        if (fastHash && sec == SecType.OPTION) {
            this.hash = exp + (strike >> 4);
        } else {
            // Non-options hash on root only; equals compares sec and root for them.
            this.hash = root.hashCode();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Contract) {
            Contract c = (Contract) o;
            if (this.sec == SecType.OPTION) {
                return c.sec == SecType.OPTION && c.root.equals(root) 
                    && c.isCall == isCall && c.strike == strike && c.exp == exp;
            } else {
                // Sec and root are compared here; exp, strike and right are ignored.
                return c.sec == sec && this.root.equals(c.root);
            }
        }
        return false;
    }

    public int hashCode() {
        return this.hash;
    }

    public int getStrike() {
        return strike;
    }

    public int getExp() {
        return exp;
    }

    public String getRoot() {
        return root;
    }

    public boolean isCall() {
        return this.isCall;
    }

    public boolean isOption() {
        return this.sec == SecType.OPTION;
    }

    public byte[] toBytes() {
        // Layout: a total-length byte, a root-length byte, the ASCII root and a security code
        // byte, then for options a 4-byte expiry, a call flag byte and a 4-byte strike, with ints
        // in big-endian order. A stock with root "ABC" yields 6 bytes, and an option with that
        // root yields 15.
        final ByteBuffer out = ByteBuffer.allocate((sec != SecType.OPTION ? (3 + root.length()) : (12 + root.length())));
        // Roots longer than 16 characters throw IllegalStateException, so an option encoding is at
        // most 28 bytes.
        if (root.length() > 16) {
            throw new IllegalStateException("Unexpected root size of: " + root.length());
        }
        out.put((byte) (sec != SecType.OPTION ? 3 + root.length() : 12 + root.length()));
        out.put((byte) root.length());
        out.put(root.getBytes(StandardCharsets.US_ASCII));
        out.put((byte) sec.code());
        if (sec == SecType.OPTION) {
            out.putInt(exp);
            out.put((byte) (isCall ? 1 : 0));
            out.putInt(strike);
        }
        return out.array();
    }

    public Contract fromBytes(byte[] data, int offset, int len) {
        final ByteBuffer in = ByteBuffer.wrap(data, offset, len);
        // The first byte must equal len, the length the caller passes, or IllegalStateException is
        // thrown; the root is then decoded with the platform default charset.
        int size = in.get();
        if (len != size) {
            throw new IllegalStateException("Unexpected size of: " + len + " expected: " + size);
        }
        byte[] t = new byte[in.get()];
        in.get(t);
        this.root = new String(t);
        this.sec = SecType.of(in.get());
        // Option fields are read only for options, mirroring toBytes; for other types they keep
        // their earlier values.
        if (sec == SecType.OPTION) {
            this.exp = in.getInt();
            this.isCall = in.get() == 1;
            this.strike = in.getInt();
        }
        computeHashes();
        return this;
    }

    /**
     * Short form using E for non-options and O for options, for example E-ABC or O-ABC-100-320-C.
     */
    public String toNiceString() {
        if (sec != SecType.OPTION) {
            return "E-" + this.root;
        }
        return "O-" + this.root + "-" + this.exp + "-" + this.strike + "-" + (this.isCall ? 'C' : 'P');
    }

}
