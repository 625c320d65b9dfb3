// Stand-in for a device: a simulated ISO 15693 (NfcV) tag of four-byte blocks.
package de.ixvelin.nfc.stub;

import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

/**
 * Answers get system info (2B), read single block (20), read multiple blocks (23) and write single
 * block (21). The flags byte 0A (protocol extension) gives two-byte block addresses, least
 * significant byte first. An answer starts with status 00, or is 01 and an error code.
 */
public class SimulatedNfcVTag extends SimulatedTag {

    private static final String TAG = "SimulatedNfcVTag";

    private static final int BYTES_PER_BLOCK = 4;
    private static final int PROTOCOL_EXTENSION_FLAG = 0x08;
    private static final byte ERROR_NOT_SUPPORTED = 0x01;
    private static final byte ERROR_BLOCK_NOT_AVAILABLE = 0x10;

    private final byte[] memory;
    private final byte[] uid;

    /**
     * @param blocks             the memory size in blocks
     * @param twoByteAddressing  whether the tag's product code (58 to 5B, or 5C to 5F) tells
     *                           readers to use two-byte block addresses
     */
    public SimulatedNfcVTag(int blocks, boolean twoByteAddressing) {
        super(TagTechnology.NFC_V, extras());
        memory = new byte[blocks * BYTES_PER_BLOCK];
        // Least significant byte first: serial number, product code, manufacturer 02, E0.
        uid = new byte[] {0x21, 0x43, 0x65, 0x07, 0x00, (byte) (twoByteAddressing ? 0x5C : 0x58), 0x02, (byte) 0xE0};
    }

    private static Bundle extras() {
        Bundle extras = new Bundle();
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        return extras;
    }

    @Override
    protected byte[] answer(byte[] command) {
        if (command.length < 2) {
            return error(ERROR_NOT_SUPPORTED);
        }
        boolean twoByteAddress = (command[0] & PROTOCOL_EXTENSION_FLAG) != 0;
        int addressEnd = twoByteAddress ? 4 : 3;
        int address = command.length < addressEnd ? -1
                : twoByteAddress ? (command[2] & 0xFF) | (command[3] & 0xFF) << 8 : command[2] & 0xFF;
        int blocks = memory.length / BYTES_PER_BLOCK;

        switch (command[1]) {
            case 0x2B:
                return systemInfo(blocks);
            case 0x20:
                return read(address, 1);
            case 0x23:
                return command.length > addressEnd ? read(address, (command[addressEnd] & 0xFF) + 1) : error(ERROR_NOT_SUPPORTED);
            case 0x21:
                if (address < 0 || address >= blocks || command.length != addressEnd + BYTES_PER_BLOCK) {
                    return error(ERROR_BLOCK_NOT_AVAILABLE);
                }
                System.arraycopy(command, addressEnd, memory, address * BYTES_PER_BLOCK, BYTES_PER_BLOCK);
                return new byte[] {0x00};
            default:
                return error(ERROR_NOT_SUPPORTED);
        }
    }

    private byte[] systemInfo(int blocks) {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write(0x00);
        // Info flags: DSFID, AFI, memory size and IC reference follow.
        info.write(0x0F);
        info.write(uid, 0, uid.length);
        info.write(0x00);
        info.write(0x00);
        info.write(blocks - 1);
        if (blocks > 256) {
            info.write((blocks - 1) >> 8);
        }
        info.write(BYTES_PER_BLOCK - 1);
        info.write(0x01);
        return info.toByteArray();
    }

    private byte[] read(int address, int count) {
        if (address < 0 || address + count > memory.length / BYTES_PER_BLOCK) {
            return error(ERROR_BLOCK_NOT_AVAILABLE);
        }
        byte[] response = new byte[1 + count * BYTES_PER_BLOCK];
        System.arraycopy(memory, address * BYTES_PER_BLOCK, response, 1, count * BYTES_PER_BLOCK);
        return response;
    }

    private static byte[] error(byte code) {
        return new byte[] {0x01, code};
    }
}
