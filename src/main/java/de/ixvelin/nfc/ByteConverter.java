/*
 * Static helpers that turn bytes into an uppercase hex string with an "h" suffix, and convert
 * between an int and a two-byte little-endian short.
 */
package de.ixvelin.nfc;

import java.nio.ByteBuffer;
import java.util.Formatter;
import java.util.Locale;

public class ByteConverter {


    public static String toHexString(byte input) {
        return toHexString(new byte[]{input});
    }

    /**
     * Each byte becomes two hex digits, with negative bytes shown unsigned, so {0x0A, (byte)0xFF}
     * gives "0AFFh" and an empty array gives "h".
     */
    public static String toHexString(byte []inputArray) {
        StringBuilder stringBuilder = new StringBuilder(inputArray.length * 2);
        Formatter formatter = new Formatter(stringBuilder);
        for (byte element : inputArray)
        {
            formatter.format("%02x", element);
        }
        formatter.close();
        return String.format("%sh", stringBuilder.toString().toUpperCase(Locale.ENGLISH));
    }

    /**
     * Reads the first two bytes as a little-endian signed short: {0x34, 0x12} gives 4660 and
     * {0xFF, 0xFF} gives -1. Any later bytes are ignored.
     */
    public static int toInt(byte[] inputArray) {

        byte[] byteArray = new byte[2];
        byteArray[0] = inputArray[1];
        byteArray[1] = inputArray[0];

        return ByteBuffer.wrap(byteArray).getShort();
    }

    /**
     * Reverses toInt for the low 16 bits: 4660 gives {0x34, 0x12}.
     */
    public static byte[] fromInt(int input) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.putShort((short)input);
        byte[] byteArray = byteBuffer.array();

        byte[] finalByteArray = new byte[2];
        finalByteArray[0] = byteArray[1];
        finalByteArray[1] = byteArray[0];

        return finalByteArray;
    }
}
