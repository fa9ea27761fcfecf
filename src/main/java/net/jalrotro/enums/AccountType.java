/*
 * Maps account tiers to and from their text and numeric codes, and each constant's text is the
 * same as its name.
 */
package net.jalrotro.enums;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum AccountType{
    FREE("FREE"),
    VALUE("VALUE"),
    STANDARD("STANDARD"),
    PRO("PRO");


    private static final Logger logger = LogManager.getLogger(AccountType.class);
    private final String type;

    AccountType(String s){
        this.type = s;
    }

    /**
     * Null, blank or the exact string "undefined" fall back to FREE. Anything else must match a
     * tier name ignoring case, so "pro" gives PRO and "gold" throws IllegalArgumentException.
     */
    public static AccountType from(final String accountType) throws IllegalArgumentException {
        if(accountType == null || accountType.isBlank() || "undefined".equals(accountType)){
            logger.debug("Invalid value for accountType, setting to FREE: {}", accountType);
            return FREE;
        }
        
        for(AccountType t:values()){
            if ( t.type.equalsIgnoreCase(accountType) ) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown account type: " + accountType);
    }

    /**
     * Numeric codes follow declaration order, 0 for FREE through 3 for PRO; any other value
     * throws.
     */
    public static AccountType from(final int accountType) throws IllegalArgumentException {
        switch (accountType) {
            case 0: return FREE;
            case 1: return VALUE;
            case 2: return STANDARD;
            case 3: return PRO;
            default: throw new IllegalArgumentException("Unknown account type: " + accountType);
        }
    }

    public String toString(){
        return type;
    }

    /**
     * Only PRO is spelled out, as PROFESSIONAL; the other tiers return the same text as toString.
     */
    public String toFullString(){
        if (this == PRO) {
            return "PROFESSIONAL";
        }
        return type;
    }
}
