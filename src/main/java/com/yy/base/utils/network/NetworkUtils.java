/*
 * Keeps a list of listeners and registers one connectivity broadcast receiver on the application
 * context. It does so on the first add after a context exists, and again whenever that context
 * changes. Each broadcast reads the active network and calls every listener with its type, or with
 * -1 and null when there is none.
 */
package com.yy.base.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.yy.base.env.RuntimeContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners of the system's connectivity changes.
 */
public class NetworkUtils {
    private static final List<NetworkChangeListener> sListeners = new CopyOnWriteArrayList<>();
    /**
     * The context the receiver was last registered on; it is compared by reference to avoid
     * registering again on the same one.
     */
    private static Context sReceiverContext;

    public static synchronized void addNetworkChangeListener(NetworkChangeListener listener) {
        if (listener == null) {
            return;
        }
        sListeners.add(listener);
        Context context = RuntimeContext.sApplicationContext;
        // A listener added before any context exists is still kept, and it hears broadcasts once a
        // later add registers the receiver.
        if (context == null || context == sReceiverContext) {
            return;
        }
        sReceiverContext = context;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                int type = info == null ? -1 : info.getType();
                // CopyOnWriteArrayList iterates over a snapshot, so a listener added during a
                // broadcast does not disturb this loop.
                for (NetworkChangeListener l : sListeners) {
                    l.onChange(type, info);
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
