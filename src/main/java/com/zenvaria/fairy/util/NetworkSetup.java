package com.zenvaria.fairy.util;

import android.content.Context;

/**
 * Network bootstrap step of FairyApplication. Everything it is known to need is already in place when
 * it runs (TLS compat, AppDns with the node hosts, the API failover interceptor), so it sets up
 * nothing further.
 */
public final class NetworkSetup {

    private NetworkSetup() {
    }

    public static void init(Context context) {
    }
}
