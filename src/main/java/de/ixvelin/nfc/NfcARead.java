/*
 * Reads an NDEF message from an NfcA tag in two passes through NfcACommand. A short read at page 3
 * of sector 0 yields the message length. A second read of that length plus 12 bytes is then parsed
 * by extractPayload into records that form the NdefMessage.
 */
package de.ixvelin.nfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.tech.NfcA;
import android.util.Log;

public class NfcARead extends NfcRead
{
    private static final String TAG = NfcARead.class.getSimpleName();

    /**
     * Read the NDEF message from an NFC type A tag.
     *
     * @param tag The NfcA tag
     * @return The NDEF message
     */
    public static synchronized NdefMessage readNdefMessage(NfcA tag)
    {
        NdefMessage message = null;

        try
        {
            // The first 8 bytes from page 3 hold the header that getNdefMessageLength parses, with
            // the header at offset 0.
            int numberOfBytesToRead = getNdefMessageLength(NfcACommand.readMultiplePages(tag, (byte) 0x00, (byte) 0x03, 8), 0);

            if(numberOfBytesToRead < 1)
            {
                return message;
            }

            // The 12 extra bytes cover the 6 or 8 header bytes that extractPayload skips before
            // the records.
            byte[] response = NfcACommand.readMultiplePages(tag, (byte) 0x00, (byte) 0x03, numberOfBytesToRead + 12);

            if(response == null || response.length == 0)
            {
                return message;
            }

            byte[] payload = extractPayload(response, true);

            try
            {
                message = new NdefMessage(payload);
            }
            catch (FormatException e)
            {
                Log.e(TAG, String.format("Failed to create NDEF message from payload due to error: %s", Log.getStackTraceString(e)));
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, String.format("Failed to read NDEF message: %s", Log.getStackTraceString(e)));
        }

        return message;
    }
}
