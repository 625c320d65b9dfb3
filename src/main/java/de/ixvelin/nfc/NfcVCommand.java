/*
 * Builds and sends ISO 15693 commands to an NfcV tag: system information, single-block reads and
 * writes, and multi-block reads, with 4-byte blocks addressed by one or two bytes. Every command
 * goes through transceive, which opens a connection, makes up to 10 attempts and closes the
 * connection again, so no state carries over between commands. readMultipleBlocksInLoop and
 * writeMultipleBlocksInLoop cover memory from block 0 by repeating these commands and stop at the
 * first failure.
 */
package de.ixvelin.nfc;

import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NfcVCommand
{
    private static final String TAG = NfcVCommand.class.getSimpleName();

    /**
     * Limit on blocks per multi-block read; 32 blocks of 4 bytes give the 128-byte stride used in
     * readMultipleBlocksInLoop.
     */
    private static final int MAX_NUMBER_OF_BLOCKS = 32;

    private static final byte READ_SINGLE_BLOCK = 0x20;
    private static final byte WRITE_SINGLE_BLOCK = 0x21;
    private static final byte READ_MULTIPLE_BLOCKS = 0x23;
    private static final byte READ_SYSTEM_INFO = 0x2B;

    /**
     * Get system information.
     *
     * @param tag The NfcV tag
     * @return The response
     */
    public static byte[] getSystemInfo(NfcV tag)
    {
        if(tag == null)
        {
            Log.w(TAG, "No valid NfcV tag discovered.");
            return null;
        }

        // Command structure: Flags | CMD |
        byte[] cmd = createCommand(READ_SYSTEM_INFO);

        return transceive(tag, cmd);
    }

    /**
     * Read a single block.
     *
     * @param tag The NfcV tag
     * @param address The address bytes
     * @param twoByteAddressMode Read with two byte addressing
     * @return The response
     */
    public static byte[] readSingleBlock (NfcV tag, byte[] address, boolean twoByteAddressMode)
    {
        if(tag == null)
        {
            Log.w(TAG, "No valid NfcV tag discovered.");
            return null;
        }

        if(!isAddressValid(address, twoByteAddressMode))
        {
            Log.w(TAG, "Invalid address bytes.");
            return null;
        }

        // Command structure: Flags | 0x20 | address_LSB | (address_MSB) |
        byte[] cmd = createCommand(READ_SINGLE_BLOCK, address, twoByteAddressMode);

        return transceive(tag, cmd);
    }

    /**
     * Read multiple blocks.
     *
     * @param tag The NfcV tag
     * @param address The address bytes
     * @param twoByteAddressMode Read with two byte addressing
     * @param numberOfBlocks The number of blocks to read
     * @return The response
     */
    public static byte[] readMultipleBlocks (NfcV tag, byte[] address, boolean twoByteAddressMode, int numberOfBlocks)
    {
        if(tag == null)
        {
            Log.w(TAG, "No valid NfcV tag discovered.");
            return null;
        }

        if(!isAddressValid(address, twoByteAddressMode))
        {
            Log.w(TAG, "Invalid address bytes.");
            return null;
        }

        // The count is sent as numberOfBlocks - 1, so 1 to 32 becomes 0 to 31 in the command.
        if(!(numberOfBlocks >= 1 && numberOfBlocks <= MAX_NUMBER_OF_BLOCKS))
        {
            Log.w(TAG, "Invalid number of blocks.");
            return null;
        }

        // Command structure: Flags | 0x23 | start_address_LSB | (start_address_MSB) | number_of_blocks - 1 |
        byte[] cmd = createCommand(READ_MULTIPLE_BLOCKS, address, twoByteAddressMode, (byte) (numberOfBlocks - 1));

        return transceive(tag, cmd);
    }

    /**
     * Reads numberOfBytes rounded up to 4-byte blocks, starting at block 0, in chunks of at most
     * 32 blocks. Returns the assembled data without status bytes, or the raw response of the chunk
     * that failed.
     */
    public static byte[] readMultipleBlocksInLoop(NfcV tag, boolean twoByteAddressMode, int numberOfBytes)
    {
        // Example: 300 bytes give 75 blocks, 3 chunks and 11 blocks in the last chunk, with chunk
        // data placed at offsets 0, 128 and 256.
        int numberOfBlocks = (numberOfBytes % 4 == 0) ? numberOfBytes / 4 : numberOfBytes / 4 + 1;
        int numberOfChunks = (numberOfBlocks % MAX_NUMBER_OF_BLOCKS == 0) ? numberOfBlocks / MAX_NUMBER_OF_BLOCKS : numberOfBlocks / MAX_NUMBER_OF_BLOCKS + 1;
        int blocksInLastChunk = (numberOfBlocks % MAX_NUMBER_OF_BLOCKS > 0) ? (numberOfBlocks % MAX_NUMBER_OF_BLOCKS) : MAX_NUMBER_OF_BLOCKS;

        byte[] response = null;
        byte[] fullResponse = new byte[numberOfBlocks*4];
        int tmpBlockNumber = 0;

        for(int i = 0; i < numberOfChunks; i++)
        {
            boolean lastChunk = i+1 == numberOfChunks;
            int temp_numberOfBlocks = lastChunk ? blocksInLastChunk : MAX_NUMBER_OF_BLOCKS;
            response = readMultipleBlocks(tag, ByteConverter.fromInt(tmpBlockNumber), twoByteAddressMode, temp_numberOfBlocks);

            // A null or empty response, or one whose first byte is 0x01, is handed back as is, so
            // callers check its first byte as well as its length.
            if(response == null || response.length == 0 || response[0] == 0x01)
            {
                return response;
            }

            // The first response byte is a status byte, so data starts at index 1; the copy is
            // clamped to the result length, giving 44 bytes for the last chunk in the example.
            int bytesToCopy = Math.max(0, Math.min(response.length - 1, fullResponse.length - i*128));
            System.arraycopy(response, 1, fullResponse, i*128, bytesToCopy);

            tmpBlockNumber += MAX_NUMBER_OF_BLOCKS;
        }

        return fullResponse;
    }

    /**
     * Write a single block.
     *
     * @param tag The NfcV tag
     * @param address The address bytes
     * @param twoByteAddressMode Write with two byte addressing
     * @param oneBlockData The block of data of length 4
     * @return The response
     */
    public static byte[] writeSingleBlock (NfcV tag, byte[] address, boolean twoByteAddressMode, byte[] oneBlockData)
    {
        if(tag == null)
        {
            Log.w(TAG, "No valid NfcV tag discovered.");
            return null;
        }

        if(!isAddressValid(address, twoByteAddressMode))
        {
            Log.w(TAG, "Invalid address bytes.");
            return null;
        }

        if(oneBlockData == null || oneBlockData.length != 4)
        {
            Log.w(TAG, "No valid data to write.");
            return null;
        }

        // Command structure: Flags | 0x21 | block_number_LSB | (block_number_MSB) | one_block_data[0] | one_block_data[1] | one_block_data[2] | one_block_data[3] |
        byte[] cmd = createCommand(WRITE_SINGLE_BLOCK, address, twoByteAddressMode, oneBlockData);

        return transceive(tag, cmd);
    }

    /**
     * Pads data with zeros to whole blocks and writes block i from block 0 upward, one command per
     * block. Returns the last response, which after a failure is the failing one.
     */
    public static byte[] writeMultipleBlocksInLoop(NfcV tag, boolean twoByteAddressMode, byte[] data)
    {
        if(data == null || data.length == 0)
        {
            Log.w(TAG, "No valid data to write.");
            return null;
        }

        int restOfBlocks = data.length % 4;

        // ByteBuffer.allocate zero-fills, so 10 bytes become 12 with the last two set to 0; data
        // that is already a multiple of 4 is used without copying.
        byte[] tmpData = restOfBlocks == 0 ? data : ByteBuffer.allocate(data.length + (4 - restOfBlocks)).put(data).array();
        int remainingBlocks = tmpData.length / 4;
        byte[] response = null;

        for(int i = 0; i < remainingBlocks; i++)
        {
            response = writeSingleBlock(tag, ByteConverter.fromInt(i), twoByteAddressMode, new byte[] {tmpData[i * 4], tmpData[i * 4 + 1], tmpData[i * 4 + 2], tmpData[i * 4 + 3]});

            if(response == null || response.length == 0 || response[0] == 0x01)
            {
                break;
            }
        }

        return response;
    }

    /**
     * One-byte mode needs at least 1 address byte and two-byte mode at least 2; createCommand
     * ignores any extra bytes.
     */
    private static boolean isAddressValid(byte[] address, boolean twoByteAddressMode)
    {
        return !(address == null || (!twoByteAddressMode && address.length <= 0) || (twoByteAddressMode && address.length <= 1));
    }

    /**
     * The flags byte is 0x0A in two-byte mode and 0x02 otherwise; the address bytes follow the
     * operation code in the order given.
     */
    private static byte[] createCommand (byte operation, byte[] startAddress, boolean twoByteAddressMode)
    {
        return twoByteAddressMode ?
                new byte[]{
                        0x0A, // Flags: High data rate, Non-addressed mode, two byte address
                        operation,
                        startAddress[0],
                        startAddress[1] } :
                new byte[]{
                        0x02, // Flags: High data rate, Non-addressed mode
                        operation,
                        startAddress[0] };
    }

    private static byte[] createCommand (byte operation, byte[] startAddress, boolean twoByteAddressMode, byte numberOfBlocks)
    {
        return twoByteAddressMode ?
                new byte[]{
                        0x0A, // Flags: High data rate, Non-addressed mode, two byte address
                        operation,
                        startAddress[0],
                        startAddress[1],
                        numberOfBlocks } :
                new byte[]{
                        0x02, // Flags: High data rate, Non-addressed mode
                        operation,
                        startAddress[0],
                        numberOfBlocks };
    }

    private static byte[] createCommand (byte operation, byte[] startAddress, boolean twoByteAddressMode, byte[] oneBlockData)
    {
        return twoByteAddressMode ?
                new byte[]{
                        0x0A, // Flags: High data rate, Non-addressed mode, two byte address
                        operation,
                        startAddress[0],
                        startAddress[1],
                        oneBlockData[0],
                        oneBlockData[1],
                        oneBlockData[2],
                        oneBlockData[3] } :
                new byte[]{
                        0x02, // Flags: High data rate, Non-addressed mode
                        operation,
                        startAddress[0],
                        oneBlockData[0],
                        oneBlockData[1],
                        oneBlockData[2],
                        oneBlockData[3] };
    }

    private static byte[] createCommand (byte operation)
    {
        return new byte[] {
                0x02, // Flags: High data rate, Non-addressed mode
                operation };
    }

    /**
     * Returns as soon as a response starts with 0x00. Otherwise it tries up to 10 times and
     * returns the last response, which may be null or an error response.
     */
    private static byte[] transceive (NfcV tag, byte[] cmd)
    {
        byte[] response = null;
        boolean valid = true;

        for(int i = 0; i < 10; i++)
        {
            if(!valid)
            {
                sleep();
            }

            // Each attempt connects afresh, because finally closes the connection after every
            // attempt, including the successful return.
            connect(tag);

            if(!tag.isConnected())
            {
                // A failed connection leaves valid unchanged, so whether the next attempt pauses
                // depends on the outcome before it.
                continue;
            }

            try
            {
                response = tag.transceive(cmd);

                valid = response != null && response.length > 0 && response[0] == 0x00;

                if(valid)
                {
                    return response;
                }

                // For an error response, the second byte is logged as its code.
                if(response != null && response.length > 1)
                {
                    Log.d(TAG, String.format("Responded with error code %s", ByteConverter.toHexString(response[1])));
                }
            }
            catch (IOException e)
            {
                // Any IOException leads to another attempt after a pause; a lost tag is only
                // logged differently.
                valid = false;

                if (e instanceof TagLostException)
                {
                    Log.w(TAG, "Transmitting failed as tag was lost");

                    continue;
                }

                Log.e(TAG, String.format("Transmitting failed due to error: %s", Log.getStackTraceString(e)));
            }
            finally
            {
                close(tag);
            }
        }

        return response;
    }

    private static void sleep()
    {
        try
        {
            Thread.sleep(250);
        }
        catch (InterruptedException e)
        {
            // Do nothing
        }
    }

    /**
     * Failures are only logged; transceive checks isConnected after calling this.
     */
    private static void connect(NfcV tag)
    {
        if(tag.isConnected())
        {
            return;
        }

        try
        {
            tag.connect();

            if(!tag.isConnected())
            {
                Log.w(TAG, "Connecting failed.");
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, String.format("Connecting failed due to error: %s", Log.getStackTraceString(e)));
        }
    }

    private static void close(NfcV tag)
    {
        if(!tag.isConnected())
        {
            return;
        }

        try
        {
            tag.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, String.format("Disconnecting failed due to error: %s", Log.getStackTraceString(e)));
        }
    }
}
