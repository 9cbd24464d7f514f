/*
 * Queues byte packets and hands them one at a time to the subclass's send method on a
 * java.util.Timer thread. start creates the queue and schedules sendNextPending every msInterval
 * milliseconds, starting at once; enqueue adds packets, and stop cancels the timer and discards
 * the queue. enqueue, sendNextPending and stopSending guard the queue with one lock, and enqueue
 * does nothing before start or after stop.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import com.Welrerio.LEDBluetoothV2.Common.AppLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class TimedCommandSender {
    public static int queryInterval = 60;
    public ArrayList<byte[]> pendingPackets;
    Timer timer;
    int maxPending;
    private Object lock = new Object();

    public TimedCommandSender() {
        this.maxPending = 4;
    }

    /**
     * Takes the oldest packet, because enqueue inserts at index 0 and this removes from the end.
     * The packet is removed even when send throws and the exception is dropped, so a failed packet
     * is not retried. send runs while the lock is held, so enqueue waits until it returns.
     */
    private void sendNextPending() {
        synchronized (this.lock) {
            if (this.pendingPackets == null) {
                return;
            }
            int lastIndex = this.pendingPackets.size() - 1;
            if (lastIndex >= 0) {
                byte[] packet = this.pendingPackets.get(lastIndex);
                try {
                    send(packet);
                } catch (Exception e) {
                }
                this.pendingPackets.remove(lastIndex);
            }
        }
    }

    public abstract void send(byte[] packet);

    private void stopSending() {
        AppLog.log("warit in stopSendQuery");
        synchronized (this.lock) {
            AppLog.log("in stopSendQuery");
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            if (this.pendingPackets != null) {
                this.pendingPackets.clear();
                this.pendingPackets = null;
            }
            AppLog.log("out stopSendQuery");
        }
    }

    public void stop() {
        stopSending();
        AppLog.log("stopSendQuery");
    }

    /**
     * Replaces the timer and the queue without cancelling an earlier timer, so a restart needs
     * stop first.
     */
    public void start(int msInterval, int maxPending) {
        this.maxPending = maxPending;
        this.timer = new Timer();
        this.pendingPackets = new ArrayList<>();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimedCommandSender.this.sendNextPending();
            }
        }, 0L, msInterval);
    }

    public void enqueue(byte[] packet) {
        synchronized (this.lock) {
            if (this.pendingPackets == null) {
                return;
            }
            // When the queue is full the whole backlog is dropped, not just the oldest packet;
            // with maxPending 4, a fifth packet that arrives before any send leaves only that
            // fifth packet queued.
            if (this.pendingPackets.size() >= this.maxPending) {
                this.pendingPackets.clear();
            }
            this.pendingPackets.add(0, packet);
        }
    }
}
