package app.obmeria.core;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import app.obmeria.VpnProfile;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The VPN service, started with a profile's UUID in extra "<package name>.UUID".
 * <p>
 * Its tunnel is a stand-in: the VPN protocol engine, Android's tun device and the VPN server are
 * not rebuilt here. The tunnel holds one TCP connection to the profile's server address
 * ("host:port") and sends a small keepalive each second, which the gateway echoes; the bytes that
 * really pass are the traffic figures. Its states are 4 connecting (opening the connection),
 * 1 authenticating (waiting for the first echo), 3 authenticated, 5 connected and 6 disconnected.
 * A failed or dropped connection is reported as the local broadcast app.onionvpn.VPN_ERRORS with
 * "Error"; reaching connected, with "Success". A stop by the user reports nothing.
 */
public class OpenVpnService extends VpnService {

    public static final int STATE_AUTHENTICATING = 1;
    public static final int STATE_AUTHENTICATED = 3;
    public static final int STATE_CONNECTING = 4;
    public static final int STATE_CONNECTED = 5;
    public static final int STATE_DISCONNECTED = 6;

    public static final String ACTION_VPN_ERRORS = "app.onionvpn.VPN_ERRORS";
    public static final String EXTRA_MESSAGE = "com.ringer.EXTRA_MESSAGE";
    public static final String EXTRA_TYPE = "app.ringer.EXTRA_TYPE";
    public static final int TYPE_SUCCESS = 0;
    public static final int TYPE_ERROR = 1;

    private static final byte[] KEEPALIVE = "keepalive\n".getBytes();
    private static final int TIMEOUT_MS = 5000;
    private static final long KEEPALIVE_INTERVAL_MS = 1000;

    public Date startTime;

    final List<VPNConnector> connectors = new CopyOnWriteArrayList<>();
    final AtomicLong rxBytes = new AtomicLong();
    final AtomicLong txBytes = new AtomicLong();

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable notifyConnectors = new Runnable() {
        @Override
        public void run() {
            for (VPNConnector connector : connectors) {
                connector.onUpdate(OpenVpnService.this);
            }
        }
    };
    private volatile int connectionState = STATE_DISCONNECTED;
    private Tunnel tunnel;
    private Activity activeActivity;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null
                : ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (profile != null) {
            synchronized (this) {
                stopTunnel();
                tunnel = new Tunnel(profile.mServerName);
                tunnel.start();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopVPN();
        super.onDestroy();
    }

    public int getConnectionState() {
        return connectionState;
    }

    /** Stops the tunnel at the user's wish: disconnected, with no error reported. */
    public synchronized void stopVPN() {
        stopTunnel();
        connectionState = STATE_DISCONNECTED;
        handler.post(notifyConnectors);
    }

    /** The activity in front, which would show this service's dialogs; the tunnel asks none. */
    public void startActiveDialog(Activity activity) {
        activeActivity = activity;
    }

    public void stopActiveDialog() {
        activeActivity = null;
    }

    /** Bytes as "12.3 kb", or with rate true as a rate per second, "12.3 kb/s". */
    public static String humanReadableByteCount(long bytes, boolean rate) {
        String suffix = rate ? "/s" : "";
        if (bytes < 1024) {
            return bytes + " b" + suffix;
        }
        int exponent = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %cb%s", bytes / Math.pow(1024, exponent),
                "kmgtpe".charAt(exponent - 1), suffix);
    }

    /** The time since startMillis as "MM:SS" or "H:MM:SS". */
    public static String formatElapsedTime(long startMillis) {
        return DateUtils.formatElapsedTime((System.currentTimeMillis() - startMillis) / 1000);
    }

    private void stopTunnel() {
        if (tunnel != null) {
            tunnel.shutdown();
            tunnel = null;
        }
    }

    private synchronized void setState(Tunnel from, int state) {
        if (!from.stopped) {
            connectionState = state;
            handler.post(notifyConnectors);
        }
    }

    private synchronized void report(Tunnel from, String message, int type) {
        if (!from.stopped) {
            if (type == TYPE_ERROR) {
                from.stopped = true;
                connectionState = STATE_DISCONNECTED;
                handler.post(notifyConnectors);
            }
            Intent intent = new Intent(ACTION_VPN_ERRORS);
            intent.putExtra(EXTRA_MESSAGE, message);
            intent.putExtra(EXTRA_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private class Tunnel extends Thread {

        private final String address;
        private final Socket socket = new Socket();
        private volatile boolean stopped;

        Tunnel(String address) {
            this.address = address;
        }

        @Override
        public void run() {
            setState(this, STATE_CONNECTING);
            try {
                int colon = address.lastIndexOf(':');
                socket.connect(new InetSocketAddress(address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1))), TIMEOUT_MS);
                socket.setSoTimeout(TIMEOUT_MS);
                setState(this, STATE_AUTHENTICATING);
                exchangeKeepalive();
                setState(this, STATE_AUTHENTICATED);
                startTime = new Date();
                setState(this, STATE_CONNECTED);
                report(this, "Success", TYPE_SUCCESS);
                while (!stopped) {
                    Thread.sleep(KEEPALIVE_INTERVAL_MS);
                    exchangeKeepalive();
                }
            } catch (IOException | RuntimeException | InterruptedException e) {
                report(this, "Error", TYPE_ERROR);
            } finally {
                shutdown();
            }
        }

        /** Sends one keepalive and reads its echo back. */
        private void exchangeKeepalive() throws IOException {
            socket.getOutputStream().write(KEEPALIVE);
            txBytes.addAndGet(KEEPALIVE.length);
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[KEEPALIVE.length];
            for (int received = 0; received < KEEPALIVE.length; ) {
                int count = in.read(buffer, received, KEEPALIVE.length - received);
                if (count < 0) {
                    throw new EOFException("The gateway closed the connection");
                }
                received += count;
                rxBytes.addAndGet(count);
            }
        }

        void shutdown() {
            stopped = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
