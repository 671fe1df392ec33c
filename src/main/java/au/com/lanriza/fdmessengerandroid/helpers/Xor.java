/*
 * XORs each byte with every key entry in turn, which equals one XOR with all entries combined: key
 * {0x01, 0x03} turns 0x41 into 0x43, and applying it again restores 0x41.
 */
package au.com.lanriza.fdmessengerandroid.helpers;

public class Xor {

    public static byte[] encode(byte [] data, final int[] key) {
        byte [] result = new byte[data.length];
        int i = 0;
        for (byte b : data) {
            byte encoded = b;
            for(int keyvalue : key) {
                // The compound assignment narrows back to byte, so only the low eight bits of each
                // key entry count.
                encoded ^= keyvalue;
            }
            result[i++] = encoded;
        }
        return result;
    }

    private Xor() {
    }
}
