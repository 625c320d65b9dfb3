/*
 * Checks ByteConverter by example: hex is upper case with a trailing h, and ints are two bytes,
 * least significant first.
 */
package de.ixvelin.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteConverterTest {

    @Test
    public void convertsHexAndLittleEndianInts() {
        assertEquals("0AFFh", ByteConverter.toHexString(new byte[] {0x0A, (byte) 0xFF}));
        assertEquals("7Fh", ByteConverter.toHexString((byte) 0x7F));
        assertEquals(300, ByteConverter.toInt(new byte[] {0x2C, 0x01}));
        // FF FF reads as -1, so the two bytes are taken as signed.
        assertEquals(-1, ByteConverter.toInt(new byte[] {(byte) 0xFF, (byte) 0xFF}));
        assertArrayEquals(new byte[] {0x2C, 0x01}, ByteConverter.fromInt(300));
    }
}
