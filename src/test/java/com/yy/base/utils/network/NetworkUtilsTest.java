/*
 * Under Robolectric, fakes an active Wi-Fi network on the ConnectivityManager shadow, sends the
 * connectivity broadcast and checks that a NetworkUtils listener is called exactly once with the
 * Wi-Fi type and that same NetworkInfo.
 */
package com.yy.base.utils.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.yy.base.env.RuntimeContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void connectivityChangeReachesListenerWithTypeAndInfo() {
        // The context comes from the RuntimeContext static field, so the test relies on it being
        // set before it runs.
        Context context = RuntimeContext.sApplicationContext;
        List<NetworkInfo> seen = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        NetworkUtils.addNetworkChangeListener((type, info) -> {
            types.add(type);
            seen.add(info);
        });
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The broadcast below carries no extras, so the info the listener gets can only come from
        // the manager; it must be set before sending.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, which Robolectric holds until idle() runs
        // its queue; without this the lists would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Comparing with a one-element list also checks the listener fired once, not once per
        // registration or retry.
        assertEquals(List.of(ConnectivityManager.TYPE_WIFI), types);
        assertEquals(wifi, seen.get(0));
    }
}
