/*
 * Runs a channel scan on one BLE client and reports its results through ScanCallback. start
 * registers the scanner as an observer of the client and then sends a start command, while stop
 * sends an abort command and unregisters. update matches incoming reply frames by their fixed
 * bytes and posts found channels, progress and the end of the scan to handler. handler collects
 * the channels and calls the callback on the thread whose looper was current when the scanner was
 * built. Set the callback before start so that errors and results reach it.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import android.os.Handler;
import android.os.Message;

import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.ObserversMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import smb.bytes.ByteConvert;

public class FmChannelScanner implements Observer {
    BLEPeripheralClient client;
    /**
     * Replaced with a new list on each start and null before the first one.
     */
    ArrayList<Integer> foundChannels;

    public void setCallback(ScanCallback callback) {
        this.callback = callback;
    }

    ScanCallback callback;


    public FmChannelScanner(BLEPeripheralClient client) {
        this.client = client;
    }

    public void start() {
        try {
            foundChannels = new ArrayList<Integer>();
            // The observer is added before the command is sent, so the first reply cannot be
            // missed.
            client.addObserver(this);
            byte[] cmd = new byte[]{(byte) 0X83, (byte) 0X01, (byte) 0X38};
            client.sendData(cmd);
            AppLog.debug("SMB", "FMChannelScaner startScan sendData:" + ByteConvert.bytesToHex(cmd));
        } catch (Exception e) {
            e.printStackTrace();
            // After a failed send the observer is removed, so no later reply reaches this scanner.
            client.deleteObserver(this);
            if (callback != null) {
                callback.onError();
            }
        }
    }

    /**
     * The observer is removed whether or not sending the abort command throws.
     */
    public void stop() {
        try {
            byte[] cmd = new byte[]{(byte) 0X84, (byte) 0X01, (byte) 0X48};
            client.sendData(cmd);
            AppLog.debug("SMB", "FMChannelScaner abort sendData:" + ByteConvert.bytesToHex(cmd));
            client.deleteObserver(this);
        } catch (Exception e) {
            e.printStackTrace();
            client.deleteObserver(this);
            if (callback != null) {
                callback.onError();
            }
        }

    }

    @Override
    public void update(Observable observable, Object object) {
        ObserversMessage msg = (ObserversMessage) object;
        AppLog.debug("SMB", "FMChannelScaner update data:" + (msg == null ? null : ByteConvert.bytesToHex(msg.data)));
        Message message;
        if (msg != null) {
            // Only messages with what 0 carry reply frames; other kinds are ignored.
            switch (msg.what) {
                case 0:
                    if (msg.data == null) return;

                    // 查找FM频道
                    if (msg.data.length >= 6 && msg.data[0] == (byte) 0X86 && msg.data[5] == (byte) 0X68) {
                        // Bytes 1 to 4 are reversed into result before conversion, so data[4]
                        // becomes the first byte given to bytesToInt.
                        byte[] result = new byte[]{msg.data[4], msg.data[3], msg.data[2], msg.data[1]};//高语言在前低字节在后，注意左移右移不同符号的计算
                        Integer channel = ByteConvert.bytesToInt(result);
                        AppLog.debug("SMB", "FMChannelScaner FM频道:" + channel);
                        message = handler.obtainMessage(0);
                        message.arg1 = channel;
                        handler.sendMessage(message);
                    } else if (msg.data.length >= 3 && msg.data[0] == (byte) 0X82 && msg.data[2] == (byte) 0X28)//查找完FM频道,最后一条回复消息
                    {
                        message = handler.obtainMessage(1);
                        handler.sendMessage(message);
                        // The observer is removed here on the client's thread, but the finish
                        // message is queued after any channel messages already posted, so
                        // onScanFinished sees every found channel.
                        client.deleteObserver(this);
                    } else if (msg.data.length >= 3 && msg.data[0] == (byte) 0X83 && msg.data[2] == (byte) 0X38) {
                        // The masked byte over 100, e.g. 0x32 gives 50 and so 0.5f, and 0xC8 gives
                        // 200 and so 2.0f; no clamping is done.
                        Float progress = (msg.data[1] & 0xff) / 100f;
                        message = handler.obtainMessage(2);
                        message.obj = progress;
                        handler.sendMessage(message);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The no-argument Handler binds to the constructing thread's looper, so the scanner must be
     * built on a thread that has one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Integer channel = msg.arg1;
                    // The same list is handed to onScanFinished, so callers get the live list,
                    // which the next start replaces.
                    foundChannels.add(channel);
                    if (callback != null) {
                        callback.onChannelFound(FmChannelScanner.this, channel);
                    }
                    break;
                case 1:
                    if (callback != null) {
                        callback.onScanFinished(FmChannelScanner.this, foundChannels);
                    }
                    break;
                case 2:
                    Float progress = (Float) msg.obj;
                    if (callback != null) {
                        callback.onProgress(FmChannelScanner.this, progress);
                    }
                default:
                    break;

            }
        }
    };


    /**
     * Found, progress and finished callbacks run on the handler's thread, while onError runs on
     * whichever thread called start or stop.
     */
    public interface ScanCallback {
        void onChannelFound(FmChannelScanner scanner, Integer channel);

        void onProgress(FmChannelScanner scanner, float progress);

        void onScanFinished(FmChannelScanner scanner, ArrayList<Integer> channels);

        void onError();
    }
}
