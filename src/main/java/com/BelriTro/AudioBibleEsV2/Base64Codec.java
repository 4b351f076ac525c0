package com.BelriTro.AudioBibleEsV2;

/**
 * Base64 decoding.
 * <p/>
 */
public class Base64Codec {
    /**
     * CRLF line separator.
     */
    final static byte[] CRLF = "\r\n".getBytes();
    /**
     * Both tables are filled once, when the class loads.
     */
    private static byte[] ENCODE_TABLE = new byte[64];
    private static byte[] DECODE_TABLE = new byte[255];

    static {
        // -1 marks bytes outside the Base64 alphabet.
        for (int i = 0; i < 255; i++) {
            DECODE_TABLE[i] = -1;
        }
        // Maps A-Z to 0-25, a-z to 26-51, 0-9 to 52-61, '+' to 62 and '/' to 63. For example, 'a'
        // (97) maps to 26.
        for (int i = 90; i >= 65; i--) {
            DECODE_TABLE[i] = (byte) (i - 65);
        }
        for (int i = 122; i >= 97; i--) {
            DECODE_TABLE[i] = (byte) (i - 97 + 26);
        }
        for (int i = 57; i >= 48; i--) {
            DECODE_TABLE[i] = (byte) (i - 48 + 52);
        }
        DECODE_TABLE[43] = 62;
        DECODE_TABLE[47] = 63;

        /*
         * Encode table A-Z, a-z, 0-9, +, /
         */
        for (int i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (byte) (65 + i);
        }
        int j = 0;
        for (int i = 26; i <= 51; i++, j++) {
            ENCODE_TABLE[i] = (byte) (97 + j);
        }

        j = 0;
        for (int i = 52; i <= 61; i++, j++) {
            ENCODE_TABLE[i] = (byte) (48 + j);
        }
        ENCODE_TABLE[62] = 43;
        ENCODE_TABLE[63] = 47;
    }

    /**
     * Tests whether a byte is a Base64 character or the padding character.
     *
     * @param c the character to test
     * @return true if the character is a Base64 character or '=', false otherwise.
     */
    private static boolean isBase64Char(byte c) {
        // '=' decodes to -1 but is kept here, so padding survives stripping.
        return (c == '=') || (DECODE_TABLE[c] != -1);
    }

    public static byte[] decode(byte[] data) {
        byte[] base64Data = stripInvalid(data);
        if (base64Data.length == 0)
            return new byte[0];

        // Only whole groups of four are decoded; leftover characters are ignored.
        int numberQuadruple = base64Data.length / 4;
        int end = base64Data.length;
        // Trailing '=' are not counted. Input made only of padding decodes to an empty array.
        while (base64Data[end - 1] == '=') {
            if (--end == 0)
                return new byte[0];
        }
        // Each group yields 3 bytes minus one per padding character. "TWFu" gives 4 - 1 = 3 bytes,
        // "TWE=" gives 3 - 1 = 2, and "TQ==" gives 2 - 1 = 1.
        byte[] decodedData = new byte[end - numberQuadruple];


        for (int i = 0, index = 0; i < numberQuadruple; i++) {
            byte D3, D2, D1;
            int d, dataIndex = i * 4;

            byte marker0 = base64Data[dataIndex + 2];
            byte marker1 = base64Data[dataIndex + 3];

            // Packs each 6-bit value into d, with the first character in the highest bits.
            d = DECODE_TABLE[base64Data[dataIndex]];
            d <<= 6;

            d |= DECODE_TABLE[base64Data[++dataIndex]];
            d <<= 6;

            // '=' in the third place leaves one output byte; '=' only in the fourth leaves two.
            if (marker0 != '=') {
                d |= DECODE_TABLE[base64Data[++dataIndex]];
                d <<= 6;
                if (marker1 != '=') {
                    d |= DECODE_TABLE[base64Data[++dataIndex]];
                    D3 = (byte) (d & 0xFF);

                    d >>= 8;
                    D2 = (byte) (d & 0xFF);

                    d >>= 8;
                    D1 = (byte) (d & 0xFF);

                    decodedData[index + 2] = D3;
                    decodedData[index + 1] = D2;
                    decodedData[index] = D1;


                } else {
                    // d holds three 6-bit values shifted up by 6, so bits 16-23 and 8-15 are the
                    // two output bytes.
                    d >>= 8;
                    D2 = (byte) (d & 0xFF);

                    d >>= 8;
                    D1 = (byte) (d & 0xFF);

                    decodedData[index + 1] = D2;
                    decodedData[index] = D1;

                }
            } else {
                // d holds two 6-bit values shifted up by 6, so bits 10-17 are the one output byte.
                d >>= 10;
                D1 = (byte) (d & 0xFF);

                decodedData[index] = D1;
            }
            // Output advances 3 per group. Only the last, padded group writes fewer bytes, which
            // matches the size computed above.
            index += 3;
        }
        return decodedData;
    }

    /**
     * Remove characters from base64 encoded byte array that are not valid characters
     * (i.e. not one of "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="), e.g.
     * spaces, line breaks, tabs and so on.
     *
     * @param data a base64 encoded byte array with possible invalid chars in it
     * @return a base64 encoded byte array without invalid chars
     */
    static byte[] stripInvalid(byte[] data) {
        // Sized for the case where every byte is valid, then trimmed to the count kept.
        byte[] buffer = new byte[data.length];
        int bufferIndex = 0;
        for (int i = 0; i < data.length; i++) {
            if (isBase64Char(data[i])) {
                buffer[bufferIndex++] = data[i];
            }
        }

        byte[] validData = new byte[bufferIndex];
        System.arraycopy(buffer, 0, validData, 0, bufferIndex);

        return validData;
    }

}
