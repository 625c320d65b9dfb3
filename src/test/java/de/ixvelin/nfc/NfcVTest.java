/*
 * Tests NfcVWrite and NfcVRead against SimulatedNfcVTag: round trips with one- and two-byte block
 * addresses, recovery from a one-byte error answer, and failure in both directions when get system
 * info is refused.
 */
package de.ixvelin.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.tech.NfcV;

import de.ixvelin.nfc.stub.SimulatedNfcVTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcVTest {

    @Test
    public void messagesReadBackEqualWithOneAndTwoByteAddresses() {
        NfcV oneByte = NfcV.get(new SimulatedNfcVTag(256, false).getTag());
        // 636 bytes of records fit well inside the 1,024 bytes of the 256-block tag, so one-byte
        // addresses reach every block.
        NdefMessage small = Messages.appBytes(3, 200);
        NfcV twoByte = NfcV.get(new SimulatedNfcVTag(2048, true).getTag());
        // 1,341 bytes with header and end: blocks past 255, which need two-byte addresses.
        NdefMessage large = Messages.appBytes(6, 210);

        assertTrue(NfcVWrite.writeNdefMessage(oneByte, small));
        assertEquals(small, NfcVRead.readNdefMessage(oneByte));
        assertTrue(NfcVWrite.writeNdefMessage(twoByte, large));
        assertEquals(large, NfcVRead.readNdefMessage(twoByte));
    }

    @Test
    public void oneByteErrorAnswerIsRetried() {
        SimulatedNfcVTag simulated = new SimulatedNfcVTag(256, false) {
            // Kept across calls, so only the very first command, whatever it is, gets the bad
            // answer.
            private boolean answered;

            @Override
            protected byte[] answer(byte[] command) {
                // The first command gets a status byte 01 with no error code.
                byte[] answer = answered ? super.answer(command) : new byte[] {0x01};
                answered = true;
                return answer;
            }
        };
        NfcV tag = NfcV.get(simulated.getTag());
        NdefMessage message = Messages.appBytes(1, 20);

        // Both calls succeeding shows the library sends the failed command again instead of giving
        // up.
        assertTrue(NfcVWrite.writeNdefMessage(tag, message));
        assertEquals(message, NfcVRead.readNdefMessage(tag));
    }

    @Test
    public void readAndWriteFailWhenSystemInfoAnswersError() {
        SimulatedNfcVTag simulated = new SimulatedNfcVTag(256, false) {
            @Override
            protected byte[] answer(byte[] command) {
                // Byte 1 is the command code, 2B being get system info; 01 02 is an error answer
                // with code 02, so the tag never reports its size.
                return command[1] == 0x2B ? new byte[] {0x01, 0x02} : super.answer(command);
            }
        };
        NfcV tag = NfcV.get(simulated.getTag());

        // Write reports false and read null: both depend on the system info answer.
        assertFalse(NfcVWrite.writeNdefMessage(tag, Messages.appBytes(1, 20)));
        assertNull(NfcVRead.readNdefMessage(tag));
    }
}
