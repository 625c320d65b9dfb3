/*
 * Round-trip and failure tests for IsoDepWrite and IsoDepRead against SimulatedIsoDepTag, whose
 * answer method a test may override to return an error status for one chosen APDU. A failed write
 * shows as false, a failed read as null.
 */
package de.ixvelin.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.tech.IsoDep;

import de.ixvelin.nfc.stub.SimulatedIsoDepTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IsoDepTest {

    @Test
    public void messageOverOneChunkReadsBackEqual() {
        IsoDep isoDep = IsoDep.get(new SimulatedIsoDepTag(1024).getTag());
        // 324 bytes: written and read in chunks of 246 and 78.
        NdefMessage message = Messages.appBytes(2, 150);

        assertTrue(IsoDepWrite.writeNdefMessage(isoDep, message));
        assertEquals(message, IsoDepRead.readNdefMessage(isoDep));
    }

    @Test
    public void readGivesNullWithoutApplicationNdefFileOrReadAccess() {
        SimulatedIsoDepTag noApplication = written();
        // Each broken tag first gets a valid one-record message, so only the one changed part can
        // make its read fail.
        noApplication.hasNdefApplication = false;
        SimulatedIsoDepTag noNdefFile = written();
        // The capability container names file 0004, which the tag does not hold.
        noNdefFile.capabilityContainer[10] = 0x04;
        SimulatedIsoDepTag noReadAccess = written();
        // Byte 13 of the capability container is the NDEF file's read access; 80 replaces the free
        // value 00.
        noReadAccess.capabilityContainer[13] = (byte) 0x80;

        assertNull(IsoDepRead.readNdefMessage(IsoDep.get(noApplication.getTag())));
        assertNull(IsoDepRead.readNdefMessage(IsoDep.get(noNdefFile.getTag())));
        assertNull(IsoDepRead.readNdefMessage(IsoDep.get(noReadAccess.getTag())));
    }

    @Test
    public void rejectedLengthUpdateOrReadChunkIsAFailure() {
        SimulatedIsoDepTag rejectsLength = new SimulatedIsoDepTag(1024) {
            @Override
            protected byte[] answer(byte[] apdu) {
                // Memory failure for an UPDATE BINARY of a non-zero length at offset 0.
                boolean lengthUpdate = apdu[1] == (byte) 0xD6 && apdu[2] == 0 && apdu[3] == 0 && (apdu[5] | apdu[6]) != 0;
                // Bytes 5 and 6 are the two data bytes, the NDEF length; a zero-length update at
                // offset 0 still passes, so only the write of the real length fails.
                return lengthUpdate ? new byte[] {0x65, (byte) 0x81} : super.answer(apdu);
            }
        };
        SimulatedIsoDepTag rejectsSecondChunk = new SimulatedIsoDepTag(1024) {
            @Override
            protected byte[] answer(byte[] apdu) {
                // Memory failure for the READ BINARY at offset 248, the second chunk.
                boolean secondChunk = apdu[1] == (byte) 0xB0 && apdu[2] == 0 && apdu[3] == (byte) 0xF8;
                // 248 is F8: the file's two length bytes come first, so the first 246-byte chunk
                // covers offsets 2 to 247 and the second starts at 248.
                return secondChunk ? new byte[] {0x65, (byte) 0x81} : super.answer(apdu);
            }
        };
        IsoDep isoDep = IsoDep.get(rejectsSecondChunk.getTag());

        assertFalse(IsoDepWrite.writeNdefMessage(IsoDep.get(rejectsLength.getTag()), Messages.appBytes(1, 20)));
        // The write succeeds because only a read is rejected; the read then fails at the second
        // chunk and gives null, not a partial message.
        assertTrue(IsoDepWrite.writeNdefMessage(isoDep, Messages.appBytes(2, 150)));
        assertNull(IsoDepRead.readNdefMessage(isoDep));
    }

    /**
     * Returns a tag already holding Messages.appBytes(1, 20), asserting that the write worked.
     */
    private static SimulatedIsoDepTag written() {
        SimulatedIsoDepTag tag = new SimulatedIsoDepTag(1024);
        assertTrue(IsoDepWrite.writeNdefMessage(IsoDep.get(tag.getTag()), Messages.appBytes(1, 20)));
        return tag;
    }
}
