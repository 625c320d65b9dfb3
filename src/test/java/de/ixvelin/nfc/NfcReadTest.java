/*
 * Tests NfcRead's parsing helpers on hand-built bytes: the NDEF message length found after a
 * capability container, and where extractPayload stops taking app/bytes records.
 */
package de.ixvelin.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcReadTest {

    private static final byte[] TYPE = "app/bytes".getBytes();

    @Test
    public void messageLengthInOneAndThreeByteFormsAndWrongMarker() {
        // From the start index the bytes are E1 40 6D 00, then 03 and the length; 2A is the
        // one-byte form. In the three-byte form FF is followed by two bytes, most significant
        // first: 04 60 is 1120.
        byte[] oneByte = {0x00, (byte) 0xE1, 0x40, 0x6D, 0x00, 0x03, 0x2A, 0x00, 0x00};
        byte[] threeByte = {(byte) 0xE1, 0x40, (byte) 0xFF, 0x05, 0x03, (byte) 0xFF, 0x04, 0x60};
        // Only the first byte differs; when it is not E1 the length comes back as 0.
        byte[] wrongMarker = {(byte) 0xE2, 0x40, (byte) 0xFF, 0x05, 0x03, (byte) 0xFF, 0x04, 0x60};

        assertEquals(0x2A, NfcRead.getNdefMessageLength(oneByte, 1));
        assertEquals(0x0460, NfcRead.getNdefMessageLength(threeByte, 0));
        assertEquals(0, NfcRead.getNdefMessageLength(wrongMarker, 0));
    }

    @Test
    public void payloadEndsAtOtherTnfOtherTypeAndFe() {
        // 92 is a short media-type record that begins a message; 51 is a short well-known record
        // and 52 a short media-type record, each ending one.
        byte[] first = record(0x92, TYPE, 0x11);
        byte[] otherTnf = record(0x51, TYPE, 0x22);
        byte[] otherType = record(0x52, "app/other".getBytes(), 0x33);
        byte[] last = record(0x52, TYPE, 0x44);

        // Only first comes back each time: extraction stops at a record whose type name format or
        // type differs, and with the flag true at the end of the wrapped data.
        assertArrayEquals(first, NfcRead.extractPayload(concat(first, otherTnf, last), false));
        assertArrayEquals(first, NfcRead.extractPayload(concat(first, otherType, last), false));
        byte[] header = NfcWrite.wrapInNdefHeader(first);
        assertArrayEquals(first, NfcRead.extractPayload(concat(header, last), true));
    }

    /** A short record with a two-byte payload: header, type length, payload length, type, payload. */
    private static byte[] record(int header, byte[] type, int payloadByte) {
        // Example: record(0x92, TYPE, 0x11) is 92 09 02, the nine type bytes, then 11 11, 14 bytes
        // in all.
        return concat(new byte[] {(byte) header, (byte) type.length, 2}, type, new byte[] {(byte) payloadByte, (byte) payloadByte});
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
