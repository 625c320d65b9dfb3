package de.ixvelin.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

/** NDEF messages of "app/bytes" media records, as the library reads and writes them. */
final class Messages {

    private static final String TAG = "Messages";

    private Messages() {
    }

    /** A message of the given number of records, each with a payload of the given size. */
    static NdefMessage appBytes(int records, int payloadSize) {
        NdefRecord[] recordArray = new NdefRecord[records];
        for (int r = 0; r < records; r++) {
            byte[] payload = new byte[payloadSize];
            for (int i = 0; i < payloadSize; i++) {
                payload[i] = (byte) (31 * r + i);
            }
            recordArray[r] = NdefRecord.createMime("app/bytes", payload);
        }
        return new NdefMessage(recordArray);
    }
}
