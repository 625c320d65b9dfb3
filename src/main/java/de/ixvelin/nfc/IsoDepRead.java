/*
 * Reads an NDEF message from an ISO-DEP tag in two passes through IsoDepCommand: first the stored
 * message length, then that many bytes. The bytes are passed through the inherited extractPayload
 * and parsed as an NdefMessage. The method is synchronized on the class, so two reads through it
 * never interleave their commands.
 */
package de.ixvelin.nfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.tech.IsoDep;
import android.util.Log;

import java.util.Arrays;

public class IsoDepRead extends NfcRead {

    private static final String TAG = "IsoDepRead";

    public static synchronized NdefMessage readNdefMessage(IsoDep isoDep) {

        NdefMessage message = null;
        try {

            // A length below 1 covers a null tag and every discovery failure, since all of them
            // are reported as 0.
            int messageLength = IsoDepCommand.getNdefMessageLength(isoDep);
            if (messageLength < 1) {
                return null;
            }

            byte[] response = IsoDepCommand.readNdefMessage(isoDep, messageLength);
            if (response != null && response.length != 0) {
                Log.w(TAG, String.format("NDEF response: %s", Arrays.toString(response)));
                byte[] ndefMessagePayload = extractPayload(response, false);
                try
                {
                    message = new NdefMessage(ndefMessagePayload);
                }
                catch (FormatException exception)
                {
                    Log.e(TAG, String.format("Failed to create NDEF message from payload due to error: %s", Log.getStackTraceString(exception)));
                }
            }

        } catch (Exception exception) {
            Log.e(TAG, String.format("Failed to read NDEF message: %s", Log.getStackTraceString(exception)));
        }

        // The result is null after an empty read, a FormatException or any other caught exception.
        return message;
    }
}
