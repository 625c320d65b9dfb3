package de.ixvelin.nfc;

import static org.junit.Assert.assertEquals;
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
        noApplication.hasNdefApplication = false;
        SimulatedIsoDepTag noNdefFile = written();
        // The capability container names file 0004, which the tag does not hold.
        noNdefFile.capabilityContainer[10] = 0x04;
        SimulatedIsoDepTag noReadAccess = written();
        noReadAccess.capabilityContainer[13] = (byte) 0x80;

        assertNull(IsoDepRead.readNdefMessage(IsoDep.get(noApplication.getTag())));
        assertNull(IsoDepRead.readNdefMessage(IsoDep.get(noNdefFile.getTag())));
        assertNull(IsoDepRead.readNdefMessage(IsoDep.get(noReadAccess.getTag())));
    }

    private static SimulatedIsoDepTag written() {
        SimulatedIsoDepTag tag = new SimulatedIsoDepTag(1024);
        assertTrue(IsoDepWrite.writeNdefMessage(IsoDep.get(tag.getTag()), Messages.appBytes(1, 20)));
        return tag;
    }
}
