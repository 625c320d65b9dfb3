/*
 * Round-trip test of NfcAWrite and NfcARead on SimulatedNfcATag, whose first sector has only 256
 * pages, so a large message needs sector selects and several fast reads.
 */
package de.ixvelin.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.tech.NfcA;

import de.ixvelin.nfc.stub.SimulatedNfcATag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcATest {

    @Test
    public void messageCrossingIntoSectorOneReadsBackEqual() {
        NfcA tag = NfcA.get(new SimulatedNfcATag().getTag());
        // 1,105 bytes from page 3: past page 255 into sector 1, over several 62-page read chunks.
        NdefMessage message = Messages.appBytes(5, 210);

        assertTrue(NfcAWrite.writeNdefMessage(tag, message));
        assertEquals(message, NfcARead.readNdefMessage(tag));
    }
}
