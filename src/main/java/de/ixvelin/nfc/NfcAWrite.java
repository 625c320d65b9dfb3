/*
 * Writes an NdefMessage to an NfcA tag: the serialized message is wrapped by wrapInNdefHeader and
 * written page by page from page 3 of sector 0.
 */
package de.ixvelin.nfc;

import android.nfc.NdefMessage;
import android.nfc.tech.NfcA;

public class NfcAWrite extends NfcWrite
{
    private static final String TAG = NfcAWrite.class.getSimpleName();

    public static boolean writeNdefMessage(NfcA tag, NdefMessage message)
    {
        boolean success = false;

        try
        {
            byte[] payload = message.toByteArray();
            byte[] data = wrapInNdefHeader(payload);

            byte[] response = NfcACommand.writeMultiplePages(tag, (byte) 0x00, (byte) 0x03, data);

            if(response == null || response.length == 0)
            {
                // No response from the tag
            }
            else
            {
                // Success depends only on the last page write, whose response must start with 0;
                // any exception yields false.
                if(response[0] == 0)
                {
                    success = true;
                }
            }
        }
        catch(Exception e)
        {
            return false;
        }

        return success;
    }
}
