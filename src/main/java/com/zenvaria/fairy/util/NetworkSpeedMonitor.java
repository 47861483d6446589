/*
 * Reports download speed every 500 ms. start() records a baseline and schedules the timer task.
 * Each tick turns the change in received kilobytes into KB/s with one decimal and sends it to the
 * handler as a what=100 message whose obj is a String like "13.9 kb/s"; stop() cancels the timer.
 */
package com.zenvaria.fairy.util;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkSpeedMonitor {
    private Context context;
    private Handler handler;
    private long lastRxKb = 0L;
    private long lastTimeMillis = 0L;
    private final Timer timer = new Timer();
    TimerTask speedTask = new TimerTask() {
        @Override
        public void run() {
            NetworkSpeedMonitor.this.reportSpeed();
        }
    };

    public NetworkSpeedMonitor(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    private long readRxKilobytes() {
        int uid = this.context.getApplicationInfo().uid;
        // Returns 0 when the per-uid counter is -1, otherwise the device-wide received total in
        // KB.
        return TrafficStats.getUidRxBytes(uid) == -1L ? 0L : TrafficStats.getTotalRxBytes() / 1024L;
    }

    private void reportSpeed() {
        try {
            long nowRxKb = this.readRxKilobytes();
            long nowTimeMillis = System.currentTimeMillis();
            // Integer math with one truncated decimal: 7 KB over 503 ms gives 7000 / 503 = 13 and
            // (7000 % 503) × 10 / 503 = 4610 / 503 = 9, so "13.9".
            long speedKb = (nowRxKb - this.lastRxKb) * 1000L / (nowTimeMillis - this.lastTimeMillis);
            long speedDecimal = (nowRxKb - this.lastRxKb) * 1000L % (nowTimeMillis - this.lastTimeMillis) * 10L / (nowTimeMillis - this.lastTimeMillis);
            this.lastTimeMillis = nowTimeMillis;
            this.lastRxKb = nowRxKb;
            Message msg = this.handler.obtainMessage();
            msg.what = 100;
            msg.obj = String.valueOf(speedKb) + "." + String.valueOf(speedDecimal) + " kb/s";
            this.handler.sendMessage(msg);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public void start() {
        this.lastRxKb = this.readRxKilobytes();
        this.lastTimeMillis = System.currentTimeMillis();
        timer.schedule(this.speedTask, 500L, 500L);
    }

    public void stop() {
        // A cancelled Timer rejects new tasks, so start() cannot be used again on this instance
        // after stop().
        timer.cancel();
    }
}
