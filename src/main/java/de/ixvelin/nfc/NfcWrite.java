package de.ixvelin.nfc;

import java.nio.ByteBuffer;

public class NfcWrite {
    /**
     * <p>
     * Wrap NDEF-Message-Payload in NDEF-Header-Block
     * </p>
     *
     * @param payload The payload which should be preceded by a header
     * @return The payload with header
     */
    protected static byte[] wrapInNdefHeader(byte[] payload) {
        final byte[] ndefHeader = new byte[]{
                (byte) 0xE1,
                0x40,
                (byte) 0xFF,
                0x05,
                0x03,
                (byte) 0xFF,
                (byte) (payload.length >> 8),
                (byte) payload.length,
        };

        final byte lastByte = (byte) 0xFE;

        // The buffer is sized exactly, as 8 header bytes plus the payload plus 1 end byte; a
        // 20-byte payload gives 29. A null payload throws above.
        ByteBuffer byteBuffer = ByteBuffer.allocate(ndefHeader.length + payload.length + 1);
        byteBuffer.put(ndefHeader);
        byteBuffer.put(payload);
        byteBuffer.put(lastByte);

        return byteBuffer.array();
    }
}
