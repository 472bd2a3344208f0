// Stand-in server (not a real time service): an NTP server on this machine, run by the tests.
package local;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Stand-in for the NTP server that com.telteno.core.GenericService asks on Wi-Fi. It listens for
 * UDP on this machine and answers each 48-byte client request (mode 3) as a server would (mode 4,
 * stratum 1): the client's transmit time as originate time, and its own clock, which runs the
 * given skew ahead of this machine's, as receive and transmit times. Runs point the app at it
 * through the system properties ntp_server and ntp_port.
 */
public final class NtpServer implements AutoCloseable {
    /** Seconds from 1900, where NTP time starts, to 1970. */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;
    private final long skewMillis;

    public NtpServer(long skewMillis) throws SocketException {
        this.skewMillis = skewMillis;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread thread = new Thread(this::serve, "ntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
                long received = System.currentTimeMillis() + skewMillis;
                if (request.getLength() < 48 || (buffer[0] & 0x7) != 3) {
                    continue;
                }
                // The reply fills in only the header byte, the stratum and three timestamps. A
                // real stratum-1 server also sets the reference identifier, reference timestamp,
                // poll, precision, root delay and root dispersion, but this stub leaves all of
                // them at zero.
                byte[] reply = new byte[48];
                // leap indicator 0, version of the request, mode 4 (server); stratum 1
                reply[0] = (byte) ((buffer[0] & 0x38) | 4);
                reply[1] = 1;
                System.arraycopy(buffer, 40, reply, 24, 8);
                writeTimestamp(reply, 32, received);
                writeTimestamp(reply, 40, System.currentTimeMillis() + skewMillis);
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a reply that could not be sent: the client times out
            }
        }
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000L + OFFSET_1900_TO_1970;
        long fraction = ((millis % 1000L) << 32) / 1000L;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >>> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
