/*
 * Checks ByteBuffCollection: buffers are read up to their limits, a buffer still in write mode is
 * read from its start, concat builds a joined collection without changing its inputs, and writeTo
 * copies the bytes out and returns their count.
 */
package net.jalrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class ByteBuffCollectionTest {

    @Test
    void buffersAreJoinedUpToTheirLimitsAndUnflippedOnesAreFlipped() throws Exception {
        // After put, this buffer has position 2 and limit 16. The "abcde" result below shows that
        // only its two written bytes are read.
        ByteBuffer unflipped = ByteBuffer.allocate(16).put("ab".getBytes());
        ByteBuffCollection c = new ByteBuffCollection(unflipped).add(ByteBuffer.wrap("cd".getBytes()));
        ByteBuffCollection all = ByteBuffCollection.concat(c, ByteBuffer.wrap("e".getBytes()));
        assertEquals(5, all.size());
        assertEquals("abcde", all.toString());
        assertEquals("abcdef", all.add(ByteBuffer.wrap("f".getBytes())).toString());
        // c still gives "abcd" after `all` was built and extended, so concat and add on the result
        // leave c as it was.
        assertEquals("abcdab", ByteBuffCollection.concat(c, new ByteBuffCollection(ByteBuffer.wrap("ab".getBytes()))).toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(4, c.writeTo(out));
        assertEquals("abcd", out.toString());
        // Joining a collection with itself and writing to a null stream are both refused.
        assertThrows(IllegalArgumentException.class, () -> ByteBuffCollection.concat(c, c));
        assertThrows(NullPointerException.class, () -> c.writeTo(null));
    }
}
