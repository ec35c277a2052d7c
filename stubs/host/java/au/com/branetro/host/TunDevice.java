// Host stand-in: the tun device a phone's OS hands a VpnService through Builder.establish(), which
// Robolectric lacks (its establish asks a system service that answers null). In its place the host
// hands the tunnel one named pipe (FIFO), opened for reading and writing: a read blocks until a
// packet comes, as on a tun; what the tunnel writes comes back on its read side (one pipe stands for
// both directions). As on a phone, there is no tunnel while the app lacks the user's VPN consent
// (VpnService.prepare, i.e. ShadowVpnService.setPrepareResult, gives an intent). The builder's
// numeric address parser is the phone's own (InetAddress.parseNumericAddress), so addresses and
// routes given as text are parsed here by the JVM and handed on to the builder. The descriptor is
// the pipe's, and closing it closes the pipe (a ParcelFileDescriptor's own close needs libcore's
// hold on java.io.FileDescriptor, which the JVM does not open to it).
// The start command and tests use it with @Config(shadows = TunDevice.class).
package au.com.branetro.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;

@Implements(VpnService.Builder.class)
public class TunDevice {
    /** How many tunnels the host has handed out. */
    public static int established;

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
    protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        File tun = new File(Files.createTempDirectory("tun").toFile(), "tun0");
        tun.deleteOnExit();
        tun.getParentFile().deleteOnExit();
        Process mkfifo = new ProcessBuilder("mkfifo", tun.getPath()).inheritIO().start();
        if (mkfifo.waitFor() != 0) {
            throw new IOException("mkfifo failed for " + tun);
        }
        established++;
        return new Tun(new RandomAccessFile(tun, "rw"));
    }

    private static final class Tun extends ParcelFileDescriptor {
        private final RandomAccessFile pipe;

        Tun(RandomAccessFile pipe) throws IOException {
            super(pipe.getFD());
            this.pipe = pipe;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            try {
                return pipe.getFD();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void close() throws IOException {
            pipe.close();
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(this, "mGuard"), "close");
        }
    }
}
