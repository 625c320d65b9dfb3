/*
 * Reads and writes NfcA tag memory in 4-byte pages spread over two sectors, 0 and 1, with page
 * addresses up to 255 in sector 0 and 223 in sector 1. The public readMultiplePages and
 * writeMultiplePages split a request into chunks that never cross a sector end. Each chunk goes
 * through transceive, which connects, switches sector through selectSector when needed and
 * retries. The static currentSector records the sector the tag was last switched to and is shared
 * by every call and every tag; connect and close reset it to 0. Chunk transfers keep the
 * connection open, and the public methods close it when their loop ends.
 */
package de.ixvelin.nfc;

import android.nfc.TagLostException;
import android.nfc.tech.NfcA;
import android.util.Log;

import java.io.IOException;

public class NfcACommand
{
    private static final String TAG = NfcACommand.class.getSimpleName();

    private static final int BYTES_PER_PAGE = 4;
    /**
     * Largest chunk sent in one read command; 62 pages are 248 bytes.
     */
    private static final int MAX_NUMBER_OF_PAGES_TO_READ = 62;
    /**
     * Writes go one page per command, so the write loop advances a single page each iteration.
     */
    private static final int MAX_NUMBER_OF_PAGES_TO_WRITE = 1;
    /**
     * Highest page address in each sector; reaching it moves the next chunk to address 0 of the
     * following sector.
     */
    private static final int MAX_ADDRESS_IN_FIRST_SECTOR = 255;
    private static final int MAX_ADDRESS_IN_SECOND_SECTOR = 223;

    /**
     * Sector the tag is taken to be switched to; only selectSector sets it to something other than
     * 0, and connect and close set it back to 0.
     */
    private static byte currentSector = 0;

    /**
     * Reads numberOfBytes rounded up to whole pages, starting at startAddress in sector, and
     * returns them in one array, or null when there is no tag.
     */
    public static byte[] readMultiplePages(NfcA tag, byte sector, byte startAddress, int numberOfBytes)
    {
        if(tag == null)
        {
            Log.w(TAG, "No valid NfcA tag discovered.");
            return null;
        }

        byte tmpSector = sector;
        int tmpStartAddress = startAddress;
        // Page count rounded up: 10 bytes give 2 pages plus 1, so 3 pages and a 12-byte result.
        int remainderToRead = (numberOfBytes % BYTES_PER_PAGE == 0) ? numberOfBytes / BYTES_PER_PAGE : numberOfBytes / BYTES_PER_PAGE + 1;

        byte[] fullResponse = new byte[remainderToRead * BYTES_PER_PAGE];
        int copyTo = 0;

        // Connecting once here lets every chunk reuse the same connection, because the chunk reads
        // run with keepAlive set.
        connect(tag);

        // The loop ends when all pages are read or the next chunk would fall in a sector other
        // than 0 or 1; any pages left unread stay zero in the result.
        while(remainderToRead != 0 && isSectorValid(tmpSector))
        {
            int maxAddressInSector = (tmpSector == 0) ? MAX_ADDRESS_IN_FIRST_SECTOR : MAX_ADDRESS_IN_SECOND_SECTOR;
            int pagesInChunk = remainderToRead > MAX_NUMBER_OF_PAGES_TO_READ ? MAX_NUMBER_OF_PAGES_TO_READ : remainderToRead;

            // Chunks are cut at the sector end: starting at 250 in sector 0 with 10 pages left,
            // the end 259 passes 255 by 4, so this chunk holds 6 pages (250 to 255) and the next
            // starts at 0 in sector 1.
            if((tmpStartAddress + pagesInChunk - 1) > maxAddressInSector)
            {
                pagesInChunk -= (tmpStartAddress + pagesInChunk - 1) - maxAddressInSector;
            }

            remainderToRead -= pagesInChunk;

            int tmpEndAddress = tmpStartAddress + pagesInChunk - 1;

            // Casting the end address to byte selects the private overload that takes an end
            // address, not this byte-count method.
            byte[] response = readMultiplePages(tag, tmpSector, (byte) tmpStartAddress, (byte) tmpEndAddress);

            // An empty or missing response stops the read; the pages received so far are still
            // returned.
            if(response == null || response.length == 0)
            {
                break;
            }

            // Copying is clamped to the space left in the result, so a response longer than the
            // requested chunk cannot overflow it.
            int bytesToCopy = Math.max(0, Math.min(response.length, fullResponse.length - copyTo));
            System.arraycopy(response, 0, fullResponse, Math.min(copyTo, fullResponse.length), bytesToCopy);
            copyTo += response.length;

            if(tmpEndAddress == maxAddressInSector)
            {
                tmpSector++;
                tmpStartAddress = 0;
            }
            else
            {
                tmpStartAddress = tmpEndAddress + 1;
            }
        }

        close(tag);

        return fullResponse;
    }

    /**
     * Writes data from startAddress in sector, one page per command, padding the last page with
     * zeros. Returns the response to the last write sent, or null when there was no tag, no data
     * or no write.
     */
    public static byte[] writeMultiplePages(NfcA tag, byte sector, byte startAddress, byte[] data)
    {
        if(tag == null)
        {
            Log.w(TAG, "No valid NfcA tag discovered.");
            return null;
        }

        if(data == null || data.length == 0)
        {
            Log.w(TAG, "No valid data to write.");
            return null;
        }

        byte tmpSector = sector;
        int tmpStartAddress = startAddress;
        int numberOfPages = (data.length % BYTES_PER_PAGE == 0) ? data.length / BYTES_PER_PAGE : data.length / BYTES_PER_PAGE + 1;
        int remainderToWrite = numberOfPages;
        // The new array is zero-filled, so 5 bytes of data become 2 pages with bytes 5 to 7 set to
        // 0.
        byte[] fullData = new byte[numberOfPages * BYTES_PER_PAGE];
        System.arraycopy(data, 0, fullData, 0, data.length);
        byte[] response = null;

        connect(tag);

        for(int i = 0; i < numberOfPages && remainderToWrite != 0 && isSectorValid(tmpSector); i++)
        {
            int maxAddressInSector = (tmpSector == 0) ? MAX_ADDRESS_IN_FIRST_SECTOR : MAX_ADDRESS_IN_SECOND_SECTOR;
            int pagesInChunk = remainderToWrite > MAX_NUMBER_OF_PAGES_TO_WRITE ? MAX_NUMBER_OF_PAGES_TO_WRITE : remainderToWrite;

            if((tmpStartAddress + pagesInChunk - 1) > maxAddressInSector)
            {
                pagesInChunk -= (tmpStartAddress + pagesInChunk - 1) - maxAddressInSector;
            }

            remainderToWrite -= pagesInChunk;

            // Slice i of fullData is page i of the data; this lines up with the addresses because
            // every chunk holds exactly one page.
            response = writeSinglePage(tag, tmpSector, (byte) tmpStartAddress, new byte[] {fullData[i*BYTES_PER_PAGE], fullData[i*BYTES_PER_PAGE+1], fullData[i*BYTES_PER_PAGE+2], fullData[i*BYTES_PER_PAGE+3]});

            // A failed write stops the loop, and that null or empty response is what the method
            // returns.
            if(response == null || response.length == 0)
            {
                break;
            }

            if(tmpStartAddress + pagesInChunk - 1 == maxAddressInSector)
            {
                tmpSector++;
                tmpStartAddress = 0;
            }
            else
            {
                tmpStartAddress += pagesInChunk;
            }
        }

        close(tag);

        return response;
    }

    /**
     * Switches the tag to sector when it differs from currentSector, using a two-command sequence.
     * An IOException from the first command goes to the caller; an error from the second command
     * is ignored, and currentSector is updated either way.
     */
    private static void selectSector(NfcA tag, byte sector) throws IOException
    {
        if(currentSector != sector)
        {
            // Short timeout for the select exchange; transceive raises it only for the actual
            // command.
            tag.setTimeout(20);
            tag.transceive(new byte[] { (byte) 0xC2, (byte) 0xFF });
            byte[] selectCommand = new byte[] { sector, 0, 0, 0 };

            try
            {
                tag.transceive(selectCommand);
            }
            catch (IOException e)
            {
                // Errors on the second select step are ignored
            }

            currentSector = sector;
        }
    }

    private static byte[] readMultiplePages (NfcA tag, byte sector, byte startAddress, byte endAddress)
    {
        // Command structure: 0x3A | start address | end address |
        byte[] cmd = createCommand((byte) 0x3A, startAddress, endAddress);

        // keepAlive leaves the connection open, so the caller's loop can send the next chunk
        // without reconnecting.
        return transceive(tag, sector, cmd, true);
    }

    public static byte[] writeSinglePage (NfcA tag, byte sector, byte address, byte[] data)
    {
        if(data == null || data.length != BYTES_PER_PAGE)
        {
            Log.w(TAG, "No valid data to write.");
            return null;
        }

        // Command structure: 0xA2 | address | data[0] | data[1] | data[2] | data[3] |
        byte[] cmd = createCommand((byte) 0xA2, address, data);

        return transceive(tag, sector, cmd, true);
    }

    /**
     * Only sectors 0 and 1 are accepted; any other value ends a read or write loop.
     */
    private static boolean isSectorValid(byte sector)
    {
        switch(sector)
        {
            case 0:
            case 1:
                return true;
            default:
                return false;
        }
    }

    private static byte[] createCommand (byte operation, byte startAddress)
    {
        return new byte[] {
                operation,
                startAddress };
    }

    private static byte[] createCommand (byte operation, byte startAddress, byte endAddress)
    {
        return new byte[] {
                operation,
                startAddress,
                endAddress };
    }

    /**
     * data must hold at least 4 bytes; only the first four are used.
     */
    private static byte[] createCommand (byte operation, byte startAddress, byte[] data)
    {
        return new byte[] {
                operation,
                startAddress,
                data[0],
                data[1],
                data[2],
                data[3] };
    }

    private static byte[] transceive (NfcA tag, byte[] cmd)
    {
        return transceive(tag, (byte) 0x00, cmd, false);
    }
    /**
     * Sends cmd in sector, making up to 10 attempts with a 250 ms pause before any attempt that
     * follows a failure. Returns the last response, which is null if nothing arrived.
     */
    private static byte[] transceive (NfcA tag, byte sector, byte[] cmd, boolean keepAlive)
    {
        byte[] response = null;
        boolean valid = true;

        for(int i = 0; i < 10; i++)
        {
            if(!valid)
            {
                sleep();
            }

            connect(tag);

            // connect only logs failures, so the connection is checked here and a missing one
            // counts as a failed attempt.
            if(!tag.isConnected())
            {
                valid = false;
            }
            else
            {
                try
                {
                    // Must run after connect: a fresh connection resets currentSector to 0, so the
                    // select is then resent for any sector other than 0.
                    selectSector(tag, sector);

                    // The command itself gets 500 ms; the timeout goes back to 20 ms afterwards.
                    tag.setTimeout(500);
                    response = tag.transceive(cmd);
                    tag.setTimeout(20);

                    valid = response != null && response.length > 0;

                    // An empty answer is not retried: the loop ends and that response is returned.
                    if(!valid)
                    {
                        Log.d(TAG, "No valid response");
                        break;
                    }

                    if(keepAlive)
                    {
                        // Returning here skips the close in finally, leaving the tag connected
                        // with its sector selected.
                        return response;
                    }

                    close(tag);

                    break;
                }
                catch (IOException e)
                {
                    // Any IOException counts as a failure and leads to another attempt; a lost tag
                    // differs only in how it is logged.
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
                    if(!keepAlive)
                    {
                        close(tag);
                    }
                }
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
     * Opens the connection if needed; failures are only logged, so callers check isConnected
     * themselves.
     */
    private static void connect(NfcA tag)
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
        finally
        {
            // Runs only when a connection attempt was made, since the early return comes before
            // the try block; a fresh connection is treated as sector 0.
            currentSector = 0;
        }
    }

    private static void close(NfcA tag)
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
        finally
        {
            // Resetting here means the next connection starts from sector 0 again.
            currentSector = 0;
        }
    }
}
