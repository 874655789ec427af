/*
 * Static conversions between byte arrays and hex strings in both directions, with no state.
 * Hex2Bytes returns null instead of throwing on bad input.
 */
package cn.torrelix.bluetooth;

/**
 * 字节与16进制字符串互转
 */
public class ByteTool {
    /**
     * Indexed by a nibble from 0 to 15 to give its upper-case digit.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex, two digits a byte, no separators.
     */
    public static String Bytes2Hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask undoes the sign extension of the shift: for -1 (0xFF), b >> 4 is -1, and &
            // 0x0F gives 15, so the pair is FF.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * White space is skipped; an odd number of digits or a non-hex character gives null.
     */
    public static byte[] Hex2Bytes(String hex) {
        String digits = hex.replaceAll("\\s", "");
        // Only the length after white space is removed counts, so "0a 0B" gives two bytes.
        if (digits.length() % 2 != 0) return null;
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit accepts either case and gives -1 for anything else, such as G.
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) return null;
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
