/*
 * Runs the device VPN tunnel and wires the packet-processing pipeline behind it, while also
 * handing out socket factories whose sockets bypass that tunnel. Clients bind through LocalBinder,
 * register an Observer, then call connect with a config. connect establishes the TUN interface,
 * opens a selector each for TCP and UDP, builds the Filter, the tunnel reader and writer and two
 * session managers, starts them on a cached pool and notifies observers. disconnect stops the
 * executors, closes the selectors and the tunnel, and clears the fields so connect can run again.
 * Both methods are synchronized on the service, and onTrimMemory fans out to the parts connect
 * registered.
 */
package com.branetro.fc.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.branetro.fc.FcLog;
import com.branetro.fc.FilterClientService;
import com.branetro.fc.core.session.tcp.TcpSessionManager;
import com.branetro.fc.core.session.udp.UdpSessionManager;
import com.branetro.fc.filter.Filter;
import com.branetro.fc.helper.CIDRIP;
import com.branetro.fc.helper.NetworkSpace;
import com.branetro.fc.util.Observers;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.javatuples.Pair;

public class FcvlService extends VpnService
        implements ProtectedSocketFactory
{
    private static final String TAG = FcvlService.class.getSimpleName();

    /**
     * Used as both the initial delay and the repeat delay of the statistics task, so the first log
     * appears five seconds after connect and then five seconds after each run ends.
     */
    private static final Pair<Integer, TimeUnit> CacheStatsInterval = Pair.with( 5, TimeUnit.SECONDS );

    public interface Observer
    {
        void onVpnConnected();
        void onVpnDisconnected();
    }

    public final class LocalBinder extends Binder
    {
        public FcvlService getService() { return FcvlService.this; }
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Set by connect once the tunnel is established and cleared by disconnect; connect treats a
     * non-null value as already connected.
     */
    private ParcelFileDescriptor tunnelFileDescriptor;

    private final Observers<Observer> observers = new Observers<>();
    /**
     * Parts that receive onTrimMemory; filled only by connect.
     */
    private final Observers<Trimmable> trimmables = new Observers<>();

    private ExecutorService generalConcurrentExecutor;
    private ScheduledExecutorService scheduledConcurrentExecutor;

    /**
     * Both factories protect every socket they create through this service, so connections the app
     * opens itself are kept out of its own tunnel.
     */
    private final SSLSocketFactory sslSocketFactory = new SSLSocketFactoryImpl( this );
    private final SocketFactory socketFactory = new SocketFactoryImpl( this );
    /**
     * Same instance that SSLSocketFactoryImpl uses, since TrustManagerImpl.defaultTrustManager
     * returns one static object.
     */
    private final X509TrustManager x509TrustManager = TrustManagerImpl.defaultTrustManager();

    private TunnelWriter tunnelWriter;
    private TunnelReader tunnelReader;
    private Timer timer;
    private Filter filter;
    private Selector tcpSelector;
    private Selector udpSelector;

    // FilterClientService config of the current connection
    private FilterClientService.Config config = null;

    /**
     * Periodic task that logs the Filter's hit and miss counts. It holds the filter weakly, so the
     * schedule does not keep a discarded filter alive.
     */
    private static final class VerdictStatisticsCollector
            implements Runnable
    {
        private final WeakReference<Filter> verdictCache;

        VerdictStatisticsCollector( final Filter verdictCache )
        {
            this.verdictCache = new WeakReference<>( verdictCache );
        }

        @Override
        public void run()
        {
            final Filter cache = verdictCache.get();
            // A task run by scheduleWithFixedDelay that throws is not run again, so this ends the
            // collector once the filter is gone.
            if( cache == null )
                throw new RuntimeException( "Verdict cache has disappeared, exiting stats collector." );

            try
            {
                final Filter.Statistics statistics = cache.getStatistics();

                // The percentages use float division, so with zero queries they print as NaN
                // rather than throwing; 3 misses out of 12 queries logs 25.00%.
                FcLog.d().log( TAG,
                                 "Verdict cache %d misses (%.2f%%), %d hits (%.2f%%), %d entries",
                                 statistics.getMisses(),
                                 (float)statistics.getMisses() / statistics.getQueryCount() * 100.0f,
                                 statistics.getHits(),
                                 (float)statistics.getHits() / statistics.getQueryCount() * 100.0f,
                                 statistics.getCacheSize()
                );
            }
            catch( final Exception e )
            {
                FcLog.e().log( TAG, e, "Exception getting verdict cache statistics" );
                // Rethrown so the executor also stops scheduling the collector after a failure.
                throw e;
            }
        }
    }

    /**
     * Builds the tunnel's route list. The default range is passed in as included, and loopback, a
     * fixed private range, the broadcast address and each local IPv4 network are passed in as
     * excluded. Only entries from NetworkSpace's positive list are added as routes.
     */
    private static void addNetworkRoutes( final VpnService.Builder builder )
    {
        final NetworkSpace routesEngine = new NetworkSpace();

        // Default route
        routesEngine.addIP( new CIDRIP( "0.0.0.0", 0 ), true );

        // Loopback
        routesEngine.addIP( new CIDRIP( "127.0.0.0", 8 ), false );

        routesEngine.addIP( new CIDRIP( "192.168.42.0", 23 ), false );

        // Broadcast
        routesEngine.addIP( new CIDRIP( "255.255.255.255", 32 ), false );

        // Exclude the networks of the non-loopback IPv4 interfaces
        try
        {
            for( final NetworkInterface intf : Collections.list( NetworkInterface.getNetworkInterfaces() ) )
            {
                if( intf.isLoopback() )
                    continue;

                for( final InterfaceAddress address : intf.getInterfaceAddresses() )
                {
                    final InetAddress resolvedAddress = address.getAddress();

                    if( resolvedAddress == null ) continue;
                    // Null, link-local, loopback and non-IPv4 addresses are skipped, so only the
                    // remaining IPv4 subnets are excluded.
                    if( resolvedAddress.isLinkLocalAddress() ) continue;
                    if( resolvedAddress.isLoopbackAddress() ) continue;

                    if( resolvedAddress instanceof Inet4Address )
                        routesEngine.addIP( new CIDRIP( resolvedAddress.getHostAddress(), address.getNetworkPrefixLength() ), false );
                }
            }
        }
        catch( final Exception e )
        {
            // A failure while listing interfaces is only printed; the routes are then built
            // without local-network exclusions.
            e.printStackTrace();
        }

        for( final NetworkSpace.ipAddress address : routesEngine.getPositiveIPList() )
        {
            try
            {
                // Each route is tried on its own; one that the builder rejects with
                // IllegalArgumentException is dropped and the loop continues.
                builder.addRoute( address.getIPv4Address(), address.networkMask );
            }
            catch( final IllegalArgumentException e )
            {

            }
        }
    }

    public void addObserver( final Observer observer )
    {
        observers.addObserver( observer );
    }

    @Override
    public SocketChannel openSocketChannel()
            throws IOException
    {
        return SelectorProvider.provider().openSocketChannel();
    }

    @Override
    public DatagramChannel openDatagramChannel()
            throws IOException
    {
        return SelectorProvider.provider().openDatagramChannel();
    }

    /**
     * VpnService.protect keeps this socket's traffic outside the tunnel; the same socket is
     * returned so creation and protection can be chained.
     */
    @Override
    public Socket protectSocket( final Socket socket )
    {
        super.protect( socket );
        return socket;
    }

    @Override
    public DatagramSocket protectDatagramSocket( final DatagramSocket socket )
    {
        super.protect( socket );
        return socket;
    }

    @Override
    public SSLSocketFactory sslSocketFactory()
    {
        return sslSocketFactory;
    }

    @Override
    public SocketFactory socketFactory()
    {
        return socketFactory;
    }

    @Override
    public X509TrustManager trustManager()
    {
        return x509TrustManager;
    }

    /**
     * Needs VPN permission to have been granted already; without it establish yields null and this
     * path disconnects.
     */
    public synchronized void connect( final FilterClientService.Config config )
    {
        // Repeat calls while connected are ignored, leaving the running pipeline and its config
        // untouched.
        if( tunnelFileDescriptor != null )
        {
            FcLog.d().log( TAG, "VPN already established." );
            return;
        }

        final int numberOfBackgroundConcurrentTasks = 1;

        // A single thread serves the scheduled executor handed to the statistics task, the Filter
        // and both session managers, so their scheduled work runs one task at a time.
        scheduledConcurrentExecutor = Executors.newScheduledThreadPool( numberOfBackgroundConcurrentTasks );
        // A cached pool, so each of the six long-running tasks started below can get its own
        // thread.
        generalConcurrentExecutor = Executors.newCachedThreadPool();
        this.config = config;

        final VpnService.Builder builder = new VpnService.Builder();

        try
        {
            builder.setMtu( 8192 )
                   .addAddress( "10.1.10.1", 32 )
                   .addDnsServer( config.getPrimaryNameServer() )
                   .addDnsServer( config.getSecondaryNameServer() )
                   .setBlocking( true );
            addNetworkRoutes( builder );

            tunnelFileDescriptor = builder.establish();

            // establish returns null when the app is not prepared for VPN; this is turned into an
            // exception so the failure path below handles it.
            if( tunnelFileDescriptor == null )
                throw new RuntimeException( "VPN tunnel file descriptor is invalid." );
        }
        catch( final Exception e )
        {
            FcLog.e().log( TAG, e, "Failed to establish TUN connection" );
            // disconnect cannot notify here because tunnelFileDescriptor is still null, so
            // observers are told explicitly on the next line.
            disconnect();
            notifyDisconnected();
            return;
        }

        FcLog.d().log( TAG, "Established TUN connection" );

        try
        {
            tcpSelector = SelectorProvider.provider().openSelector();
            udpSelector = SelectorProvider.provider().openSelector();
        }
        catch( final IOException e )
        {
            FcLog.e().log( TAG, e, "Failed to initialise selectors" );
            // No separate notification is needed here: the descriptor is open by now, so
            // disconnect closes it and notifies.
            disconnect();
            return;
        }

        // The Filter gets the config, the shared scheduled executor, a WhiteList built from the
        // config and this service as its ProtectedSocketFactory. Statistics logging for it is then
        // scheduled every CacheStatsInterval.
        filter = new Filter( config, scheduledConcurrentExecutor, new WhiteList( config.whiteList() ), this );

        // Verdict cache statistics collection
        scheduledConcurrentExecutor.scheduleWithFixedDelay( new VerdictStatisticsCollector( filter ),
                                                            CacheStatsInterval.getValue0(), CacheStatsInterval.getValue0(), CacheStatsInterval.getValue1() );

        // Connections
        final SelectorArbitrator arbitrator = new SelectorArbitrator( tcpSelector );
        // Each selector gets its own arbitrator, and each arbitrator is run as a separate task
        // below.
        final SelectorArbitrator udpArbitrator = new SelectorArbitrator( udpSelector );

        // Tunnel reading and writing
        tunnelWriter = new TunnelWriter( tunnelFileDescriptor );
        tunnelReader = new TunnelReader( tunnelFileDescriptor );
        // Both managers share one TunnelWriter, so replies from TCP and UDP sessions go back into
        // the tunnel through the same writer.
        final TcpSessionManager tcp = new TcpSessionManager( config, scheduledConcurrentExecutor, generalConcurrentExecutor, filter, tunnelWriter, this, arbitrator );
        final UdpSessionManager udp = new UdpSessionManager( config, scheduledConcurrentExecutor, generalConcurrentExecutor, filter, tunnelWriter, this, udpArbitrator );

        // Plumbing
        filter.addObserver( tcp );
        // Both managers observe the filter, and the reader is given tcp and udp as its handlers.
        filter.addObserver( udp );
        tunnelReader.setTcpHandler( tcp );
        tunnelReader.setUdpHandler( udp );

        // All wiring is finished before any task starts, so the reader never runs without its
        // handlers.
        generalConcurrentExecutor.execute( tcp );
        generalConcurrentExecutor.execute( udp );
        generalConcurrentExecutor.execute( arbitrator );
        generalConcurrentExecutor.execute( udpArbitrator );
        generalConcurrentExecutor.execute( tunnelWriter );
        generalConcurrentExecutor.execute( tunnelReader );

        // Registered only after a successful connect; onTrimMemory reaches these four.
        trimmables.addObserver( filter );
        trimmables.addObserver( tunnelReader );
        trimmables.addObserver( tcp );
        trimmables.addObserver( udp );

        // Reached only when every step succeeded; each failure returns earlier.
        notifyConnected();
    }

    private void notifyConnected()
    {
        FcLog.d().log( TAG, "Notifying of connection" );

        observers.notifyObservers( new Observers.ObservableNotifier<Observer>()
        {
            @Override
            public void notifyObserver( final Observer data )
            {
                data.onVpnConnected();
            }
        } );
    }

    private void notifyDisconnected()
    {
        FcLog.d().log( TAG, "Notifying of disconnection" );

        observers.notifyObservers( new Observers.ObservableNotifier<Observer>()
        {
            @Override
            public void notifyObserver( final Observer data )
            {
                data.onVpnDisconnected();
            }
        } );
    }

    /**
     * Teardown order: stop both executors and wait up to 500 ms for each, then close the
     * selectors, then the tunnel descriptor, and finally null every field. Each step checks for
     * null, so this also runs after a partial or failed connect and when nothing is connected.
     */
    public synchronized void disconnect()
    {
        FcLog.d().log( TAG, "Instructed to disconnect" );

        if( timer != null )
            timer.cancel();

        // The general pool is interrupted first, so its loops are already stopping while the wait
        // on the scheduled pool runs.
        if( generalConcurrentExecutor != null )
            generalConcurrentExecutor.shutdownNow();

        if( scheduledConcurrentExecutor != null )
        {
            scheduledConcurrentExecutor.shutdownNow();
            try
            {
                // A timeout is only logged; teardown continues even if tasks are still running.
                if( !scheduledConcurrentExecutor.awaitTermination( 500, TimeUnit.MILLISECONDS ) )
                    FcLog.e().log( TAG, "Scheduled executor service failed to shut down in time" );
            }
            catch( InterruptedException e )
            {
                e.printStackTrace();
            }
        }
        if( generalConcurrentExecutor != null )
        {
            try
            {
                if( !generalConcurrentExecutor.awaitTermination( 500, TimeUnit.MILLISECONDS ) )
                    FcLog.e().log( TAG, "Concurrent executor service failed to shut down in time" );
            }
            catch( InterruptedException e )
            {
                e.printStackTrace();
            }
        }

        if( tcpSelector != null )
        {
            try
            {
                tcpSelector.close();
            }
            catch( final IOException e )
            {
                e.printStackTrace();
            }
        }

        if( udpSelector != null )
        {
            try
            {
                udpSelector.close();
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }

        if( tunnelFileDescriptor != null )
        {
            try
            {
                tunnelFileDescriptor.close();

                // Observers are told only when a descriptor existed and closed without
                // IOException, so a second disconnect call does not notify again.
                notifyDisconnected();
            }
            catch( final IOException e )
            {
                e.printStackTrace();
            }

        }
        // Clearing every field returns the service to the state connect expects, so a later
        // connect starts fresh.
        tunnelWriter = null;
        tunnelReader = null;

        tunnelFileDescriptor = null;
        tcpSelector = null;
        udpSelector = null;
        filter = null;
        scheduledConcurrentExecutor = null;
        generalConcurrentExecutor = null;
        timer = null;
    }

    @Override
    public void onCreate()
    {
        FcLog.i().log( TAG, "onCreate" );

        super.onCreate();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        FcLog.i().log( TAG, "onStartCommand: " + intent + " | " + flags + " | " + startId );

        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        FcLog.i().log( TAG, "onBind: " + intent );
        return binder;
    }

    @Override
    public boolean onUnbind( Intent intent )
    {
        FcLog.i().log( TAG, "onUnbind" );

        // Once all clients have unbound the tunnel is torn down; returning true makes the system
        // call onRebind when clients bind again.
        disconnect();

        return true;
    }

    @Override
    public void onRebind( Intent intent )
    {
        FcLog.i().log( TAG, "onRebind" );

        super.onRebind( intent );
    }

    @Override
    public void onTrimMemory( final int level )
    {
        FcLog.i().log( TAG, "onTrimMemory: " + level );

        super.onTrimMemory( level );

        // Forwards the level to whatever connect registered; before any connect the list is empty.
        trimmables.notifyObservers( new NotifyTrim( level ) );
    }

    @Override
    public void onDestroy()
    {
        FcLog.i().log( TAG, "onDestroy" );

        super.onDestroy();
    }

    /**
     * Captures the trim level so one notifier can pass it to each Trimmable.
     */
    private static final class NotifyTrim
            implements Observers.ObservableNotifier<Trimmable>
    {
        private final int l;

        NotifyTrim( final int level )
        {
            l = level;
        }

        @Override
        public void notifyObserver( final Trimmable data )
        {
            data.onTrimMemory( l );
        }

    }

    /**
     * Clears the filter's verdict cache off the caller's thread. The weak reference lets a filter
     * dropped by disconnect be collected, and in that case the run does nothing.
     */
    private static final class Invalidator
            implements Runnable
    {
        private final WeakReference<Filter> weakCache;

        Invalidator( final Filter verdictCache, final FcvlService fcvlService )
        {
            weakCache = new WeakReference<>( verdictCache );
        }

        @Override
        public void run()
        {
            Filter cache = weakCache.get();
            if( cache != null )
                cache.invalidateCache();
        }
    }

    public synchronized void clearVerdictCache()
    {
        // Acts only while connected, since disconnect nulls the executor. The current filter is
        // read under the service lock at submit time.
        if( generalConcurrentExecutor != null )
            generalConcurrentExecutor.submit( new Invalidator( filter, this ) );
    }

    /**
     * Wraps the platform's default factory so that every plain socket it creates has keep-alive on
     * and is protected from the tunnel.
     */
    private static final class SocketFactoryImpl
            extends SocketFactory
    {
        private final SocketFactory realSocketFactory = SocketFactory.getDefault();
        private final ProtectedSocketFactory protector;

        SocketFactoryImpl( final ProtectedSocketFactory s )
        {
            protector = s;
        }

        @Override
        public Socket createSocket() throws IOException
        {
            return configure( realSocketFactory.createSocket() );
        }

        @Override
        public Socket createSocket( final String host, final int port )
                throws IOException, UnknownHostException
        {
            return configure( realSocketFactory.createSocket( host, port ) );
        }

        @Override
        public Socket createSocket( final String host, final int port, final InetAddress localHost, final int localPort )
                throws IOException, UnknownHostException
        {
            return configure( realSocketFactory.createSocket( host, port, localHost, localPort ) );
        }

        @Override
        public Socket createSocket( final InetAddress host, final int port )
                throws IOException
        {
            return configure( realSocketFactory.createSocket( host, port ) );
        }

        @Override
        public Socket createSocket( final InetAddress address, final int port, final InetAddress localAddress, final int localPort )
                throws IOException
        {
            return configure( realSocketFactory.createSocket( address, port, localAddress, localPort ) );
        }

        /**
         * A failure to enable keep-alive is printed, and the socket is still protected and
         * returned.
         */
        private Socket configure( final Socket socket )
        {
            try
            {
                socket.setKeepAlive( true );
            }
            catch( final SocketException e )
            {
                e.printStackTrace();
            }

            return protector.protectSocket( socket );
        }
    }

    /**
     * Same wrapping for TLS sockets, built from a TLS context whose only trust manager is the
     * system default X509 one.
     */
    private static final class SSLSocketFactoryImpl
            extends SSLSocketFactory
    {
        private final X509TrustManager x509TrustManager = TrustManagerImpl.defaultTrustManager();
        private final SSLSocketFactory realSocketFactory = systemDefaultSslSocketFactory( x509TrustManager );
        private final ProtectedSocketFactory protector;

        SSLSocketFactoryImpl( final ProtectedSocketFactory s )
        {
            protector = s;
        }

        private static SSLSocketFactory systemDefaultSslSocketFactory( final X509TrustManager trustManagerImpl )
        {
            try
            {
                final SSLContext sslContext = SSLContext.getInstance( "TLS" );
                sslContext.init( null, new TrustManager[] { trustManagerImpl }, null );
                return sslContext.getSocketFactory();
            }
            catch( final GeneralSecurityException e )
            {
                // Thrown while the factory is constructed, which happens when the service object
                // is created because the factory is a field initializer.
                throw new Error( "No System TLS", e );
            }
        }

        @Override
        public String[] getDefaultCipherSuites()
        {
            return realSocketFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites()
        {
            return realSocketFactory.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException
        {
            return configure( realSocketFactory.createSocket() );
        }

        @Override
        public Socket createSocket( final Socket s, final String host, final int port, final boolean autoClose )
                throws IOException
        {
            // Layered TLS sockets over an existing socket are configured too; the returned TLS
            // socket is the one passed to protectSocket.
            return configure( realSocketFactory.createSocket( s, host, port, autoClose ) );
        }

        @Override
        public Socket createSocket( final String host, final int port )
                throws IOException, UnknownHostException
        {
            return configure( realSocketFactory.createSocket( host, port ) );
        }

        @Override
        public Socket createSocket( final String host, final int port, final InetAddress localHost, final int localPort )
                throws IOException, UnknownHostException
        {
            return configure( realSocketFactory.createSocket( host, port, localHost, localPort ) );
        }

        @Override
        public Socket createSocket( final InetAddress host, final int port )
                throws IOException
        {
            return configure( realSocketFactory.createSocket( host, port ) );
        }

        @Override
        public Socket createSocket( final InetAddress address, final int port, final InetAddress localAddress, final int localPort )
                throws IOException
        {
            return configure( realSocketFactory.createSocket( address, port, localAddress, localPort ) );
        }

        private Socket configure( final Socket socket )
        {
            try
            {
                socket.setKeepAlive( true );
            }
            catch( final SocketException e )
            {
                e.printStackTrace();
            }

            return protector.protectSocket( socket );
        }
    }

    /**
     * Loads the platform's default X509 trust manager once, in a static initializer, and hands out
     * that same instance.
     */
    private static final class TrustManagerImpl
    {
        private static X509TrustManager trustManager;

        static
        {
            try
            {
                final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );

                // A null KeyStore makes the factory use the system's default trusted certificates.
                trustManagerFactory.init( (KeyStore)null );
                final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                // Exactly one trust manager of X509 type is required. Anything else aborts class
                // initialization, so the first use fails with ExceptionInInitializerError.
                if( trustManagers.length != 1 || !( trustManagers[ 0 ] instanceof X509TrustManager ) )
                    throw new IllegalStateException( "Unexpected default trust managers:" + Arrays.toString( trustManagers ) );

                trustManager = (X509TrustManager)trustManagers[ 0 ];
            }
            catch( final GeneralSecurityException e )
            {
                throw new SecurityException( "No System TLS", e );
            }
        }

        static X509TrustManager defaultTrustManager()
        {
            return trustManager;
        }
    }
}
