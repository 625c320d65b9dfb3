package de.ixvelin.nfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.tech.NfcV;
import android.util.Log;

public class NfcVRead extends NfcRead
{
    private static final String TAG = NfcVRead.class.getSimpleName();

    /**
     * Read the NDEF message from an ISO 15693 tag.
     *
     * @param tag The NfcV tag
     * @return The NDEF message
     */
    public static NdefMessage readNdefMessage(NfcV tag)
    {
        NdefMessage message = null;

        try
        {
            byte[] response = NfcVCommand.getSystemInfo(tag);

            if(response == null || response.length == 0 || response[0] == 0x01)
            {
                return message;
            }

            boolean isBasedOnTwoByteAddress = isBasedOnTwoByteAddress(response);
            // Two blocks give 8 data bytes after the status byte, hence blockOffset 1.
            int numberOfBytesToRead = getNdefMessageLength(NfcVCommand.readMultipleBlocks(tag, new byte[] {0x00, 0x00}, isBasedOnTwoByteAddress, 2), 1);

            if(numberOfBytesToRead < 1)
            {
                return message;
            }

            // Twelve extra bytes leave room for the header ahead of the message, which
            // extractPayload skips.
            response = NfcVCommand.readMultipleBlocksInLoop(tag, isBasedOnTwoByteAddress, numberOfBytesToRead + 12);

            if(response == null || response.length == 0 || response[0] == 0x01)
            {
                return message;
            }

            byte[] payload = extractPayload(response, true);

            try
            {
                message = new NdefMessage(payload);
            }
            catch (FormatException e)
            {
                Log.e(TAG, String.format("Failed to create NDEF message from payload due to error: %s", Log.getStackTraceString(e)));
            }
        }
        catch(Exception e)
        {
            // Ignored, no message is returned
        }

        return message;
    }

    /**
     * Check if the custom device ids are based on two byte addressing or not.
     * @param response the response of [getSystemInfo]
     * @return true if device necessitates two byte addressing else false
     */
    private static boolean isBasedOnTwoByteAddress(byte[] response)
    {
        boolean isBasedOnTwoByteAddress = false;

        if(response.length < 13)
        {
            Log.e(TAG, String.format("Unexpected response length of %d", response.length));
        }
        else if((response[7] & 0xFF) >= 0x58 && (response[7] & 0xFF) <= 0x5B)
        {
            isBasedOnTwoByteAddress = false;
        }
        else if((response[7] & 0xFF) >= 0x5C && (response[7] & 0xFF) <= 0x5F)
        {
            isBasedOnTwoByteAddress = true;
        }
        else
        {
            Log.w(TAG, String.format("Device ID %s is not supported.", ByteConverter.toHexString(response[7])));
        }

        return isBasedOnTwoByteAddress;
    }
}
