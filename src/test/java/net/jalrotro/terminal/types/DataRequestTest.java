/*
 * Checks DataRequest's parsing of the text form, KEY=value pairs joined by '&': its typed getters,
 * contract building and writing back. Without a second argument parsing is lenient and skips
 * unknown keys, pairs without '=' and unknown codes; with true these throw instead.
 */
package net.jalrotro.terminal.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.jalrotro.enums.ReqArg;
import net.jalrotro.enums.ReqType;
import net.jalrotro.enums.SecType;
import net.jalrotro.terminal.api.types.MessageType;

import org.junit.jupiter.api.Test;

class DataRequestTest {

    @Test
    void parsesTheTextFormAndWritesItBack() {
        // The ID 1099511627777, that is 2^40 + 1, exceeds an int, so it must survive as a long.
        DataRequest d = new DataRequest("MSG_CODE=100&ID=1099511627777&SEC=OPTION&REQ=201&ROOT=AAPL&EXP=20241018&STRIKE=230000&RIGHT=C");
        assertEquals(MessageType.HIST, d.getMsgType());
        assertEquals(1099511627777L, d.getId());
        assertEquals(SecType.OPTION, d.getSecType());
        assertEquals(ReqType.TRADE, d.getType());
        assertEquals(230000, d.getInt(ReqArg.STRIKE));
        // buildContract returns null for a complete contract; getContract then prints
        // SEC-ROOT-EXP-STRIKE-RIGHT.
        assertNull(d.buildContract());
        assertEquals("OPTION-AAPL-20241018-230000-C", d.getContract().toString());
        assertEquals("MSG_CODE=100&ID=1099511627777&SEC=OPTION&REQ=201&ROOT=AAPL&EXP=20241018&STRIKE=230000&RIGHT=C", d.toString());
        // The surrounding space and CRLF are dropped, so the text writes back as just MSG_CODE=8.
        assertEquals("MSG_CODE=8", new DataRequest(" MSG_CODE=8\r\n").toString());
    }

    @Test
    void lenientParsingSkipsWhatStrictParsingRefuses() {
        // 'junk' has no '=' and COLOR is not a known key, so both are skipped while VERSION is
        // kept.
        DataRequest d = new DataRequest("MSG_CODE=110&junk&COLOR=red&VERSION=0.9.11");
        assertEquals(MessageType.ALL_ROOTS, d.getMsgType());
        assertTrue(d.hasArg(ReqArg.VERSION));
        assertNull(d.getType());
        assertNull(d.getSecType());
        // A missing int argument reads as 0, and a missing or unknown MSG_CODE reads as null.
        assertEquals(0, d.getInt(ReqArg.START_DATE));
        assertNull(new DataRequest("ID=1").getMsgType());
        assertNull(new DataRequest("MSG_CODE=999").getMsgType());

        assertThrows(IllegalArgumentException.class, () -> new DataRequest("MSG_CODE=110&COLOR=red", true));
        assertThrows(IllegalArgumentException.class, () -> new DataRequest("MSG_CODE=110&junk", true));
        // In strict mode a date with dashes fails the number parse as NumberFormatException, and
        // SEC=BOND is refused with IllegalArgumentException.
        assertThrows(NumberFormatException.class, () -> new DataRequest("MSG_CODE=100&START_DATE=2024-10-01", true));
        assertThrows(IllegalArgumentException.class, () -> new DataRequest("MSG_CODE=100&SEC=BOND", true));
    }

    @Test
    void buildContractNamesWhatIsMissing() {
        // The message names what is missing: root on its own, or exp, strike and right together
        // when any one of them is absent, as RIGHT is here.
        assertEquals("The parameter root is required.", new DataRequest("SEC=STOCK").buildContract());
        assertTrue(new DataRequest("SEC=OPTION&ROOT=AAPL&EXP=20241018&STRIKE=1").buildContract().contains("exp, strike and right"));
        // The root spx prints as SPX, and RIGHT=put is accepted as a put.
        DataRequest stock = new DataRequest("SEC=INDEX&ROOT=spx");
        assertNull(stock.buildContract());
        assertEquals("INDEX-SPX", stock.getContract().toString());
        DataRequest put = new DataRequest("SEC=OPTION&ROOT=SPY&EXP=20241018&STRIKE=570000&RIGHT=put");
        assertNull(put.buildContract());
        assertFalse(put.getContract().isCall());
    }
}
