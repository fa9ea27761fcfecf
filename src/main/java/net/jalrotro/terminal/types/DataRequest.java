package net.jalrotro.terminal.types;

import java.util.EnumMap;
import java.util.Map;
import java.util.StringJoiner;

import net.jalrotro.enums.ReqArg;
import net.jalrotro.enums.ReqType;
import net.jalrotro.enums.SecType;
import net.jalrotro.terminal.Contract;
import net.jalrotro.terminal.api.types.MessageType;

/**
 * A request in its text form, one line of KEY=VALUE pairs joined by '&amp;', with the keys of
 * ReqArg: MSG_CODE=100&amp;ID=7&amp;SEC=STOCK&amp;REQ=101&amp;ROOT=AAPL&amp;START_DATE=20241001.
 * MSG_CODE is a MessageType code, SEC a SecType name, REQ a ReqType code, EXP and the dates
 * yyyyMMdd, STRIKE in thousandths of a dollar, RIGHT C or P. The same text goes upstream.
 */
public class DataRequest {

    private final Map<ReqArg, String> args = new EnumMap<>(ReqArg.class);
    private Contract contract;

    /** Lenient: pairs without '=' and unknown keys are skipped. */
    public DataRequest(String s) {
        this(s, false);
    }

    /**
     * With strict, an unknown key, a pair without '=' or a value that its key can't hold throws
     * IllegalArgumentException.
     */
    public DataRequest(String s, boolean strict) {
        for (String pair : s.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                if (strict) {
                    throw new IllegalArgumentException("Not a KEY=VALUE pair: " + pair);
                }
                continue;
            }
            ReqArg arg;
            try {
                arg = ReqArg.valueOf(pair.substring(0, eq).trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                if (strict) {
                    throw new IllegalArgumentException("Unknown parameter: " + pair.substring(0, eq));
                }
                continue;
            }
            args.put(arg, pair.substring(eq + 1).trim());
        }
        if (strict) {
            for (ReqArg a : args.keySet()) {
                if (a == ReqArg.SEC) {
                    getSecType();
                } else if (a == ReqArg.ID) {
                    getId();
                } else if (a != ReqArg.ROOT && a != ReqArg.RIGHT && a != ReqArg.VERSION) {
                    getInt(a);
                }
            }
        }
    }

    public boolean hasArg(ReqArg arg) {
        return args.containsKey(arg);
    }

    public String getStr(ReqArg arg) {
        return args.get(arg);
    }

    /** 0 when the key is missing. */
    public int getInt(ReqArg arg) {
        String s = args.get(arg);
        return s == null ? 0 : Integer.parseInt(s);
    }

    public long getId() {
        String s = args.get(ReqArg.ID);
        return s == null ? 0 : Long.parseLong(s);
    }

    /** Null when MSG_CODE is missing or unknown. */
    public MessageType getMsgType() {
        return hasArg(ReqArg.MSG_CODE) ? MessageType.from(getInt(ReqArg.MSG_CODE)) : null;
    }

    /** Null when SEC is missing. */
    public SecType getSecType() {
        String s = args.get(ReqArg.SEC);
        return s == null ? null : SecType.valueOf(s.toUpperCase());
    }

    /** Null when REQ is missing or unknown. */
    public ReqType getType() {
        return hasArg(ReqArg.REQ) ? ReqType.from(getInt(ReqArg.REQ)) : null;
    }

    /**
     * Builds the contract that ROOT (and for options EXP, STRIKE and RIGHT) name.
     *
     * @return null when built, else the text of what is missing
     */
    public String buildContract() {
        if (!hasArg(ReqArg.ROOT)) {
            return "The parameter root is required.";
        }
        SecType sec = getSecType();
        if (sec == SecType.OPTION) {
            if (!hasArg(ReqArg.EXP) || !hasArg(ReqArg.STRIKE) || !hasArg(ReqArg.RIGHT)) {
                return "An option request needs the parameters exp, strike and right.";
            }
            contract = new Contract().read(getStr(ReqArg.ROOT).toUpperCase(), getInt(ReqArg.EXP),
                    getInt(ReqArg.STRIKE), getStr(ReqArg.RIGHT).toUpperCase().startsWith("C"));
        } else {
            contract = new Contract().read(getStr(ReqArg.ROOT).toUpperCase(), sec == null ? SecType.STOCK : sec);
        }
        return null;
    }

    public Contract getContract() {
        return contract;
    }

    @Override
    public String toString() {
        StringJoiner j = new StringJoiner("&");
        args.forEach((k, v) -> j.add(k + "=" + v));
        return j.toString();
    }
}
