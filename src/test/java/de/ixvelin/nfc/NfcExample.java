/*
 * Asserts nothing, so it passes even when a write fails or a read gives null. Each tag kind is
 * written and then read on the same fresh simulated tag, and print shows the write's success flag
 * next to both hex dumps.
 */
package de.ixvelin.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;

import de.ixvelin.nfc.stub.SimulatedIsoDepTag;
import de.ixvelin.nfc.stub.SimulatedNfcATag;
import de.ixvelin.nfc.stub.SimulatedNfcVTag;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Writes a message with one "app/bytes" record made from -Dtext=TEXT to a simulated tag of each
 * kind, reads it back with the library and prints both as hex.
 * Run: mvn -q test -Dtest=NfcExample -Dtext=TEXT
 */
@RunWith(RobolectricTestRunner.class)
public class NfcExample {

    private static final String TAG = "NfcExample";

    @Test
    public void run() {
        // Defaults to Hello, tag when -Dtext is absent.
        String text = System.getProperty("text", "Hello, tag");
        NdefMessage message = new NdefMessage(NdefRecord.createMime("app/bytes", text.getBytes(StandardCharsets.UTF_8)));

        IsoDep isoDep = IsoDep.get(new SimulatedIsoDepTag(1024).getTag());
        print("IsoDep", message, IsoDepWrite.writeNdefMessage(isoDep, message), IsoDepRead.readNdefMessage(isoDep));

        NfcA nfcA = NfcA.get(new SimulatedNfcATag().getTag());
        print("NfcA", message, NfcAWrite.writeNdefMessage(nfcA, message), NfcARead.readNdefMessage(nfcA));

        // 256 blocks fit one-byte block addresses; the 2048-block tag's product code tells the
        // library to use two-byte addresses.
        NfcV oneByte = NfcV.get(new SimulatedNfcVTag(256, false).getTag());
        print("NfcV, one-byte addresses", message, NfcVWrite.writeNdefMessage(oneByte, message), NfcVRead.readNdefMessage(oneByte));

        NfcV twoByte = NfcV.get(new SimulatedNfcVTag(2048, true).getTag());
        print("NfcV, two-byte addresses", message, NfcVWrite.writeNdefMessage(twoByte, message), NfcVRead.readNdefMessage(twoByte));
    }

    private static void print(String kind, NdefMessage written, boolean success, NdefMessage read) {
        System.out.println(kind + ":");
        System.out.println("  written (" + success + "): " + hex(written));
        System.out.println("  read back:      " + hex(read));
    }

    private static String hex(NdefMessage message) {
        // A failed read prints as null instead of throwing.
        return message == null ? "null" : ByteConverter.toHexString(message.toByteArray());
    }
}
