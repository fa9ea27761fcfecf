/*
 * Checks the enum lookups. AccountType from text treats null, blank and "undefined" as FREE and
 * rejects unknown names; from a number, 3 is PRO and 4 is rejected. Each code-keyed enum finds
 * itself again from its own code. For an unknown code each other lookup tried gives null, while
 * DataType gives UNDEFINED.
 */
package net.jalrotro.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.jalrotro.terminal.api.types.MessageType;

import org.junit.jupiter.api.Test;

class EnumsTest {

    @Test
    void accountTypeFromTextAndNumber() {
        assertEquals(AccountType.FREE, AccountType.from((String) null));
        assertEquals(AccountType.FREE, AccountType.from(" "));
        assertEquals(AccountType.FREE, AccountType.from("undefined"));
        // Text is matched regardless of case, so "standard" gives STANDARD.
        assertEquals(AccountType.STANDARD, AccountType.from("standard"));
        assertThrows(IllegalArgumentException.class, () -> AccountType.from("GOLD"));
        assertEquals(AccountType.PRO, AccountType.from(3));
        assertThrows(IllegalArgumentException.class, () -> AccountType.from(4));
        // PRO is written out as PROFESSIONAL, while VALUE keeps its name.
        assertEquals("PROFESSIONAL", AccountType.PRO.toFullString());
        assertEquals("VALUE", AccountType.VALUE.toFullString());
    }

    @Test
    void codeLookupsAndTheirMisses() {
        for (SecType s : SecType.values()) {
            // Each SecType code survives a cast to byte, since the lookup takes a byte.
            assertEquals(s, SecType.of((byte) s.code()));
        }
        assertNull(SecType.of((byte) 9));
        for (MessageType m : MessageType.values()) {
            assertEquals(m, MessageType.from(m.code()));
        }
        for (StreamMsgType m : StreamMsgType.values()) {
            assertEquals(m, StreamMsgType.of(m.code()));
        }
        assertNull(StreamMsgType.of(255));
        assertEquals(StreamResponseType.ERROR, StreamResponseType.from((short) 1));
        assertNull(StreamResponseType.from((short) 7));
        assertEquals(RemoveReason.TOO_MANY_REQUESTS, RemoveReason.from((short) 12));
        assertNull(RemoveReason.from((short) 10));
        // Unlike the other lookups here, DataType falls back to UNDEFINED for a code it does not
        // know.
        assertEquals(DataType.UNDEFINED, DataType.from(9999));
        assertEquals(DataType.PRICE, DataType.from(134));
        assertNull(ReqType.from(9999));
    }
}
