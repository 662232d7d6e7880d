/*
 * Converts between byte arrays and hexadecimal text. Bytes2Hex looks up two uppercase digits per
 * byte in the HEX table. Hex2Bytes reads the text two characters at a time and signals unusable
 * input by returning null rather than throwing.
 */
package com.pelrevex.plugin.bluetooth;

/**
 * 字节与16进制字符串互转
 */
public class ByteTool {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转16进制字符串，例如 {0x01, (byte) 0xAB} 转为 "01AB"
     */
    public static String Bytes2Hex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble is masked after the shift because a negative byte sign-extends:
            // (byte) 0xAB is -85, -85 >> 4 is -6, and -6 & 0x0F is 10, which gives 'A'; -85 & 0x0F
            // is 11, which gives 'B'.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * 16进制字符串转字节数组，不区分大小写；字符串为空、长度为奇数或含非16进制字符时返回 null
     */
    public static byte[] Hex2Bytes(String hex) {
        if (hex == null || hex.isEmpty() || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit accepts either case and returns -1 for any character that is not a
            // hex digit, so "ZZ" fails here.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            // Example: "a1" gives high 10 and low 1, and (10 << 4) | 1 = 161 is stored as the byte
            // -95.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
