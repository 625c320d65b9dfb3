/*
 * Writes an NDEF message to an NfcV tag. The message bytes get the inherited header and end byte,
 * then the tag's system information is read, and the addressing width taken from it decides how
 * NfcVCommand writes the blocks in a loop. The result is true only when the write response starts
 * with 0x00; any exception, missing response or rejected system information gives false.
 */
package de.ixvelin.nfc;

import android.nfc.NdefMessage;
import android.nfc.tech.NfcV;
import android.util.Log;

public class NfcVWrite extends NfcWrite {
    private static final String TAG = "NfcVWrite";

    /*
     * Helper method to write an NDEF message to an NfcV tag.
     *
     * @param tag NfcV Tag Data
     * @param ndefMessage Message to write to tag
     *
     * @return true or false
     */
    public static boolean writeNdefMessage (NfcV tag, NdefMessage ndefMessage) {
        boolean commandSuccessful = false;

        try {
            byte[] ndefMessageAsArray = ndefMessage.toByteArray();
            byte[] ndefMessageWithHeaderAsByte = wrapInNdefHeader(ndefMessageAsArray);

            byte[] systemInfo = NfcVCommand.getSystemInfo(tag);
            // System information that is null, empty or starts with 0x01 is rejected, so no write
            // happens and the result stays false.
            if (systemInfo == null || systemInfo.length == 0 || systemInfo[0] == 0x01) {
                // Error
            } else {
                boolean isBasedOnTwoByteAddress = isBasedOnTwoByteAddress(systemInfo);
                byte[] result = NfcVCommand.writeMultipleBlocksInLoop(tag, isBasedOnTwoByteAddress, ndefMessageWithHeaderAsByte);
                if (result != null) {
                    if (result.length > 0 && result[0] == 0x00) {
                        commandSuccessful = true;
                    } else {
                        commandSuccessful = false;
                    }
                } else {
                    commandSuccessful = false;
                }
            }
        } catch (Exception e) {
            commandSuccessful = false;
        }

        return commandSuccessful;
    }

    /**
     * Byte 7 decides the width: 0x58 to 0x5B means one-byte addresses and 0x5C to 0x5F means
     * two-byte, so 0x5D gives true. A response shorter than 13 bytes or any other value is logged
     * and falls back to false.
     */
    private static boolean isBasedOnTwoByteAddress (final byte[] systemInformation) {
        boolean isBasedOnTwoByteAddress = false;

        if (systemInformation.length < 13) {
            // Error
            Log.e(TAG, String.format("Unexpected response length of %d", systemInformation.length));
        } else if (systemInformation[7] >= 0x58 && systemInformation[7] <= 0x5B) {
            isBasedOnTwoByteAddress = false;
        } else if (systemInformation[7] >= 0x5C && systemInformation[7] <= 0x5F) {
            isBasedOnTwoByteAddress = true;
        } else {
            Log.w(TAG, String.format("Device ID %s is not supported.", ByteConverter.toHexString(systemInformation[7])));
        }

        return isBasedOnTwoByteAddress;
    }
}
