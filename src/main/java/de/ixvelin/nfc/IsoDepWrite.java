/*
 * Writes an NdefMessage to an ISO-DEP tag by serializing it and handing the bytes to
 * IsoDepCommand.writeNdefMessage.
 */
package de.ixvelin.nfc;

import android.nfc.NdefMessage;
import android.nfc.tech.IsoDep;

/**
 * Class to write the content of a NFC tag.
 */
public class IsoDepWrite extends NfcWrite {

    private static final String TAG = "IsoDepWrite";

    public static boolean writeNdefMessage(IsoDep isoDep, NdefMessage ndefMessage) {

        boolean ndefMessageSuccessfullyWritten = false;

        try {

            // Any exception, including one from a null message, is swallowed and reported as
            // false.
            byte[] ndefMessageArray = ndefMessage.toByteArray();
            ndefMessageSuccessfullyWritten = IsoDepCommand.writeNdefMessage(isoDep, ndefMessageArray);

        } catch (Exception exception) {
        }

        return ndefMessageSuccessfullyWritten;
    }

}
