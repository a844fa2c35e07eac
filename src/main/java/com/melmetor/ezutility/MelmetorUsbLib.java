/*
 * Drives a USB device through Android's UsbManager. Commands are cut into 8-byte reports, queued,
 * and sent one at a time as class control transfers, while a background thread polls the interrupt
 * IN endpoint for replies. WriteUSB queues a command and, when no transfer is running, opens the
 * device, claims its second interface, starts the read thread and sends the first report. The read
 * thread sends each further report when the device acknowledges, when a reply frame contains a
 * write status, or when reads go idle. It also assembles reply frames and hands them to the
 * OnResponse callback. The queue, isTransmitting, conn and the progress fields are shared between
 * the caller's thread and the read thread.
 */
package com.melmetor.ezutility;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MelmetorUsbLib {
    /**
     * Each of these patterns is exactly 8 bytes, so WriteUSB would queue it as a single report
     * with no 0xFF padding.
     */
    static byte[] READ_OK = {0x52, 0x65, 0x61, 0x64, 0x20, 0x4f, 0x4b, 0x21};
    static byte[] TRANSNOW = {0x54, 0x52, 0x41, 0x4E, 0x53, 0x4E, 0x4F, 0x57};
    static byte[] BUZZERON = {0x42, 0x55, 0x5a, 0x5a, 0x45, 0x52, 0x4f, 0x4E};

    /**
     * Percentage of reply frames received for the current counted reply. Only the read thread sets
     * it.
     */
    public int readProgress = 0;
    /**
     * Number of reports still queued right after the read thread sends one, so it counts down to 0
     * as a multi-report command goes out.
     */
    public int writeProgress = 0;
    /**
     * Action of the broadcast PendingIntent given to requestPermission; a receiver registered for
     * this action gets the user's answer.
     */
    public static final String ACTION_USB_PERMISSION = "EZ.USB.OTG";
    Activity activity;
    /**
     * Invoked on the read thread rather than the main thread, so any UI work done in it has to be
     * posted to the main thread.
     */
    OnResponse mCallback;

    public interface OnResponse {
        void onResponse(byte[] buffer);
    }

    /**
     * The activity is used for every UsbManager lookup, the permission PendingIntents and the
     * toasts.
     */
    public MelmetorUsbLib(Activity activity) {
        isTransmitting = false;
        this.activity = activity;
    }

    public void setOnResponse(OnResponse mCallBack) {
        this.mCallback = mCallBack;
    }

    /**
     * Looks only at the first device the map yields. It returns true if permission is already
     * held; otherwise it asks the user and returns false at once, so true only comes on a later
     * call after permission is granted. An empty device list gives false.
     */
    public boolean isDeviceExist() {
        UsbManager mUsbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            Log.i(TAG2, "vid:" + device.getVendorId() + "   pid:" + device.getProductId() + "   " + device.getDeviceName());
            UsbDevice mUsbDevice = device;
            if (!mUsbManager.hasPermission(mUsbDevice)) {
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT);
                mUsbManager.requestPermission(device, mPermissionIntent);
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    boolean isCancelIO = false;

    /**
     * Sets a flag that the poll loop reads: a partial frame without the end byte then goes to the
     * callback instead of being acked. WriteUSB clears the flag when it starts a new transfer.
     */
    public void cancelIO() {
        isCancelIO = true;
    }

    /**
     * A 20-byte command becomes three reports: two full ones and one with 4 data bytes followed by
     * four 0xFF. Commands shorter than 8 bytes are not queued. Returns -1 when nothing is queued,
     * or when no device has permission; the first report then goes back to the queue for the next
     * call.
     */
    public int WriteUSB(byte[] outbuffer) {
        // The retry loop below runs exactly once (tryCount 0 only).
        int tryCount;

        Log.d(TAG2, "WriteUSB");
        Log.d(TAG2, "write2 src" + outbuffer.length + ":" + new String(outbuffer));
        byte[] output_bytes = new byte[8];
        if (outbuffer.length >= 8) {
            // queue the command as 8-byte reports, padded with 0xFF
            Arrays.fill(output_bytes, (byte) 0xFF);
            ByteArrayInputStream os = new ByteArrayInputStream(outbuffer);
            int n;
            while ((n = os.read(output_bytes, 0, 8)) > 0) {
                Log.d(TAG2, "write2 split :" + n + ":: " + new String(output_bytes) + " total=" + inputs_bytes.size());
                inputs_bytes.add(Arrays.copyOf(output_bytes, 8));
                Arrays.fill(output_bytes, (byte) 0xFF);
            }
            try {
                os.close();
            } catch (Exception io) {

            }
        }
        // A running read thread drains the queue itself as acks and replies arrive, so the new
        // reports just wait there and 0 is returned.
        if (isTransmitting && conn != null) {
            return 0;
        } else {
            if (inputs_bytes.isEmpty()) {
                return -1;
            }
            output_bytes = Arrays.copyOf(inputs_bytes.get(0), 8);
            Log.d(TAG2, ">> + Write new cmd (first)" + new String(output_bytes));
            inputs_bytes.remove(0);
            // Set before the device is opened; together with a non-null conn, it makes later calls
            // only queue their reports.
            isTransmitting = true;

            isCancelIO = false;
            UsbDevice mUsbDevice = null;
            boolean sent = false;
            for (tryCount = 0; tryCount < 1; tryCount++) {
                try {
                    Log.d(TAG2, "initusb");
                    UsbManager mUsbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
                    HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                    // Every device in the map is visited. Each one without permission gets a
                    // request, each one with permission is opened and sent this same first report,
                    // and conn keeps the last connection opened.
                    for (UsbDevice device : deviceList.values()) {
                        Log.i(TAG2, "vid:" + device.getVendorId() + "   pid:" + device.getProductId() + "   " + device.getDeviceName());
                        mUsbDevice = device;

                        if (!mUsbManager.hasPermission(mUsbDevice)) {
                            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT);
                            mUsbManager.requestPermission(device, mPermissionIntent);
                        } else {
                            isTransmitting = true;
                            conn = mUsbManager.openDevice(mUsbDevice);

                            // USB_getInterface yields the interface at index 1 or null; force=true
                            // lets claimInterface detach a kernel driver holding it.
                            UsbInterface mInterface = USB_getInterface(mUsbDevice);
                            if (mInterface != null) {
                                if (!conn.claimInterface(mInterface, true)) {
                                    isTransmitting = false;
                                    Log.d(TAG2, "無法開啟連線通道。");
                                    return -1;
                                } else {
                                    Log.d(TAG2, "開啟裝置成功！");
                                }
                            }

                            // Starts the read thread on the interrupt IN endpoint before the first
                            // report goes out, so polling is already running when the device
                            // answers. It throws when there is no such endpoint, and the catch
                            // below turns that into -1.
                            USB_MapEndPoint2Thread(mInterface, conn);

                            byte[] reqBuffer = null;
                            if (output_bytes.length >= 8) {
                                reqBuffer = Arrays.copyOf(output_bytes, output_bytes.length);
                            }
                            // 0x20 | 0x01 | 0x00 = 0x21, a class request, host to device, to an
                            // interface. Request 0x09 with value 0x0300 and index 1 carries the 8
                            // bytes to interface 1, and timeout 0 waits without limit.
                            int requestType = USB_TYPE_CLASS | 0x01 | USB_DIR_OUT;
                            int request = 0x09;
                            int value = 0x0300;
                            int index = 0x01;
                            int timeout = 0;
                            conn.controlTransfer(requestType, request, value, index, reqBuffer, 8, timeout);
                            sent = true;
                        }
                    }
                    // mUsbDevice stays null only when the device map was empty.
                    if (mUsbDevice == null) {
                        Log.e(TAG2, "Device Error");
                        isTransmitting = false;
                        conn.close();
                        return -1;
                    }
                    if (!sent) {
                        // No device has permission yet: the report goes back to the head of the
                        // queue, and the next call starts the transfer again.
                        inputs_bytes.add(0, output_bytes);
                        isTransmitting = false;
                        return -1;
                    }

                } catch (Exception e) {
                    // Any failure, including the endpoint exception, clears isTransmitting so that
                    // the next WriteUSB call starts a transfer again.
                    e.printStackTrace();
                    isTransmitting = false;
                    Log.e(TAG2, "Get HID Device Error");
                    return -1;
                }


            }

            // 0 means the first report went out and the read thread now owns the rest of the
            // queue.
            return 0;
        }
    }

    /**
     * Returns the device's second interface (index 1) and only logs the first. A null device, or
     * one with fewer than two interfaces, gives null.
     */
    private UsbInterface USB_getInterface(UsbDevice mUsbDevice) {
        UsbInterface mInterface = null;
        if (mUsbDevice != null) {
            int interfaceCounts = mUsbDevice.getInterfaceCount();
            Log.i(TAG2, "interfaceCounts : " + interfaceCounts);
            for (int i = 0; i < mUsbDevice.getInterfaceCount(); i++) {
                UsbInterface intf = mUsbDevice.getInterface(i);
                if (i == 0) {
                    Log.i(TAG2, "成功獲得裝置介面:1" + intf.getId());
                }
                if (i == 1) {
                    mInterface = intf;
                    Log.i(TAG2, "成功獲得裝置介面:2" + mInterface.getId());
                }

            }
        } else {
            Log.e(TAG2, "未連線裝置！");
        }
        return mInterface;
    }

    /**
     * Connection shared by WriteUSB and the read thread; the poll loop closes it when it ends.
     */
    UsbDeviceConnection conn = null;

    /**
     * Starts one UsbReadThread, handing it conn, for each interrupt IN endpoint of the interface,
     * and only logs the other endpoints. It returns the last such endpoint and throws
     * IllegalArgumentException when there is none.
     */
    private UsbEndpoint USB_MapEndPoint2Thread(UsbInterface mInterface, UsbDeviceConnection conn) {
        boolean gotControl = false;
        boolean gotBulk = false;
        boolean gotInt_out = false;
        boolean gotInt_in = false;
        UsbEndpoint epIntIn = null;


        for (int index = 0; index < mInterface.getEndpointCount(); index++) {
            UsbEndpoint ep = mInterface.getEndpoint(index);

            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                Log.d(TAG2, "設定 BULK ENDPOINT！");
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {

                }

            }

            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_CONTROL) {

                Log.d(TAG2, "設定 CONTROL ENDPOINT！");
            }

            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    Log.d(TAG2, "設定 INT ENDPOINT！ OUT");

                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    Log.d(TAG2, "設定 INT ENDPOINT！IN");


                    epIntIn = ep;
                    usbReadThread = new UsbReadThread(epIntIn, conn);
                    usbReadThread.start();


                }

            }
        }

        if (!gotControl && !gotBulk && !gotInt_out && !gotInt_in && epIntIn == null) {

            Log.d(TAG2, "端點有問題");
            throw new IllegalArgumentException("not endpoint is founded!");
        }
        if (epIntIn == null) {
            isTransmitting = false;
        }
        return epIntIn;

    }

    /**
     * Holds the most recently started read thread.
     */
    UsbReadThread usbReadThread = null;

    /**
     * Runs the poll loop on its own thread; run returns once the loop has ended and closed conn.
     */
    public class UsbReadThread extends Thread {
        UsbEndpoint epIn = null;

        UsbReadThread(UsbEndpoint ep, UsbDeviceConnection connection) {
            epIn = ep;
            // UsbReadThread has no conn field of its own, so this assigns the outer
            // MelmetorUsbLib.conn.
            conn = connection;

        }

        public void run() {
            if (receiveMessageFromEndpoint_poll(epIn, conn) == false) {
                Log.d(TAG2, "usb usbReadThread closed");
            }
        }
    }


    private static String TAG2 = "ezUtil";
    private static final int USB_TYPE_CLASS = (0x01 << 5);
    private static final int USB_DIR_OUT = 0x00;
    /**
     * Each read fills at most the first 8 bytes. The rest stay zero, so recvString's trailing
     * characters never contain 0x7d.
     */
    byte[] recvBuffer = new byte[32];

    void toast(String str) {
        Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Polls the endpoint every 50 ms and, by what arrives, sends the next queued report, collects
     * reply bytes into frames ending at 0x7d, or counts idle reads. It loops until four reads in a
     * row time out with nothing queued, then ends the transfer.
     */
    private boolean receiveMessageFromEndpoint_poll(UsbEndpoint epIntIn, UsbDeviceConnection conn) {
        int i = 0;
        int ret = 0;

        String recvString;

        // Collects reply bytes across reads until a read holds the end byte 0x7d.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Number of the frame expected next within a counted reply; it starts at 1.
        int iAns = 1;


        // Counts data reads over the thread's whole life and is never reset, so only the first
        // data read can trigger the reset below.
        int end = 0;

        if (epIntIn != null) {

            int len = 8;


            while (true) {
                recvBuffer[0] = 0;
                recvBuffer[1] = 0;


                // A timeout or error gives a negative ret, which leads to the idle branch.
                ret = conn.bulkTransfer(epIntIn, recvBuffer, len, 50);


                // Ack report sent back to the device after each data read: 0x06 followed by seven
                // 0xFF, the same pattern the device's own ack carries.
                byte[] reqBuffer = {0x06, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};


                recvString = new String(recvBuffer);
                Log.d(TAG2, "read " + i + "   ret=" + ret);
                // Bytes 0 and 1 were zeroed before the read, so a read shorter than two bytes
                // cannot match left-over ack bytes.
                if (ret >= 0 && recvBuffer[0] == 6 && recvBuffer[1] == (byte) 0xff) {
                    // ACK from the device: send the next queued report
                    Log.d(TAG2, "ACK(06)");

                    if (inputs_bytes.size() > 0) {

                        byte[] output_bytes = inputs_bytes.get(0);
                        inputs_bytes.remove(0);
                        writeProgress = inputs_bytes.size();
                        if (output_bytes.length >= 8) {
                            byte[] reqBuffer2 = Arrays.copyOf(output_bytes, 8);
                            Log.d(TAG2, ">> -Write new cmd " + new String(output_bytes));

                            int requestType = USB_TYPE_CLASS | 0x01 | USB_DIR_OUT;
                            int request = 0x09;
                            int value = 0x0300;
                            int index = 0x01;
                            int timeout = 0;
                            conn.controlTransfer(requestType, request, value, index, reqBuffer2, 8, timeout);
                        }
                    }
                } else {

                    if (ret >= 0) {
                        // Only on the thread's first data read: if it does not begin with 0x7b,
                        // anything buffered is dropped.
                        if (end == 0 && recvBuffer[0] != 0x7b) {

                            os.reset();
                        }
                        end++;

                        i = 0;

                        // Position of the end byte within this read, or -1 if the frame continues
                        // in the next read.
                        int idx = recvString.indexOf((char) 0x7d);
                        Log.d(TAG2, "received epIntIn: " + recvBuffer[0] + "-" + recvBuffer[1] + "-" + recvBuffer[2] + "-" + recvBuffer[3] + "-" + recvBuffer[4] + "-" + recvBuffer[5] + "-" + recvBuffer[6] + "-" + recvBuffer[7]);
                        Log.d(TAG2, "received epIntIn: " + (char) recvBuffer[0] + (char) recvBuffer[1] + (char) recvBuffer[2] + (char) recvBuffer[3] + (char) recvBuffer[4] + (char) recvBuffer[5] + (char) recvBuffer[6] + (char) recvBuffer[7]);

                        if (idx >= 0) {
                            // Keeps bytes 0..idx, so an end byte at index 3 adds 4 bytes; bytes
                            // after the end byte are discarded.
                            os.write(recvBuffer, 0, idx + 1);
                            String resultStr = new String(os.toByteArray());
                            // A frame starting "{M ALL" carries a three-character count at
                            // positions 7-9; for example, "025" makes totalAns 25 and restarts
                            // iAns at 1. A non-numeric count leaves totalAns as it was.
                            if (resultStr.startsWith("{M ALL")) {
                                try {
                                    String txt = resultStr.substring(7, 10);
                                    totalAns = Integer.parseInt(txt);
                                    iAns = 1;
                                } catch (Exception ex) {
                                    Log.d(TAG2, "exception" + ex.toString());
                                }
                            }
                            Log.d(TAG2, "received total = " + (iAns - 1) + ":" + totalAns);
                            Log.d(TAG2, "received restult = " + resultStr);
                            Log.d(TAG2, "received frame = " + end);
                            Log.d(TAG2, "received status = fired!!!");

                            // With totalAns 25, the fifth frame gives 5*100/25 = 20. A count of 0
                            // or 1 reports 100.
                            if (totalAns > 1) {
                                readProgress = iAns * 100 / totalAns;
                            } else {
                                readProgress = 100;
                            }
                            if (mCallback != null) {
                                mCallback.onResponse(os.toByteArray());
                                // WOK or WN anywhere after position 0 releases the next queued
                                // report. The indexOf > 0 test ignores a match at the very start.
                                if (resultStr.indexOf("WOK") > 0 || resultStr.indexOf("WN") > 0) {

                                    if (inputs_bytes.size() > 0) {

                                        byte[] output_bytes = inputs_bytes.get(0);
                                        inputs_bytes.remove(0);
                                        writeProgress = inputs_bytes.size();

                                        if (output_bytes.length >= 8) {

                                            byte[] reqBuffer2 = Arrays.copyOf(output_bytes, 8);
                                            Log.d(TAG2, ">> -Write new cmd " + new String(output_bytes));

                                            int requestType = USB_TYPE_CLASS | 0x01 | USB_DIR_OUT;
                                            int request = 0x09;
                                            int value = 0x0300;
                                            int index = 0x01;
                                            int timeout = 0;
                                            conn.controlTransfer(requestType, request, value, index, reqBuffer2, 8, timeout);
                                        }
                                    }
                                }
                            } else {
                                Log.d(TAG2, "received callback disappear");
                            }
                            // The frame is consumed: the buffer is cleared, the frame number
                            // advances, and the device is acked so it sends the next frame.
                            os.reset();
                            iAns++;

                            conn.controlTransfer(USB_TYPE_CLASS | 0x01 | USB_DIR_OUT, 0x09, 0x0300, 0x01, reqBuffer, 8, 0);

                        } else {
                            // No end byte yet, so all 8 bytes are kept and the device is acked for
                            // the next piece. After cancelIO, the partial bytes go to the callback
                            // instead and no ack is sent.
                            os.write(recvBuffer, 0, 8);

                            if (isCancelIO) {
                                this.mCallback.onResponse(os.toByteArray());
                            } else {
                                conn.controlTransfer(USB_TYPE_CLASS | 0x01 | USB_DIR_OUT, 0x09, 0x0300, 0x01, reqBuffer, 8, 0);
                            }
                        }

                    } else {
                        // Nothing arrived within 50 ms.
                        Log.d(TAG2, "wait i=" + i + " ans" + iAns + ":" + totalAns + "  ret=" + ret);

                        // totalAns falls back to 1 before any frame of a reply completes, or once
                        // all counted frames are in, so a later reply without a count reports 100.
                        if (iAns < 2) {
                            totalAns = 1;
                        }


                        if (iAns >= totalAns) {

                            totalAns = 1;


                        }

                        // after a few idle reads with nothing queued, stop polling
                        if (i > 2 || inputs_bytes.size() > 0) {

                            Log.d(TAG2, "wait inputs byte=" + inputs_bytes.size());
                            // With the link idle and reports queued, the head is sent at once
                            // without waiting for an ack.
                            if (inputs_bytes.size() > 0) {

                                byte[] output_bytes = inputs_bytes.get(0);
                                inputs_bytes.remove(0);
                                writeProgress = inputs_bytes.size();
                                if (output_bytes.length >= 8) {


                                    Log.d(TAG2, ">> + Write new cmd " + new String(output_bytes));

                                    int requestType = USB_TYPE_CLASS | 0x01 | USB_DIR_OUT;
                                    int request = 0x09;
                                    int value = 0x0300;
                                    int index = 0x01;
                                    int timeout = 0;
                                    conn.controlTransfer(requestType, request, value, index, output_bytes, 8, timeout);
                                }
                            } else {
                                break;
                            }

                        }
                        i++;


                    }
                }
            }


        }
        // Clearing isTransmitting and closing conn lets the next WriteUSB open the device again
        // and start a new read thread.
        isTransmitting = false;
        if (conn != null) {
            conn.close();
        }
        return false;
    }

    /**
     * True from the start of a transfer in WriteUSB until the read thread ends or the transfer
     * fails.
     */
    public boolean inTransferring() {
        return isTransmitting;
    }

    boolean isTransmitting = false;
    /**
     * Pending 8-byte reports in FIFO order. Both the caller and the read thread take items from
     * the head, while the caller may still be adding, so the list is synchronized.
     */
    List<byte[]> inputs_bytes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Frame count announced by the last "{M ALL" frame, used as the divisor for readProgress.
     */
    int totalAns = 1;
}
