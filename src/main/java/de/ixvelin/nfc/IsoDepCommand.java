/*
 * Talks to an ISO-DEP NFC tag with raw APDUs to find, read and rewrite an NDEF message held in a
 * file whose first two bytes give the message length. getNdefMessageLength walks the discovery
 * sequence: select the NDEF application, select and read the capability container, check the file
 * limits and read access, then select the NDEF file and read its length. readNdefMessage and
 * writeNdefMessage then move the body in chunks of at most 246 bytes, starting at offset 2. Each
 * command goes through transceive, which connects when needed, retries failed transmissions and
 * closes the connection after each exchange; caught errors are logged and reported as 0, null or
 * false.
 */
package de.ixvelin.nfc;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Class for custom ISO DEP commands.
 */
public class IsoDepCommand {
    private static final String TAG = "IsoDepCommand";

    /**
     * 0xf6 is 246 bytes per read or write chunk, and the count is sent as a single byte of the
     * command.
     */
    private static final int MAX_NUMBER_OF_BYTES_TO_READ = 0xf6;
    private static final int MAX_NUMBER_OF_BYTES_TO_WRITE = 0xf6;

    /**
     * Returns the length of the NDEF message.
     *
     * @param isoDep IsoDep technology object used to transmit the data
     * @return int NDEF length
     */
    public static int getNdefMessageLength(IsoDep isoDep) {

        // Stays 0 on every failure path, so 0 means no readable NDEF message; IsoDepRead treats
        // anything below 1 as nothing to read.
        int ndefMessageLength = 0;

        if (isoDep == null) {
            Log.w(TAG, "No valid IsoDep tag discovered.");
            return ndefMessageLength;
        }

        // Connecting here is only a first attempt; each command's transceive connects again if
        // needed and closes afterwards.
        connect(isoDep);

        try {

            byte[] response = selectNdefTagApplication(isoDep);
            if (!responseIsValid(response)) {
                Log.w(TAG, String.format("Invalid response when selecting NDEF tag application: %s", Arrays.toString(response)));
                return ndefMessageLength;
            }

            response = selectCapabilityContainer(isoDep);
            if (!responseIsValid(response)) {
                Log.w(TAG, String.format("Invalid response when selecting capability container: %s", Arrays.toString(response)));
                return ndefMessageLength;
            }

            // Reads 15 bytes of the capability container. The response also ends with the two
            // status bytes, so a full answer is 17 bytes, and the fields below are taken from it
            // by position.
            response = readCapabilityContainer(isoDep);
            if (!responseIsValid(response)) {
                Log.w(TAG, String.format("Invalid response when reading capability container: %s", Arrays.toString(response)));
                return ndefMessageLength;
            }

            // Bytes 9 and 10 hold the NDEF file identifier and bytes 11 and 12 its maximum size;
            // extractBinary returns null if the response is too short for the field.
            byte[] ndefFileIdentifier = extractNdefFileIdentifier(response);
            if (ndefFileIdentifier == null) {
                Log.w(TAG, String.format("Unable to extract NDEF file identifier from capability container: %s", Arrays.toString(response)));
                return ndefMessageLength;
            }

            byte[] maxNdefFileLength = extractMaxNdefFileLength(response);
            if (maxNdefFileLength == null) {
                Log.w(TAG, String.format("Unable to extract maxmimum NDEF file length from capability container: %s", Arrays.toString(response)));
                return ndefMessageLength;
            }

            // Byte 13 is the read access condition, and only 0 (read without security) lets
            // discovery continue.
            if (!ndefFileAllowsReadAccess(response)) {
                Log.w(TAG, String.format("Unable to extract NDEF file read access security from capability container or unable to access NDEF file without security: %s", Arrays.toString(response)));
                return ndefMessageLength;
            }

            response = selectFile(isoDep, ndefFileIdentifier);
            if (!responseIsValid(response)) {
                Log.w(TAG, String.format("Invalid response when selecting NDEF file: %s", Arrays.toString(response)));
                return ndefMessageLength;
            }

            // The first two bytes of the NDEF file are the current message length, high byte
            // first.
            response = readBinary(isoDep, new byte[]{0x00, 0x00}, (byte) 2);
            if (!responseIsValid(response)) {
                Log.w(TAG, String.format("Invalid response when reading NDEF file length: %s", Arrays.toString(response)));
                return ndefMessageLength;
            }

            byte[] ndefFileLength = extractNdefFileLength(response);
            if (ndefFileLength == null) {
                Log.w(TAG, String.format("Unable to extract NDEF file length from NDEF file: %s", Arrays.toString(response)));
                return ndefMessageLength;
            }

            if (!ndefFileLengthIsValid(ndefFileLength, maxNdefFileLength)) {
                Log.w(TAG, String.format("Invalid NDEF file length: %s", Arrays.toString(ndefFileLength)));
                return ndefMessageLength;
            }

            // The length bytes are read as a signed big-endian number, so {0x01, 0x2C} gives 300.
            ndefMessageLength = new BigInteger(ndefFileLength).intValue();

        } catch (Exception exception) {
            Log.e(TAG, String.format("Failed to detect NDEF message: %s", Log.getStackTraceString(exception)));
        } finally {
            // The finally also runs after the early returns inside the try, so every path past the
            // null check ends with a close.
            close(isoDep);
        }

        return ndefMessageLength;
    }

    /**
     * Reads the NDEF message from the passed IsoDep object.
     *
     * @param isoDep          IsoDep technology object used to transmit the data
     * @param ndefMessageSize number of bytes to read
     * @return byte array containing the NDEF message
     */
    public static byte[] readNdefMessage(IsoDep isoDep, int ndefMessageSize) {

        // A size of 0 returns an empty array once the file select succeeds; otherwise a non-null
        // result always has ndefMessageSize bytes.
        byte[] ndefMessage = null;

        if (isoDep == null) {
            Log.w(TAG, "No valid IsoDep tag discovered.");
            return ndefMessage;
        }

        // Set back to null when a select or chunk fails, so no partly read message is returned.
        ndefMessage = new byte[ndefMessageSize];

        connect(isoDep);

        try {

            // Selects the file with identifier 00 01; the identifier found during
            // getNdefMessageLength is not passed in here.
            byte[] response = selectFile(isoDep, new byte[]{0x00, 0x01});
            if (!responseIsValid(response)) {
                Log.w(TAG, String.format("Invalid response when selecting NDEF file: %s", Arrays.toString(response)));
                ndefMessage = null;
            } else {
                int bytesLeftToRead = ndefMessageSize;
                // Offset 2 skips the length prefix, and the offset minus 2 is the position in the
                // result array.
                int ndefMessageOffset = 2;
                // For a 300-byte message the loop reads 246 bytes at offset 2 into positions 0 to
                // 245, then 54 bytes at offset 248 into positions 246 to 299.
                while (bytesLeftToRead != 0) {

                    int numberOfBytesToRead = Math.min(bytesLeftToRead, MAX_NUMBER_OF_BYTES_TO_READ);
                    // BigInteger gives the shortest signed encoding: one byte for offsets up to
                    // 127 and two up to 32767. A single byte is padded to the command's two offset
                    // bytes, so 2 becomes {0x00, 0x02}, while 248 is already {0x00, (byte)0xF8}.
                    byte[] offsetToRead = BigInteger.valueOf(ndefMessageOffset).toByteArray();
                    if (offsetToRead.length == 1) {
                        offsetToRead = new byte[]{0x00, offsetToRead[0]};
                    }
                    response = readBinary(isoDep, offsetToRead, (byte) numberOfBytesToRead);
                    if (!responseIsValid(response)) {
                        Log.w(TAG, String.format("Invalid response when reading data from NDEF file: %s", Arrays.toString(response)));
                        ndefMessage = null;
                        break;
                    } else {
                        // The last two response bytes are the status word, so only the data before
                        // it is copied.
                        System.arraycopy(response, 0, ndefMessage, ndefMessageOffset - 2, response.length - 2);
                    }
                    bytesLeftToRead -= numberOfBytesToRead;
                    ndefMessageOffset += numberOfBytesToRead;
                }
            }
        } catch (Exception exception) {
            Log.e(TAG, String.format("Failed to read NDEF file: %s", Log.getStackTraceString(exception)));
            ndefMessage = null;
        }

        close(isoDep);

        return ndefMessage;
    }

    /**
     * Writes the NDEF message to the the passed IsoDep object.
     *
     * @param isoDep            IsoDep technology object used to transmit the data
     * @param ndefMessageToSend byte array containing the NDEF message
     * @return boolean indicating if the tag was successfully written, true if the writing was
     * successful, otherwise false
     */
    public static boolean writeNdefMessage(IsoDep isoDep, byte[] ndefMessageToSend) {

        boolean ndefMessageSuccessfullyWritten = false;

        if (isoDep == null) {
            Log.w(TAG, "No valid IsoDep tag discovered.");
            return ndefMessageSuccessfullyWritten;
        }

        connect(isoDep);
        try {
            // Like readNdefMessage, this writes to the file with identifier 00 01.
            byte[] response = selectFile(isoDep, new byte[]{0x00, 0x01});
            if (!responseIsValid(response)) {
                Log.w(TAG, String.format("Invalid response when selecting NDEF file: %s", Arrays.toString(response)));
            } else {

                // Sets the stored length to zero before any data is written, so until the final
                // length update the file announces an empty message rather than a length over
                // half-written data.
                response = writeBinary(isoDep, new byte[]{0x00, 0x00}, new byte[]{0x00, 0x00});
                if (!responseIsValid(response)) {
                    Log.w(TAG, String.format("Invalid response when setting NDEF message length: %s", Arrays.toString(response)));
                } else {

                    int bytesLeftToWrite = ndefMessageToSend.length;
                    int ndefMessageOffset = 2;
                    // For a 300-byte message this writes 246 bytes at offset 2 and 54 bytes at
                    // offset 248; a rejected chunk leaves bytesLeftToWrite above 0.
                    while (bytesLeftToWrite != 0) {

                        int numberOfBytesToWrite = Math.min(bytesLeftToWrite, MAX_NUMBER_OF_BYTES_TO_WRITE);
                        byte[] dataToWrite = new byte[numberOfBytesToWrite];
                        System.arraycopy(ndefMessageToSend, ndefMessageOffset - 2, dataToWrite, 0, dataToWrite.length);
                        byte[] offsetToWrite = BigInteger.valueOf(ndefMessageOffset).toByteArray();
                        if (offsetToWrite.length == 1) {
                            offsetToWrite = new byte[]{0x00, offsetToWrite[0]};
                        }
                        response = writeBinary(isoDep, offsetToWrite, dataToWrite);
                        if (!responseIsValid(response)) {
                            Log.w(TAG, String.format("Invalid response when writing data to NDEF file: %s", Arrays.toString(response)));
                            break;
                        }
                        bytesLeftToWrite -= numberOfBytesToWrite;
                        ndefMessageOffset += numberOfBytesToWrite;
                    }
                    // True only when all chunks were accepted; a failed length update afterwards
                    // sets it back to false.
                    ndefMessageSuccessfullyWritten = bytesLeftToWrite == 0;

                    if (ndefMessageSuccessfullyWritten) {
                        // The real length is written last: 300 becomes {0x01, 0x2C}, while 100
                        // encodes as {0x64} and is padded to {0x00, 0x64}.
                        byte[] lengthToWrite = BigInteger.valueOf(ndefMessageToSend.length).toByteArray();
                        if (lengthToWrite.length == 1) {
                            lengthToWrite = new byte[]{0x00, lengthToWrite[0]};
                        }
                        response = writeBinary(isoDep, new byte[]{0x00, 0x00}, lengthToWrite);
                        if (!responseIsValid(response)) {
                            Log.w(TAG, String.format("Invalid response when setting NDEF message length: %s", Arrays.toString(response)));
                            ndefMessageSuccessfullyWritten = false;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            Log.e(TAG, String.format("Failed to read NDEF file: %s", Log.getStackTraceString(exception)));
        } finally {
            close(isoDep);
        }

        return ndefMessageSuccessfullyWritten;
    }

    /**
     * Sends SELECT by name (P1 04) with the seven-byte application identifier; the caller checks
     * the status word.
     */
    private static byte[] selectNdefTagApplication(IsoDep isoDep)
            throws IOException {

        byte selectCommand[] = {
                0x00, (byte) 0xA4, 0x04, 0x00, 0x07, // Select application
                (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01, 0x00   // Application identifier
        };

        return transceive(isoDep, selectCommand);
    }

    /**
     * Sends SELECT by file identifier (P1 00, P2 0C, two data bytes); fileIdentifier must hold at
     * least two bytes, and only the first two are sent.
     */
    private static byte[] selectFile(IsoDep isoDep, byte[] fileIdentifier) {
        byte selectCommand[] = {
                0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, // Select file
                fileIdentifier[0], fileIdentifier[1]        // File identifier
        };

        return transceive(isoDep, selectCommand);
    }

    private static byte[] selectCapabilityContainer(IsoDep isoDep)
            throws IOException {

        // E1 03 is the file identifier of the capability container.
        return selectFile(isoDep, new byte[]{(byte) 0xE1, 0x03});
    }

    /**
     * READ BINARY with a two-byte offset, high byte first, and a one-byte length; the tag answers
     * with the data followed by the two status bytes.
     */
    private static byte[] readBinary(IsoDep isoDep, byte offset[], byte numberOfBytes)
            throws IOException {

        byte readBinaryCommand[] = {
                0x00, (byte) 0xB0,    // Read binary
                offset[0], offset[1], // Offset
                numberOfBytes         // Number of bytes to read
        };

        return transceive(isoDep, readBinaryCommand);
    }

    private static byte[] readCapabilityContainer(IsoDep isoDep)
            throws IOException {

        return readBinary(isoDep, new byte[]{0x00, 0x00}, (byte) 0x0F);
    }

    /**
     * Builds UPDATE BINARY from a five-byte header, with the data length cast to one byte,
     * followed by the data; writing {0x00, 0x00} at offset 0 sends 00 D6 00 00 02 00 00.
     */
    private static byte[] writeBinary(IsoDep isoDep, byte offset[], byte data[]) {

        byte writeBinaryCommand[] = {0x00, (byte) 0xD6, offset[0], offset[1], (byte) data.length};
        byte executeCommand[] = new byte[writeBinaryCommand.length + data.length];
        System.arraycopy(writeBinaryCommand, 0, executeCommand, 0, writeBinaryCommand.length);
        System.arraycopy(data, 0, executeCommand, writeBinaryCommand.length, data.length);

        return transceive(isoDep, executeCommand);
    }

    /**
     * Accepts a response only when it ends with status word 90 00, the ISO 7816 success code;
     * null, one-byte or other status answers fail.
     */
    private static boolean responseIsValid(byte result[]) {
        return result != null && result.length >= 2 && result[result.length - 2] == (byte) 0x90 && result[result.length - 1] == 0x00;
    }

    /**
     * Copies numberOfBytes bytes from bytePosition, or returns null when the response is too
     * short; the trailing status bytes count toward the length.
     */
    private static byte[] extractBinary(byte[] result, int bytePosition, int numberOfBytes) {

        byte[] field = null;
        if (result.length >= bytePosition + numberOfBytes) {
            field = new byte[numberOfBytes];
            System.arraycopy(result, bytePosition, field, 0, numberOfBytes);
        }
        return field;
    }

    private static byte[] extractNdefFileIdentifier(byte result[]) {

        return extractBinary(result, 9, 2);
    }

    private static byte[] extractMaxNdefFileLength(byte result[]) {

        return extractBinary(result, 11, 2);
    }

    private static byte[] extractNdefFileLength(byte result[]) {

        return extractBinary(result, 0, 2);
    }

    private static boolean ndefFileLengthIsValid(byte[] ndefFileLength, byte[] maxNdefFileLength) {
        // The two bytes form a signed big-endian value, so {0x80, 0x00} reads as -32768.
        int length = new BigInteger(ndefFileLength).intValue();
        // The maximum includes the two-byte length prefix: with a maximum of 1024 the length must
        // be 1 to 1022. Zero and negative lengths are rejected.
        return length > 0 && length <= new BigInteger(maxNdefFileLength).intValue() - 2;
    }

    /**
     * A response shorter than 14 bytes counts as no read access.
     */
    private static boolean ndefFileAllowsReadAccess(byte[] capabilityContainer) {
        return capabilityContainer.length >= 14 && capabilityContainer[13] == 0;
    }

    private static byte[] transceive(IsoDep isoDep, byte[] data) {
        return transceive(isoDep, data, false);
    }

    /**
     * Makes up to 10 attempts. An attempt fails only when the tag can't be connected or transceive
     * throws, and the next attempt starts after a 250 ms pause. Any answer, even an empty one,
     * ends the loop, and after 10 failed attempts the result is null.
     */
    private static byte[] transceive(IsoDep isoDep, byte[] data, boolean reuseConnection) {

        byte[] response = null;

        boolean valid = true;
        for (int i = 0; i < 10; i++) {

            if (!valid) {
                sleep();
            }

            connect(isoDep);
            if (!isoDep.isConnected()) {
                valid = false;

            } else {

                try {
                    // The 500 ms timeout covers this exchange only; it is lowered to 20 ms once an
                    // answer arrives.
                    isoDep.setTimeout(500);
                    response = isoDep.transceive(data);
                    isoDep.setTimeout(20);
                    if (response == null || response.length <= 0) {
                        valid = false;
                    } else {
                        valid = true;
                    }

                    if (!valid) {
                        Log.d(TAG, "No valid response");
                        // With reuseConnection false, the mode every shown caller uses, the
                        // connection is closed after each exchange.
                        if (!reuseConnection) {
                            close(isoDep);
                        }
                        break;

                    } else {

                        if (reuseConnection) {
                            break;
                        } else {
                            close(isoDep);
                            break;
                        }
                    }

                } catch (IOException e) {

                    valid = false;
                    if (e instanceof TagLostException) {
                        Log.w(TAG, "Transmitting failed as tag was lost");

                    } else {
                        Log.e(TAG, String.format("Transmitting failed due to error: %s", Log.getStackTraceString(e)));
                    }

                    if (!reuseConnection) {
                        close(isoDep);
                    }
                } finally {

                    if (!reuseConnection) {
                        close(isoDep);
                    }
                }
            }
        }

        return response;
    }

    /**
     * Pauses between transceive attempts; an interrupt cuts the pause short.
     */
    private static void sleep() {

        try {
            Thread.sleep(250);
        } catch (InterruptedException exception) {
        }
    }

    /**
     * Connects only when not already connected. Failures are logged rather than thrown, so callers
     * must check isConnected, as transceive does.
     */
    private static void connect(IsoDep isoDep) {
        if (!isoDep.isConnected()) {
            try {
                isoDep.connect();
                if (!isoDep.isConnected()) {
                    Log.w(TAG, "Connecting failed.");
                }
            } catch (IOException exception) {
                Log.e(TAG, String.format("Connecting failed due to error: %s", Log.getStackTraceString(exception)));
            }
        }
    }

    /**
     * Closes only an open connection and logs any error.
     */
    private static void close(IsoDep isoDep) {
        if (isoDep.isConnected()) {
            try {
                isoDep.close();
            } catch (IOException exception) {
                Log.e(TAG, String.format("Disconnecting failed due to error: %s", Log.getStackTraceString(exception)));
            }
        }
    }
}
