package com.yy.base.utils.network;

import android.net.NetworkInfo;

public interface NetworkChangeListener {
    /**
     * @param type        the ConnectivityManager type of the active network, or -1 when there is none
     * @param networkInfo the active network, or null
     */
    void onChange(int type, NetworkInfo networkInfo);
}
