/*
 * Holds a fixed table of 50 JSON property names and writes one of them, chosen by index, as the
 * next name on a Gson JsonWriter. The table is built once, when the class initializes. The static
 * block fills a local array through four fill methods, each decoding its entries from stringBytes
 * with decodeString, and only then publishes the array as strings. Java runs static initializers
 * in textual order, so stringBytes and key are already set when decoding starts. After that
 * nothing writes to the table, and writeField only reads it.
 */
package app.scan;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class StringTable implements IndexedWriter {
    /**
     * Source bytes for every name. decodeString starts reading at 321 minus its offset argument
     * and reads one byte for each char after the first, so each offset used must keep that run
     * inside this array.
     */
    private static final byte[] stringBytes = {33, 18, 7, -15, 25, 33, 19, 20, 38, 4, 26, 39, 17, 34, 35, 24, 27, 32, 6, 23, 13, 28, 16, 18, 37, 21, 28, 20, 35, 9, 23, 37, 11, 35, 37, 19, 13, 18, 40, 28, 18, 29, 5, 36, 21, 22, 35, 24, 27, 32, 0, 46, 17, 21, 27, 25, 32, 15, 25, 5, 43, 9, 9, 26, 32, 14, 30, 22, 9, 41, 7, 36, 30, 26, 17, 14, 21, 48, 21, 18, 26, 33, 29, 10, 6, 43, 25, 21, 10, 21, 48, 43, 16, 17, 33, 11, 38, 7, 37, 17, 22, 38, 16, 37, 13, 22, 23, 10, 35, 35, 33, 8, 38, 33, 24, 29, 9, 37, 10, 37, 28, 11, 18, 26, 8, 53, 18, 29, 34, -41, 13, 35, 16, 17, 42, 21, 12, 23, 42, 36, 23, 30, 9, 33, 30, 33, 11, 25, 34, 17, 23, 41, 21, 7, 43, 13, 30, 23, 35, 24, 27, 32, 6, 23, 19, 26, 39, 17, 34, 36, 22, 24, 26, 23, 17, 20, 41, 20, 9, 38, 26, 27, 11, 18, -20, 6, 23, 34, 15, 38, 9, 21, 48, 36, 15, 19, 21, 48, 17, 20, 41, 20, 9, 38, 26, 27, 11, 18, -19, 12, 39, 17, 20, 41, 20, 9, 38, 26, 27, 11, 18, -22, 26, 23, 14, 21, 48, 17, 20, 41, 20, 9, 38, 26, 27, 11, 18, -21, 21, 20, 27, 25, 37, 25, 12, 37, 21, 25, 9, 21, 48, 36, 23, 30, 22, 21, 21, 35, 24, 27, 32, 6, 23, -9, 54, 43, 9, 26, 32, 27, 15, 20, 38, 24, 16, 21, 18, 12, 25, 34, -55, 39, 12, 25, 34, -55, 38, 25, 8, 38, 9, 21, 48, 12, 25, 34, -55, 40, 12, 25, 34, -55, 37, 10, 37, 28, 11, 18, 26, 12, 25, 34, -55, 36, 17, 30, 13, 27, 13, 28, 16, 39, 24, 20, 21, 18, 22, 43, 13, 30, 23, 29};
    /**
     * Not final, and several fill calls combine key into their offset arguments, so a different
     * value at class load changes where those names are read from.
     */
    private static int key = 41;
    /**
     * Indexed by the int passed to writeField and assigned once, in the static block.
     */
    private static final String[] strings;

    static {
        // Exactly 50 slots. Across the four fill methods each index from 0 to 49 is assigned once,
        // so no slot stays null.
        String[] table = new String[50];
        fillLeadingStrings(table);
        fillMiddleStrings(table);
        fillTrailingStrings(table);
        fillFinalStrings(table);
        // Assigned only after all four fills finish, so the final field never holds a partly
        // filled array.
        strings = table;
    }

    /**
     * The parameter shadows the static field, so these writes land in the local array from the
     * static block. decodeString only reads, and each line targets a different slot, so the order
     * of these assignments does not change the result.
     */
    private static void fillLeadingStrings(String[] strings) {
        // The casts narrow each argument: charSeed and lengthKey keep only the low 8 bits of their
        // expressions, and offsets built from key or a table byte pass through a short first.
        strings[49] = decodeString((byte) stringBytes[6], (short) (key | 276), (byte) stringBytes[18]);
        strings[33] = decodeString((byte) stringBytes[45], 307, (byte) stringBytes[83]);
        strings[44] = decodeString((byte) (((char) stringBytes[9]) - 1), (short) (key | 260), (byte) stringBytes[42]);
        strings[30] = decodeString((byte) stringBytes[45], 290, (byte) stringBytes[111]);
        strings[24] = decodeString((byte) stringBytes[18], 282, (byte) stringBytes[136]);
        strings[6] = decodeString((byte) stringBytes[12], 278, (byte) stringBytes[20]);
        strings[10] = decodeString((byte) stringBytes[45], 275, (byte) stringBytes[9]);
        strings[45] = decodeString((byte) stringBytes[9], (short) (stringBytes[9] | 259), (byte) stringBytes[136]);
        strings[38] = decodeString((byte) stringBytes[2], 259, (byte) stringBytes[83]);
        strings[25] = decodeString((byte) stringBytes[2], (short) (key | 212), (byte) stringBytes[32]);
        strings[34] = decodeString((byte) stringBytes[9], 248, (byte) stringBytes[32]);
        strings[13] = decodeString((byte) stringBytes[32], 243, (byte) stringBytes[83]);
        strings[42] = decodeString((byte) stringBytes[9], (short) (stringBytes[9] | 233), (byte) stringBytes[29]);
        strings[12] = decodeString((byte) stringBytes[1], 230, (byte) stringBytes[83]);
        strings[26] = decodeString((byte) stringBytes[42], 224, (byte) stringBytes[32]);
    }

    /**
     * Same pattern as fillLeadingStrings for another set of slots. Some offsets OR a table byte
     * into a constant, so editing that byte also moves where those names start.
     */
    private static void fillMiddleStrings(String[] strings) {
        strings[0] = decodeString((byte) stringBytes[83], (short) (stringBytes[83] | 209), (byte) stringBytes[42]);
        strings[46] = decodeString((byte) stringBytes[12], 208, (byte) stringBytes[32]);
        strings[1] = decodeString((byte) stringBytes[9], 203, (byte) stringBytes[2]);
        strings[9] = decodeString((byte) stringBytes[6], 194, (byte) stringBytes[20]);
        strings[8] = decodeString((byte) (stringBytes[9] - 1), (short) (((byte) (stringBytes[9] - 1)) | 188), (byte) stringBytes[136]);
        strings[11] = decodeString((byte) stringBytes[7], (short) (key | 146), (byte) stringBytes[32]);
        strings[21] = decodeString((byte) stringBytes[7], (short) (stringBytes[7] | 162), (byte) stringBytes[83]);
        strings[20] = decodeString((byte) stringBytes[1], 176, (byte) stringBytes[83]);
        strings[15] = decodeString((byte) stringBytes[6], 170, (byte) stringBytes[29]);
        strings[4] = decodeString((byte) stringBytes[45], 163, (byte) stringBytes[42]);
        strings[7] = decodeString((byte) stringBytes[7], 152, (byte) stringBytes[32]);
        strings[32] = decodeString((byte) stringBytes[32], 147, (byte) stringBytes[42]);
        strings[16] = decodeString((byte) stringBytes[50], (short) (stringBytes[50] | 136), (byte) stringBytes[111]);
        strings[18] = decodeString((byte) stringBytes[12], 128, (byte) stringBytes[32]);
        strings[19] = decodeString((byte) stringBytes[32], (short) (stringBytes[32] | 112), (byte) stringBytes[42]);
        strings[43] = decodeString((byte) stringBytes[83], 112, (byte) stringBytes[65]);
        strings[35] = decodeString((byte) stringBytes[32], 110, (byte) stringBytes[42]);
        strings[36] = decodeString((byte) stringBytes[83], 99, (byte) stringBytes[32]);
    }

    /**
     * Several offsets here come straight from a single table byte cast to short, so changing those
     * bytes moves the start of other names as well.
     */
    private static void fillTrailingStrings(String[] strings) {
        strings[48] = decodeString((byte) stringBytes[32], 94, (byte) stringBytes[42]);
        strings[37] = decodeString((byte) stringBytes[57], 83, (byte) stringBytes[83]);
        strings[29] = decodeString((byte) (((char) stringBytes[9]) - 1), 77, (byte) stringBytes[29]);
        strings[14] = decodeString((byte) stringBytes[7], 70, (byte) stringBytes[83]);
        strings[28] = decodeString((byte) stringBytes[45], 64, (byte) stringBytes[50]);
        strings[2] = decodeString((byte) (((char) stringBytes[9]) - 1), (short) stringBytes[77], (byte) stringBytes[65]);
        strings[31] = decodeString((byte) 2, (short) stringBytes[51], (byte) stringBytes[65]);
        strings[22] = decodeString((byte) (((char) stringBytes[9]) - 1), (short) (key + 3), (byte) stringBytes[32]);
        strings[41] = decodeString((byte) (((char) stringBytes[9]) - 1), (short) stringBytes[11], (byte) stringBytes[32]);
        strings[5] = decodeString((byte) (((char) stringBytes[9]) - 1), (short) stringBytes[13], (byte) stringBytes[83]);
        strings[40] = decodeString((byte) (((char) stringBytes[9]) - 1), (short) stringBytes[21], (byte) stringBytes[32]);
        strings[17] = decodeString((byte) (((char) stringBytes[9]) - 1), (short) stringBytes[19], (byte) stringBytes[32]);
        strings[23] = decodeString((byte) stringBytes[9], (short) stringBytes[1], (byte) stringBytes[83]);
        strings[3] = decodeString((byte) (((char) stringBytes[9]) - 1), (short) stringBytes[136], (byte) stringBytes[32]);
    }

    /**
     * The last three slots; after this call all 50 indices hold a name.
     */
    private static void fillFinalStrings(String[] strings) {
        strings[47] = decodeString((byte) 2, (short) stringBytes[2], (byte) stringBytes[136]);
        strings[27] = decodeString((byte) (((char) stringBytes[9]) - 1), (short) (stringBytes[9] - 1), (byte) stringBytes[20]);
        strings[39] = decodeString((byte) stringBytes[45], (short) stringBytes[50], (byte) stringBytes[42]);
    }

    /**
     * Writes strings[index] as the next property name. index must be 0 to 49, or the array access
     * throws ArrayIndexOutOfBoundsException before anything is written. The writer must be at a
     * point that expects a name, inside an object and before its value.
     */
    @Override
    public final void writeField(JsonWriter writer, int index) throws IOException {
        writer.name(strings[index]);
    }

    // Rebuilds a string from the byte table; each byte becomes one char with a zero high byte
    private static String decodeString(byte charSeed, int offset, int lengthKey) {
        byte[] bytes = stringBytes;
        // The result has 17 - lengthKey chars, so lengthKey 14 gives 3. A lengthKey of 17 makes
        // the first store throw, and a larger one makes the allocation throw.
        int target = 17 - lengthKey;
        byte[] buffer = new byte[target];
        int index = 0;
        // Reading starts at index 321 - offset. For example, offset 300 starts at 21, and a 3-char
        // string then reads indices 21 and 22.
        int l = 321 - offset;
        // The first char is 119 - charSeed and uses no table byte.
        int c = 119 - charSeed;
        while (true) {
            // The (byte) cast keeps the low 8 bits, so running sums outside -128..127 wrap instead
            // of failing.
            buffer[index] = (byte) c;
            // The check comes before advancing, so a string of n chars reads n - 1 table bytes and
            // never reads one past its run.
            if (index == target - 1) {
                return new String(buffer, 0);
            }
            index++;
            // Each following char is the previous one plus the current table byte minus 24, so
            // editing one byte shifts every later char of that string.
            c = c + bytes[l] - 24;
            l++;
        }
    }
}
