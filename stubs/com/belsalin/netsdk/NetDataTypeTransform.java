// Stand-in: byte-order helpers of the device SDK, as the first commit's old netsdk classes call them
// (little-endian, like their ByteBuffer.order(null) packets).
package com.belsalin.netsdk;

import java.nio.charset.Charset;

public class NetDataTypeTransform {

    public static byte[] Int2ByteArray(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] short2ByteArray(short value) {
        return new byte[] {(byte) value, (byte) (value >> 8)};
    }

    public static int ByteArray2Int(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
                | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    public static int ByteArray2short(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8);
    }

    /** charsetName null: the platform's default charset. */
    public static byte[] String2ByteArray(String str, String charsetName) {
        return str.getBytes(charsetName == null ? Charset.defaultCharset() : Charset.forName(charsetName));
    }

    public static String ByteArray2String(byte[] data, int offset, int length, String charsetName) {
        return new String(data, offset, length, charsetName == null ? Charset.defaultCharset() : Charset.forName(charsetName));
    }
}
