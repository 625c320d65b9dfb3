// Stand-in for a device: a simulated NFC Forum Type 4 tag (IsoDep) with an NDEF application.
package de.ixvelin.nfc.stub;

import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;

/**
 * Answers the APDUs of the NDEF tag application: select application D2760000850101, select file
 * (E103, the capability container, or 0001, the NDEF file), READ BINARY (B0) and UPDATE BINARY
 * (D6) at a two-byte offset. Each answer ends with a status word: 90 00, or an error.
 */
public class SimulatedIsoDepTag extends SimulatedTag {

    private static final String TAG = "SimulatedIsoDepTag";

    private static final byte[] NDEF_APPLICATION = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
    private static final int CAPABILITY_CONTAINER_ID = 0xE103;
    private static final int NDEF_FILE_ID = 0x0001;

    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] FILE_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] NO_FILE_SELECTED = {0x69, (byte) 0x86};
    private static final byte[] SECURITY_NOT_SATISFIED = {0x69, (byte) 0x82};
    private static final byte[] WRONG_OFFSET = {0x6B, 0x00};
    private static final byte[] NOT_SUPPORTED = {0x6D, 0x00};

    /** Whether the tag holds the NDEF application; a card without it answers 6A 82 to its select. */
    public boolean hasNdefApplication = true;

    /**
     * The 15-byte capability container: its NDEF file control names file 0001, its maximum size,
     * read access 00 (free) and write access 00.
     */
    public final byte[] capabilityContainer;

    private final byte[] ndefFile;
    /** Kept across reconnects, as IsoDepCommand, which closes after every command, expects. */
    private byte[] selectedFile;

    public SimulatedIsoDepTag(int ndefFileSize) {
        super(TagTechnology.ISO_DEP, extras());
        ndefFile = new byte[ndefFileSize];
        capabilityContainer = new byte[] {
                0x00, 0x0F, 0x20, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF,
                0x04, 0x06, (byte) (NDEF_FILE_ID >> 8), (byte) NDEF_FILE_ID,
                (byte) (ndefFileSize >> 8), (byte) ndefFileSize, 0x00, 0x00};
    }

    private static Bundle extras() {
        Bundle extras = new Bundle();
        extras.putByteArray(IsoDep.EXTRA_HIST_BYTES, new byte[0]);
        return extras;
    }

    @Override
    protected byte[] answer(byte[] apdu) {
        if (apdu.length < 5 || apdu[0] != 0x00) {
            return NOT_SUPPORTED;
        }
        int p1p2 = (apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF;
        int length = apdu[4] & 0xFF;
        byte[] data = Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + length));

        switch (apdu[1]) {
            case (byte) 0xA4:
                return p1p2 == 0x0400 ? selectApplication(data) : selectFile(data);
            case (byte) 0xB0:
                return readBinary(p1p2, length);
            case (byte) 0xD6:
                return updateBinary(p1p2, data);
            default:
                return NOT_SUPPORTED;
        }
    }

    private byte[] selectApplication(byte[] identifier) {
        selectedFile = null;
        return hasNdefApplication && Arrays.equals(identifier, NDEF_APPLICATION) ? OK : FILE_NOT_FOUND;
    }

    private byte[] selectFile(byte[] identifier) {
        int id = identifier.length == 2 ? (identifier[0] & 0xFF) << 8 | identifier[1] & 0xFF : -1;
        // The files belong to the NDEF application; a select of them needs no select of it first.
        selectedFile = !hasNdefApplication ? null
                : id == CAPABILITY_CONTAINER_ID ? capabilityContainer
                : id == NDEF_FILE_ID ? ndefFile
                : null;
        return selectedFile != null ? OK : FILE_NOT_FOUND;
    }

    private byte[] readBinary(int offset, int length) {
        if (selectedFile == null) {
            return NO_FILE_SELECTED;
        }
        if (offset + length > selectedFile.length) {
            return WRONG_OFFSET;
        }
        byte[] response = Arrays.copyOfRange(selectedFile, offset, offset + length + OK.length);
        System.arraycopy(OK, 0, response, length, OK.length);
        return response;
    }

    private byte[] updateBinary(int offset, byte[] data) {
        if (selectedFile == null) {
            return NO_FILE_SELECTED;
        }
        if (selectedFile != ndefFile) {
            return SECURITY_NOT_SATISFIED;
        }
        if (offset + data.length > ndefFile.length) {
            return WRONG_OFFSET;
        }
        System.arraycopy(data, 0, ndefFile, offset, data.length);
        return OK;
    }
}
