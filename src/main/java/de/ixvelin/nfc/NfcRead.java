/*
 * Parses raw tag memory for the NfcA and NfcV readers. getNdefMessageLength reads the message
 * length from a header, and extractPayload walks the records that follow it, keeping only those it
 * supports. Both return an empty result (0 or an empty array) instead of throwing when the data is
 * too short or does not match.
 */
package de.ixvelin.nfc;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class NfcRead
{
    private static final String TAG = NfcRead.class.getSimpleName();

    /**
     * Needs blockOffset plus 8 bytes; relative to blockOffset, byte 0 must be 0xE1 and byte 4 must
     * be 0x03, or the result is 0.
     */
    protected static int getNdefMessageLength(byte[] response, int blockOffset)
    {
        int numberOfBytesToRead = 0;
        int cursor = 0;

        if(response == null || response.length == 0)
        {
            return numberOfBytesToRead;
        }

        if(response.length < blockOffset + 8)
        {
            Log.e(TAG, String.format("Unexpected response length of %d", response.length));
        }
        else
        {
            if((response[blockOffset+cursor] & 0xFF) == 0xE1)
            {
                if((response[blockOffset + (cursor += 4)] & 0xFF) == 0x03)
                {
                    // A zero length byte at position 5 also gives 0.
                    if((response[blockOffset + (cursor += 1)] & 0xFF) != 0x00)
                    {
                        byte[] bytes = new byte[2];

                        // Length byte 0xFF means the length is in the next two bytes: with E1 ..
                        // .. .. 03 FF 01 20, bytes becomes {0x20, 0x01}, taken from positions 7
                        // and 6 by moving cursor to 7 and back to 6.
                        if((response[blockOffset + cursor] & 0xFF) == 0xFF)
                        {
                            bytes[0] = response[blockOffset + (cursor += 2)];
                            bytes[1] = response[blockOffset + (cursor -= 1)];
                        }
                        else
                        {
                            // Otherwise the single length byte is used, with a zero second byte.
                            bytes[0] = response[blockOffset + cursor];
                            bytes[1] = 0x00;
                        }

                        numberOfBytesToRead = ByteConverter.toInt(bytes);
                    }
                }
            }
        }

        return numberOfBytesToRead;
    }

    /**
     * With stopAtFe, skips the header first: 8 bytes when byte 5 is 0xFF, else 6. It then copies
     * consecutive records while each has type name format 0x02 and type app/bytes, and returns the
     * copied records in order.
     */
    protected static byte[] extractPayload(byte[] ndefMessage, boolean stopAtFe)
    {
        int offset = 0;

        if(stopAtFe)
        {
            if(ndefMessage.length < 6)
            {
                Log.e(TAG, String.format("Unexpected response length of %d", ndefMessage.length));
                return new byte[0];
            }

            offset = ndefMessage[5] == (byte) 0xFF ? 8 : 6;
        }

        if(ndefMessage.length < offset)
        {
            Log.e(TAG, String.format("Unexpected response length of %d", ndefMessage.length));
            return new byte[0];
        }

        // The buffer is sized to everything after the header, and only its filled part is returned
        // at the end.
        ByteBuffer buffer = ByteBuffer.allocate(ndefMessage.length - offset);

        for(int cursor = offset; cursor < ndefMessage.length; cursor++)
        {
            byte b = ndefMessage[cursor];

            byte tnf_field = (byte) (b & 0x07);
            switch (tnf_field)
            {
                case 0x02: // TNF_MEDIA
                    break;
                default: // Not supported
                    Log.w(TAG, String.format("TNF field value %s is not supported.", ByteConverter.toHexString(tnf_field)));
                    // Setting cursor to the array length makes the loop end after continue, as the
                    // same step does for an unknown type.
                    cursor = ndefMessage.length;
                    continue;
            }

            // The type length and payload length bytes at cursor + 1 and cursor + 2 must both
            // exist.
            if(cursor + 2 >= ndefMessage.length)
            {
                Log.w(TAG, "Record header exceeds the available data.");
                break;
            }

            int type_length = ndefMessage[++cursor] & 0xFF;

            // The payload length is a single byte, mapped into 0 to 255.
            int payload_length = ndefMessage[++cursor];
            if (payload_length < 0)
            {
                payload_length += 256;
            }

            // Example: a header at 6 and type length 9 put cursor at 8; a 4-byte payload ends at 8
            // + 9 + 4 = 21, which must be below the array length.
            if(cursor + type_length + payload_length >= ndefMessage.length)
            {
                Log.w(TAG, "Record length exceeds the available data.");
                break;
            }

            StringBuilder type = new StringBuilder();
            for (int i = 1; i <= type_length; i++)
            {
                type.append((char) ndefMessage[++cursor]);
            }

            switch (type.toString())
            {
                case "app/bytes":
                    break;
                default: // Unknown type
                    Log.w(TAG, String.format("Record type '%s' is not supported.", type));
                    cursor = ndefMessage.length;
                    continue;
            }

            // Copy the whole record including its three header bytes and type
            byte[] record = Arrays.copyOfRange(ndefMessage, ++cursor - type_length - 3, cursor + payload_length);

            // Continuing the example, the copied record spans 6 to 21 (header, two length bytes,
            // type, payload). cursor then stops at 21, so the loop step lands on the next header
            // at 22.
            buffer.put(record);

            // Position right before the next record
            cursor += payload_length - 1;

            // Stops before a 0xFE byte that directly follows a record; without stopAtFe the walk
            // goes on until the data ends or a record is not supported.
            if(stopAtFe && cursor + 1 < ndefMessage.length && ndefMessage[cursor + 1] == (byte) 0xFE)
            {
                break;
            }
        }

        byte[] payload = new byte[buffer.position()];
        buffer.rewind();
        buffer.get(payload);

        return payload;
    }
}
