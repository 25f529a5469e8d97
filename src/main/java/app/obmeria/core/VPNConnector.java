package app.obmeria.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Binds OpenVpnService and calls onUpdate(service) once bound, on each change of its state and
 * once a second; deltaStats then holds the bytes that passed since the previous second.
 */
public abstract class VPNConnector {

    private static final long TICK_MS = 1000;

    public OpenVpnService service;
    public final DeltaStats deltaStats = new DeltaStats();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastRxBytes, lastTxBytes;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long rx = service.rxBytes.get(), tx = service.txBytes.get();
            deltaStats.rxBytes = rx - lastRxBytes;
            deltaStats.txBytes = tx - lastTxBytes;
            lastRxBytes = rx;
            lastTxBytes = tx;
            onUpdate(service);
            handler.postDelayed(this, TICK_MS);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            lastRxBytes = service.rxBytes.get();
            lastTxBytes = service.txBytes.get();
            service.connectors.add(VPNConnector.this);
            onUpdate(service);
            handler.postDelayed(tick, TICK_MS);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handler.removeCallbacks(tick);
            service = null;
        }
    };

    /**
     * An activity binds through itself, so that the binding ends with it; anything else binds
     * through the application.
     */
    public VPNConnector(Context context, boolean isActivity) {
        this.context = isActivity ? context : context.getApplicationContext();
        this.context.bindService(new Intent(this.context, OpenVpnService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void stopActiveDialog() {
        if (service != null) {
            service.stopActiveDialog();
        }
    }

    public void unbind() {
        handler.removeCallbacks(tick);
        if (service != null) {
            service.connectors.remove(this);
            service = null;
        }
        context.unbindService(connection);
    }

    public static class DeltaStats {
        public long rxBytes;
        public long txBytes;
    }
}
