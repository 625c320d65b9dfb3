// Stand-in for a device: a simulated NfcA tag of four-byte pages in two sectors (NTAG-like).
package de.ixvelin.nfc.stub;

import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;

/**
 * Answers FAST_READ (3A start end) with the pages' bytes, WRITE (A2 address + 4 bytes) with
 * {00}, and SECTOR_SELECT (C2 FF, then the sector and three bytes, which gets no answer).
 */
public class SimulatedNfcATag extends SimulatedTag {

    private static final String TAG = "SimulatedNfcATag";

    private static final int BYTES_PER_PAGE = 4;

    private final byte[][] sectors = {new byte[256 * BYTES_PER_PAGE], new byte[224 * BYTES_PER_PAGE]};
    private int selectedSector;
    private boolean sectorSelectStarted;

    public SimulatedNfcATag() {
        super(TagTechnology.NFC_A, extras());
    }

    private static Bundle extras() {
        Bundle extras = new Bundle();
        extras.putShort(NfcA.EXTRA_SAK, (short) 0);
        extras.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x44, 0x00});
        return extras;
    }

    @Override
    protected void powerOn() {
        selectedSector = 0;
        sectorSelectStarted = false;
    }

    @Override
    protected byte[] answer(byte[] command) {
        if (sectorSelectStarted) {
            sectorSelectStarted = false;
            if (command.length == 4 && command[0] >= 0 && command[0] < sectors.length) {
                selectedSector = command[0];
            }
            // A sector select that succeeds is acknowledged by silence.
            return null;
        }

        byte[] memory = sectors[selectedSector];
        int pages = memory.length / BYTES_PER_PAGE;
        switch (command[0]) {
            case (byte) 0xC2:
                sectorSelectStarted = command.length == 2 && command[1] == (byte) 0xFF;
                return sectorSelectStarted ? new byte[] {0x0A} : null;
            case 0x3A: {
                if (command.length != 3) {
                    return null;
                }
                int start = command[1] & 0xFF;
                int end = command[2] & 0xFF;
                if (end < start || end >= pages) {
                    return null;
                }
                return Arrays.copyOfRange(memory, start * BYTES_PER_PAGE, (end + 1) * BYTES_PER_PAGE);
            }
            case (byte) 0xA2: {
                if (command.length != 2 + BYTES_PER_PAGE) {
                    return null;
                }
                int address = command[1] & 0xFF;
                if (address >= pages) {
                    return null;
                }
                System.arraycopy(command, 2, memory, address * BYTES_PER_PAGE, BYTES_PER_PAGE);
                return new byte[] {0x00};
            }
            default:
                return null;
        }
    }
}
