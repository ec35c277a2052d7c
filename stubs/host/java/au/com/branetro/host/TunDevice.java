// Host stand-in: the tun device a phone's OS hands a VpnService through Builder.establish(), which
// Robolectric lacks (its establish asks a system service that answers null). A tun has two sides: the
// tunnel reads from it what the phone's apps send and writes to it what they receive. In its place the
// host hands the tunnel one end of a pair of connected loopback datagram sockets and keeps the other, the
// phone's apps' end (apps): what an app sends there, the tunnel reads, and what the tunnel writes comes
// out there, one packet per datagram (a read blocks until a packet comes and gives one packet, as on a
// tun). As on a phone, there is no tunnel while the app lacks the user's VPN consent (VpnService.prepare,
// i.e. ShadowVpnService.setPrepareResult, gives an intent). The builder's numeric address parser is the
// phone's own (InetAddress.parseNumericAddress), so addresses and routes given as text are parsed here by
// the JVM and handed on to the builder. The phone's builder refuses a loopback DNS server (on a phone,
// the phone itself); the host's stand-in servers listen on loopback addresses of their own, so the host's
// builder takes it. The descriptor is the socket's (read from the JDK's channel, which surefire opens to
// it), and closing it ends the tunnel's reads and closes the socket (a ParcelFileDescriptor's own close
// needs libcore's hold on java.io.FileDescriptor, which the JVM does not open to it).
// The start command and tests use it with @Config(shadows = {TunDevice.class, SocketProtection.class}).
package au.com.branetro.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;

@Implements(VpnService.Builder.class)
public class TunDevice {
    /** How many tunnels the host has handed out. */
    public static int established;
    /** The phone's apps' end of the last tunnel handed out (null before the first). */
    public static volatile Apps apps;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        if (config.dnsServers == null) config.dnsServers = new ArrayList<>();
        config.dnsServers.add(address.getHostAddress());
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        DatagramChannel tunnelEnd = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        apps = new Apps(DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).connect(tunnelEnd.getLocalAddress()));
        tunnelEnd.connect(apps.end.getLocalAddress());
        established++;
        return new Tun(tunnelEnd);
    }

    /** The phone's apps' end of a tunnel: IP packets in, IP packets out. */
    public static final class Apps {
        private final DatagramChannel end;

        Apps(DatagramChannel end) {
            this.end = end;
        }

        /** An app sends this IP packet. */
        public void send(byte[] packet) throws IOException {
            end.write(ByteBuffer.wrap(packet));
        }

        /** The next IP packet the tunnel wrote to the apps, or null when none came within timeoutMs. */
        public byte[] receive(long timeoutMs) throws IOException {
            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
            end.socket().setSoTimeout((int) timeoutMs);
            try {
                end.socket().receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            return Arrays.copyOf(packet.getData(), packet.getLength());
        }
    }

    private static final class Tun extends ParcelFileDescriptor {
        private final DatagramChannel end;

        Tun(DatagramChannel end) {
            super(descriptor(end));
            this.end = end;
        }

        private static FileDescriptor descriptor(DatagramChannel end) {
            return ReflectionHelpers.callInstanceMethod(end, "getFD");
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return descriptor(end);
        }

        @Override
        public void close() throws IOException {
            // a read blocked on the descriptor ends, as when a tun goes down (unless the interrupted reader closed it)
            if (descriptor(end).valid()) ReflectionHelpers.callStaticMethod(ClassLoader.getSystemClassLoader(), "sun.nio.ch.Net", "shutdown",
                ClassParameter.from(FileDescriptor.class, descriptor(end)), ClassParameter.from(int.class, 0)); // SHUT_RD
            end.close();
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(this, "mGuard"), "close");
        }
    }
}
