/*
 * Converts NTP timestamps for the given clock; readTimestamp is static and needs no instance.
 */
package app.scan;

/**
 * Reads an NTP reply for the clock that asked for it.
 */
public final class NtpParser {
    /** Seconds from 1900, where NTP time starts, to 1970. */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    public final NtpClock clock;

    public NtpParser(NtpClock clock) {
        this.clock = clock;
    }

    /** The 64-bit NTP timestamp at offset, in milliseconds since 1970. */
    public static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        // Subtracting 2208988800 s moves the epoch to 1970, and the 32-bit fraction is scaled to
        // milliseconds. For example, fraction 0x80000000 gives 0x80000000 * 1000 >>> 32 = 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000L + (fraction * 1000L >>> 32);
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        // Masking with 0xFFL keeps bytes of 0x80 and above from sign-extending.
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }
}
