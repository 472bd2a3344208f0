/*
 * Maps a JSON property name read from a Gson JsonReader to an int code from 0 to 49, or to -1 when
 * the name is not in the map. The map is built once, at class initialization. putFirstCodes and
 * putRemainingCodes together decode 50 keys from lookupBytes with decode and give each a different
 * code. readId consumes the next name token and looks it up, and nothing changes the map after the
 * static block.
 */
package app.scan;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class TokenIdResolver implements IdReader {
    /**
     * Source bytes for every key. decode reads from startPos + 5 onward, one byte for each char
     * after the first, so each startPos must keep that run inside this array.
     */
    private static final byte[] lookupBytes = {114, -29, 12, 118, -25, -33, -19, -20, -38, -4, -26, -39, -17, -34, -35, -24, -27, -32, -6, -23, -13, -28, -16, -18, -37, -21, -28, -20, -35, -9, -23, -37, -11, -35, -37, -19, -13, -18, -40, -28, -18, -29, -5, -36, -21, -22, -35, -24, -27, -32, 0, -46, -17, -21, -27, -25, -32, -15, -25, -5, -43, -9, -9, -26, -32, -14, -30, -22, -9, -41, -7, -36, -30, -26, -17, -14, -21, -48, -21, -18, -26, -33, -29, -10, -6, -43, -25, -21, -10, -21, -48, -43, -16, -17, -33, -11, -38, -7, -37, -17, -22, -38, -16, -37, -13, -22, -23, -10, -35, -35, -33, -8, -38, -33, -24, -29, -9, -37, -10, -37, -28, -11, -18, -26, -8, -53, -18, -29, -34, 41, -13, -35, -16, -17, -42, -21, -12, -23, -42, -36, -23, -30, -9, -33, -30, -33, -11, -25, -34, -17, -23, -41, -21, -7, -43, -13, -30, -23, -35, -24, -27, -32, -6, -23, -19, -26, -39, -17, -34, -36, -22, -24, -26, -23, -17, -20, -41, -20, -9, -38, -26, -27, -11, -18, 20, -6, -23, -34, -15, -38, -9, -21, -48, -36, -15, -19, -21, -48, -17, -20, -41, -20, -9, -38, -26, -27, -11, -18, 19, -12, -39, -17, -20, -41, -20, -9, -38, -26, -27, -11, -18, 22, -26, -23, -14, -21, -48, -17, -20, -41, -20, -9, -38, -26, -27, -11, -18, 21, -21, -20, -27, -25, -37, -25, -12, -37, -21, -25, -9, -21, -48, -36, -23, -30, -22, -21, -21, -35, -24, -27, -32, -6, -23, 9, -54, -43, -9, -26, -32, -27, -15, -20, -38, -24, -16, -21, -18, -12, -25, -34, 55, -39, -12, -25, -34, 55, -38, -25, -8, -38, -9, -21, -48, -12, -25, -34, 55, -40, -12, -25, -34, 55, -37, -10, -37, -28, -11, -18, -26, -12, -25, -34, 55, -36, -17, -30, -13, -27, -13, -28, -16, -39, -24, -20, -21, -18, -22, -43, -13, -30, -23, -29};
    /**
     * Not final, and several calls mix seed into startPos with &, |, + or -, so its value at class
     * load decides where those keys are read from.
     */
    private static int seed = 220;
    /**
     * Key to code. Lookups use String equality, and a name with no entry gives null.
     */
    private static final Map<String, Integer> codeMap;

    static {
        // The map is filled completely before it is assigned to codeMap. lookupBytes and seed are
        // declared above this block, so both are set when decode runs.
        Map<String, Integer> map = new HashMap<String, Integer>();
        putFirstCodes(map);
        putRemainingCodes(map);
        codeMap = map;
    }

    /**
     * The parameter shadows the static field, so the puts go into the local map from the static
     * block. The 28 codes used here and the 22 in putRemainingCodes cover 0 to 49 once each.
     */
    private static void putFirstCodes(Map<String, Integer> codeMap) {
        // The casts narrow each argument: negated table bytes become the byte arguments, and where
        // >>> 2 appears, the shift acts on the int value before the byte cast keeps its low 8
        // bits.
        codeMap.put(decode((short) (((char) lookupBytes[50]) - 1), (byte) (-lookupBytes[18]), (byte) (-lookupBytes[18] - 3)), 15);
        codeMap.put(decode((short) lookupBytes[263], (byte) (-lookupBytes[83]), (byte) lookupBytes[50]), 39);
        codeMap.put(decode((short) (-lookupBytes[57]), (byte) (-lookupBytes[42]), (byte) lookupBytes[208]), 3);
        codeMap.put(decode((short) (-lookupBytes[10]), (byte) (-lookupBytes[111]), (byte) lookupBytes[50]), 19);
        codeMap.put(decode((short) (-lookupBytes[13]), (byte) lookupBytes[2], (byte) (-lookupBytes[22])), 42);
        codeMap.put(decode((short) (-lookupBytes[8]), (byte) (-lookupBytes[20]), (byte) (-lookupBytes[42])), 4);
        codeMap.put(decode((short) lookupBytes[129], (byte) (-lookupBytes[9]), (byte) lookupBytes[50]), 33);
        codeMap.put(decode((short) (-lookupBytes[125]), (byte) lookupBytes[2], (byte) (-lookupBytes[23])), 17);
        codeMap.put(decode(57, (byte) (-lookupBytes[83]), (byte) (-lookupBytes[57])), 43);
        codeMap.put(decode(63, (byte) (-lookupBytes[32]), (byte) (-lookupBytes[57])), 16);
        codeMap.put(decode((short) (seed & 359), (byte) (-lookupBytes[32]), (byte) (-lookupBytes[23])), 21);
        codeMap.put(decode(73, (byte) (-lookupBytes[83]), (byte) (-lookupBytes[32])), 30);
        codeMap.put(decode(79, (byte) lookupBytes[263], (byte) (-lookupBytes[23])), 26);
        codeMap.put(decode(86, (byte) (-lookupBytes[83]), (byte) (-lookupBytes[9])), 6);
        codeMap.put(decode((short) (seed & 383), (byte) (-lookupBytes[32]), (byte) (-lookupBytes[12])), 8);
        codeMap.put(decode(97, (byte) (-lookupBytes[42]), (byte) lookupBytes[2]), 27);
        codeMap.put(decode(108, (byte) (-lookupBytes[32]), (byte) (-lookupBytes[42])), 12);
        codeMap.put(decode((short) (((char) lookupBytes[0]) - 1), (byte) (-lookupBytes[70]), (byte) (-lookupBytes[23])), 20);
        codeMap.put(decode(122, (byte) (-lookupBytes[20]), (byte) ((-lookupBytes[20]) >>> 2)), 13);
        codeMap.put(decode(125, (byte) lookupBytes[2], (byte) lookupBytes[208]), 34);
        codeMap.put(decode(129, (byte) (-lookupBytes[32]), (byte) ((-lookupBytes[32]) >>> 2)), 7);
        codeMap.put(decode(134, (byte) (-lookupBytes[83]), (byte) ((-lookupBytes[83]) >>> 2)), 29);
        codeMap.put(decode((short) (seed & 943), (byte) (-lookupBytes[83]), (byte) (-lookupBytes[9])), 10);
        codeMap.put(decode(146, (byte) lookupBytes[263], (byte) 3), 49);
        codeMap.put(decode(153, (byte) (-lookupBytes[42]), (byte) lookupBytes[50]), 35);
        codeMap.put(decode(164, (byte) (-lookupBytes[32]), (byte) ((-lookupBytes[32]) >>> 2)), 0);
        codeMap.put(decode(169, (byte) (-lookupBytes[42]), (byte) (-lookupBytes[32])), 25);
        codeMap.put(decode(180, (byte) (-lookupBytes[111]), (byte) lookupBytes[221]), 31);
    }

    /**
     * The second set of entries. Together with putFirstCodes the map receives 50 puts, each with
     * its own code.
     */
    private static void putRemainingCodes(Map<String, Integer> codeMap) {
        codeMap.put(decode(188, (byte) (-lookupBytes[32]), (byte) (-lookupBytes[42])), 24);
        codeMap.put(decode(193, (byte) (-lookupBytes[42]), (byte) (-lookupBytes[32])), 14);
        codeMap.put(decode((short) (seed & 1007), (byte) (-lookupBytes[65]), (byte) lookupBytes[2]), 9);
        codeMap.put(decode(206, (byte) (-lookupBytes[42]), (byte) (-lookupBytes[32])), 40);
        codeMap.put(decode((short) (seed - 3), (byte) (-lookupBytes[32]), (byte) lookupBytes[2]), 5);
        codeMap.put(decode((short) (seed + 2), (byte) (-lookupBytes[42]), (byte) (-lookupBytes[32])), 41);
        codeMap.put(decode(233, (byte) (-lookupBytes[83]), (byte) (-lookupBytes[70])), 2);
        codeMap.put(decode(239, (byte) lookupBytes[263], (byte) lookupBytes[208]), 46);
        codeMap.put(decode(246, (byte) (-lookupBytes[83]), (byte) ((-lookupBytes[83]) >>> 2)), 38);
        codeMap.put(decode((short) (seed | 32), (byte) lookupBytes[50], (byte) lookupBytes[50]), 1);
        codeMap.put(decode(268, (byte) (-lookupBytes[65]), (byte) lookupBytes[208]), 48);
        codeMap.put(decode(270, (byte) (-lookupBytes[65]), (byte) lookupBytes[184]), 32);
        codeMap.put(decode(272, (byte) (-lookupBytes[32]), (byte) lookupBytes[208]), 18);
        codeMap.put(decode(277, (byte) (-lookupBytes[32]), (byte) lookupBytes[208]), 45);
        codeMap.put(decode(282, (byte) (-lookupBytes[83]), (byte) lookupBytes[208]), 11);
        codeMap.put(decode(288, (byte) (-lookupBytes[32]), (byte) lookupBytes[208]), 36);
        codeMap.put(decode(293, (byte) (-lookupBytes[32]), (byte) lookupBytes[208]), 22);
        codeMap.put(decode(298, (byte) (-lookupBytes[83]), (byte) (-lookupBytes[23])), 37);
        codeMap.put(decode(304, (byte) (-lookupBytes[32]), (byte) lookupBytes[208]), 44);
        codeMap.put(decode(309, (byte) lookupBytes[2], (byte) lookupBytes[184]), 47);
        codeMap.put(decode(313, (byte) (-lookupBytes[20]), (byte) lookupBytes[208]), 28);
        codeMap.put(decode(316, (byte) (-lookupBytes[42]), (byte) lookupBytes[50]), 23);
    }

    /**
     * nextName consumes the name token, so the caller must read or skip its value next. JsonReader
     * throws IllegalStateException if the next token is not a name.
     */
    @Override
    public final int readId(JsonReader reader) throws IOException {
        Integer code = codeMap.get(reader.nextName());
        // -1 lies outside 0 to 49, so it cannot be mistaken for a mapped code.
        return code == null ? -1 : code.intValue();
    }

    // Rebuilds a key from the byte table; each byte becomes one char with a zero high byte
    private static String decode(int startPos, short endPos, byte len) {
        byte[] bytes = lookupBytes;
        int pos = -1;
        // The first char is len + 97 and reads no table byte; for example, len 3 gives 100.
        int temp = len + 97;
        // The key has 17 - endPos chars, so endPos 14 gives 3. An endPos of 17 makes the first
        // store throw, and a larger one makes the allocation throw.
        int targetLen = 17 - endPos;
        // i advances before each read, so the first table byte used is startPos + 5. For example,
        // startPos 57 with 3 chars reads indices 62 and 63.
        int i = startPos + 4;
        byte[] outBytes = new byte[targetLen];
        while (true) {
            pos++;
            // The (byte) cast keeps the low 8 bits, so values outside -128..127 wrap.
            outBytes[pos] = (byte) temp;
            i++;
            // The method returns right after storing the last char, so n chars read n - 1 table
            // bytes.
            if (pos == targetLen - 1) {
                return new String(outBytes, 0);
            }
            // Each next char is the previous one minus the current table byte minus 24, so editing
            // one byte changes every later char of that key.
            temp = temp - bytes[i] - 24;
        }
    }
}
