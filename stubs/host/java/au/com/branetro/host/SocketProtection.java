// Host stand-in: VpnService.protect for the app's datagram sockets and socket descriptors, which
// Robolectric lacks (its ShadowVpnService, kept here, answers protect(Socket) alone; the phone's
// protect(DatagramSocket) reaches Android-only members of DatagramSocket). The phone's OS lets a VPN
// app keep its own sockets out of its tunnel and answers true; so does the host, whose sockets never
// go through the tunnel.
// The start command and tests use it with TunDevice: @Config(shadows = {TunDevice.class, SocketProtection.class}).
package au.com.branetro.host;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class SocketProtection extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(int socket) {
        return true;
    }
}
