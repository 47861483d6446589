/*
 * Keeps the process's traffic off proxies and, on API 21 and above, pins it to a chosen non-VPN
 * network while a VPN is up. initialize saves the original default ProxySelector, then
 * applyProxySettings installs the direct-only selector, registers a connectivity callback and runs
 * a first bind. Every callback event goes through requestRebind to scheduleRebind, which collapses
 * bursts into one bindBestNetwork run on the main thread. appContext, boundNetwork and
 * networkBound are static state shared by these paths, and the proxy and binding paths do nothing
 * until initialize has set appContext.
 */
package com.zenvaria.fairy.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * 仅针对网络代理的策略：
 * 1. 监听网络变化；
 * 2. 重写ProxySelector的默认实现；
 * 3. VPN连接时绑定Process到指定网络；
 */
public final class NetworkProxyBinder {

    private static final String LOG_TAG = "DirectNet";

    /**
     * The application context is stored, so no activity is retained by this static field.
     */
    private static Context appContext;
    /**
     * Captured only on the first initialize call. A later call therefore does not capture the
     * direct selector that applyProxySettings already installed.
     */
    private static ProxySelector originalSelector;
    /**
     * Non-null only after registration succeeded; it prevents a second registration.
     */
    private static Object networkCallback;

    /**
     * Set to false after a successful bind. It is set to true only when binding to a non-null
     * target failed, and usesVpn requires it to be true.
     */
    private static volatile boolean networkBound;
    /**
     * The network the process is currently bound to, or null when unbound; bindBestNetwork
     * compares against it to skip redundant binds.
     */
    private static volatile Object boundNetwork;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 所有请求均直连，不走代理
    private static final ProxySelector vpnProxySelector = new ProxySelector() {
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }

        public List<Proxy> select(URI uri) {
            return Collections.singletonList(Proxy.NO_PROXY);
        }
    };

    /**
     * A single instance lets removeCallbacks cancel a pending rebind before a new one is posted.
     */
    private static final Runnable rebindRunnable = new Runnable() {
        public void run() {
            refreshNetworkBinding();
        }
    };

    private NetworkProxyBinder() {
    }

    /**
     * Callback entry point; the bind itself is delayed and coalesced.
     */
    static void requestRebind() {
        scheduleRebind();
    }

    /**
     * Runs the bind immediately on the calling thread.
     */
    static void refreshNetworkBinding() {
        bindBestNetwork();
    }

    /**
     * Because isProxyEnabled returns true, the direct selector is installed. A failure from
     * setDefault is swallowed, so callback registration and binding still run.
     */
    private static void applyProxySettings() {
        Context ctx = appContext;
        if (ctx == null) return;

        boolean proxyEnabled = isProxyEnabled(ctx);

        try {
            ProxySelector.setDefault(proxyEnabled ? vpnProxySelector : originalSelector);
        } catch (Throwable t) {
            new StringBuilder().append("set proxy selector failed: ").append(t);
        }

        if (Build.VERSION.SDK_INT >= 21) {
            registerNetworkCallback();
            bindBestNetwork();
        }
    }

    /**
     * API 23 and above use bindProcessToNetwork, while API 21 and 22 use setProcessDefaultNetwork.
     * A null network clears the binding, and any throwable yields false.
     */
    @TargetApi(21)
    private static boolean bindProcess(ConnectivityManager cm, Network network) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                return cm.bindProcessToNetwork(network);
            }

            return ConnectivityManager.setProcessDefaultNetwork(network);
        } catch (Throwable t) {
            new StringBuilder().append("bind failed: ").append(t);
        }
        return false;
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();

        if (originalSelector == null) {
            originalSelector = ProxySelector.getDefault();
        }

        applyProxySettings();
    }

    /**
     * Returns true for every context, so callers always take the proxy-enabled branch.
     */
    public static boolean isProxyEnabled(Context context) {
        return true;
    }

    /**
     * On API 21 and above this checks every network for a VPN transport. Older releases scan for
     * up interfaces whose names start with tun or ppp. Any exception yields false.
     */
    public static boolean hasVpnInterface(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = cm.getAllNetworks();
                for (Network network : networks) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        return true;
                    }
                }

                return false;
            }

            Enumeration<NetworkInterface> interfaces =
                NetworkInterface.getNetworkInterfaces();

            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                String name = networkInterface.getName();

                if (networkInterface.isUp() && name != null) {
                    if (name.startsWith("tun") || name.startsWith("ppp")) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    public static boolean usesVpn() {
        Context ctx = appContext;

        // True requires initialize to have run, networkBound to be set and a VPN to be present.
        if (ctx == null || !isProxyEnabled(ctx) || !networkBound) return false;

        return hasVpnInterface(appContext);
    }

    /**
     * Synchronized so the direct call from applyProxySettings and the delayed one cannot
     * interleave. VPN networks are skipped but flagged. Among other internet-capable networks,
     * ethernet scores 3, wifi 2, cellular 1 and any other transport 0, and because the comparison
     * is strict the first network wins ties. For example, with wifi, cellular and a VPN up, wifi
     * is bound.
     */
    @TargetApi(21)
    private static synchronized void bindBestNetwork() {
        if (appContext == null || Build.VERSION.SDK_INT < 21) return;

        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);

            boolean proxyEnabled = isProxyEnabled(appContext);
            Network target = null;
            boolean hasVpn = false;

            if (proxyEnabled) {
                int bestScore = -1;

                for (Network n : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                    if (caps == null) continue;

                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        hasVpn = true;
                        continue;
                    }

                    if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;

                    int s = 0;

                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        s = 3;
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        s = 2;
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        s = 1;
                    }

                    if (s > bestScore) {
                        bestScore = s;
                        target = n;
                    }
                }

                // With no VPN present nothing is pinned, so a null target unbinds the process.
                if (!hasVpn) target = null;
            }

            // Returns when the target equals the current binding, including when both are null, so
            // repeated callbacks do not rebind.
            if (target == null ? (boundNetwork == null) : target.equals(boundNetwork)) return;

            boolean ok = bindProcess(cm, target);
            if (ok) {
                boundNetwork = target;
                networkBound = false;
            } else {
                bindProcess(cm, null);
                boundNetwork = null;
                networkBound = target != null;
            }

            new StringBuilder().append("vpn=").append(hasVpn).append(" bind=").append(target)
                .append(" ok=").append(ok);

        } catch (Throwable t) {
            new StringBuilder().append("rebind failed: ").append(t);
        }
    }

    @TargetApi(21)
    private static void registerNetworkCallback() {
        if (networkCallback != null) return;

        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);

            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                public void onAvailable(Network network) {
                    NetworkProxyBinder.requestRebind();
                }

                public void onLost(Network network) {
                    NetworkProxyBinder.requestRebind();
                }

                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    NetworkProxyBinder.requestRebind();
                }
            };
            // Removing NOT_VPN widens the request to include VPN networks, so a VPN coming or
            // going also triggers a rebind.
            NetworkRequest request =
                new NetworkRequest.Builder().removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .build();

            cm.registerNetworkCallback(request, callback);
            // The field is set only after registration succeeds, so a failed attempt is retried on
            // the next applyProxySettings.
            networkCallback = callback;

        } catch (Throwable t) {
            new StringBuilder().append("register callback failed: ").append(t);
        }
    }

    private static void scheduleRebind() {
        // Removing before posting means a burst of events arriving within 500 ms produces one
        // bind, 500 ms after the last event.
        mainHandler.removeCallbacks(rebindRunnable);
        mainHandler.postDelayed(rebindRunnable, 500);
    }
}
