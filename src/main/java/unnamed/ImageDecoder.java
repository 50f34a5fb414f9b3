/*
 * Decodes a base64 string into a MIDP Image. Characters outside the alphabet are skipped, decoding
 * stops at the first '=', and each group of four characters yields three bytes. Any failure,
 * including bytes that Image.createImage rejects, gives null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageDecoder {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private String data;

    public ImageDecoder(String data) {
        this.data = data;
    }

    public Image decode() {
        try {
            // Room for every three-byte group plus up to two tail bytes; 8 characters give 6 + 3 =
            // 9.
            byte[] bytes = new byte[data.length() * 3 / 4 + 3];
            int len = 0, bits = 0, count = 0;
            for (int i = 0; i < data.length(); i++) {
                char c = data.charAt(i);
                if (c == '=') {
                    break;
                }
                int v = ALPHABET.indexOf(c);
                if (v == -1) {
                    continue; // whitespace and line breaks
                }
                bits = (bits << 6) | v;
                if (++count % 4 == 0) {
                    bytes[len++] = (byte) (bits >> 16);
                    bytes[len++] = (byte) (bits >> 8);
                    bytes[len++] = (byte) bits;
                    bits = 0;
                }
            }
            // A tail of three characters holds 18 bits, so shifts of 10 and 2 take two bytes; a
            // tail of two characters holds 12 bits, which gives one byte.
            if (count % 4 == 3) {
                bytes[len++] = (byte) (bits >> 10);
                bytes[len++] = (byte) (bits >> 2);
            } else if (count % 4 == 2) {
                bytes[len++] = (byte) (bits >> 4);
            }
            return Image.createImage(bytes, 0, len);
        } catch (Exception e) {
            return null;
        }
    }
}
