/*
 * Stand-in for the USB HID barcode reader (a device: not rebuilt, a plain stand-in for running the
 * app in Robolectric). It is plugged into Robolectric's UsbManager with permission granted, and
 * ShadowReaderConnection hands it what the app sends and reads. It holds a setting for every group
 * and item of the app's ReaderCmd table (factory value: the low end of a range, the text of a hex
 * field, the byte count for the length before a hex field), gathers the 0xFF-padded reports into
 * frames, answers each command from the settings it holds, and returns its answers 8 bytes a read.
 */
package com.melmetor.ezutility;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInReader {
    public static final int VENDOR_AND_PRODUCT_ID = 0x111;
    static StandInReader plugged;

    private final String model;
    private final Map<String, Map<String, String[]>> factory = new LinkedHashMap<>();
    private Map<String, Map<String, String[]>> settings;
    private final StringBuilder input = new StringBuilder();
    private final ArrayDeque<byte[]> reads = new ArrayDeque<>();
    /** Every complete frame the reader was sent, in order. */
    public final List<String> received = new ArrayList<>();
    private boolean open;

    /** commands: ReaderCmd rows as "group?nn,field[,field];...". */
    public StandInReader(String model, List<String> commands) {
        this.model = model;
        for (String command : commands) {
            String group = command.substring(0, command.indexOf('?'));
            Map<String, String[]> items = new LinkedHashMap<>();
            for (String section : command.substring(group.length() + 1).split(";")) {
                String[] fields = section.split(",");
                String[] values = new String[fields.length - 1];
                for (int i = 1; i < fields.length; i++) {
                    if (fields[i].startsWith("#")) {
                        values[i - 1] = fields[i].substring(1).isEmpty() ? "" : fields[i];
                        if (i > 1 && !group.startsWith("MS")) {
                            values[i - 2] = "" + values[i - 1].length() / 3;
                        }
                    } else {
                        values[i - 1] = "" + Integer.decode(fields[i].split("~")[0]);
                    }
                }
                items.put(fields[0], values);
            }
            factory.put(group, items);
        }
        settings = copy(factory);
    }

    /**
     * Plugs a reader in, with the groups of the app's database (the app must have loaded it).
     */
    public static StandInReader plugIn(Context context) {
        plugged = new StandInReader("EZ-STAND-IN 1.0", new DataBaseHelperClass(context).getAllCommands());
        UsbInterface keyboard = new UsbInterface(0, 0, "keyboard", UsbConstants.USB_CLASS_HID, 1, 1);
        keyboard.setEndpoints(new Parcelable[0]);
        UsbInterface hid = new UsbInterface(1, 0, "reader", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{keyboard, hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_AND_PRODUCT_ID,
                VENDOR_AND_PRODUCT_ID, 0, 0, 0, "Stand-in", "Barcode reader", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return plugged;
    }

    /** The values the reader holds for an item, e.g. value("MSA01", "01"). */
    public synchronized String[] value(String group, String item) {
        return settings.get(group).get(item).clone();
    }

    public synchronized void set(String group, String item, String... values) {
        settings.get(group).put(item, values);
    }

    synchronized void opened() {
        open = true;
    }

    synchronized void closed() {
        open = false;
    }

    /** A report from the host: a request for the next part of a reply, or part of a command. */
    synchronized void report(byte[] report, int length) {
        if (report[0] == 0x06 && report[1] == (byte) 0xFF) {
            return;
        }
        for (int i = 0; i < length; i++) {
            if (report[i] != (byte) 0xFF) {
                input.append((char) report[i]);
            }
        }
        int end = input.indexOf("}");
        if (end < 0) {
            send(new byte[]{0x06, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
            return;
        }
        String frame = input.substring(Math.max(input.lastIndexOf("{", end), 0), end + 1);
        input.delete(0, end + 1);
        received.add(frame);
        answer(frame.substring(1, frame.length() - 1));
        notifyAll();
    }

    private void answer(String body) {
        switch (body) {
            case "M VER?":
                sendFrame("{M VER=" + model + "}");
                return;
            case "M ALL?":
                sendAll(settings);
                return;
            case "M DEF?":
                sendAll(factory);
                return;
            case "M DEFW":
                settings = copy(factory);
                sendFrame("{M DEFW WOK}");
                return;
            case "M SAVE":
                sendFrame("{M CMD WOK}");
                return;
            default:
                int split = body.indexOf('?');
                String group = split > 0 ? body.substring(0, split) : "M CMD";
                sendFrame("{" + group + (split > 0 && write(group, body.substring(split + 1)) ? " WOK}" : " WN}"));
        }
    }

    /** Stores every section of a write, or none when the group, an item or a count is unknown. */
    private boolean write(String group, String data) {
        Map<String, String[]> items = settings.get(group);
        if (items == null) {
            return false;
        }
        Map<String, String[]> written = new LinkedHashMap<>();
        for (String section : data.split(";")) {
            String[] fields = section.split(",", -1);
            String[] old = items.get(fields[0]);
            if (old == null || old.length != fields.length - 1) {
                return false;
            }
            String[] values = Arrays.copyOfRange(fields, 1, fields.length);
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals("N/A")) {
                    values[i] = "";
                }
            }
            written.put(fields[0], values);
        }
        items.putAll(written);
        return true;
    }

    private void sendAll(Map<String, Map<String, String[]>> values) {
        sendFrame(String.format("{M ALL %03d}", values.size() + 1));
        for (Map.Entry<String, Map<String, String[]>> group : values.entrySet()) {
            List<String> sections = new ArrayList<>();
            for (Map.Entry<String, String[]> item : group.getValue().entrySet()) {
                sections.add(item.getKey() + "," + String.join(",", item.getValue()));
            }
            sendFrame("{" + group.getKey() + "?" + String.join(";", sections) + "}");
        }
    }

    private void sendFrame(String frame) {
        byte[] bytes = frame.getBytes(StandardCharsets.US_ASCII);
        for (int start = 0; start < bytes.length; start += 8) {
            send(Arrays.copyOfRange(bytes, start, start + 8));
        }
    }

    private void send(byte[] read) {
        reads.add(read);
    }

    /** One read of the interrupt IN endpoint: the next 8 bytes, or -1 after the timeout. */
    synchronized int read(byte[] buffer, int length, int timeout) throws InterruptedException {
        long until = System.currentTimeMillis() + timeout;
        while (reads.isEmpty() && System.currentTimeMillis() < until) {
            wait(Math.max(1, until - System.currentTimeMillis()));
        }
        if (reads.isEmpty()) {
            return -1;
        }
        byte[] read = reads.poll();
        int n = Math.min(length, read.length);
        System.arraycopy(read, 0, buffer, 0, n);
        return n;
    }

    /**
     * Lets the app's reader thread and main looper run until the connection is closed and
     * nothing is due within a second, as time passes for a user; it gives up after about 30 s.
     */
    public static void settle() throws InterruptedException {
        for (int quiet = 0, round = 0; quiet < 3 && round < 500; round++) {
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            StandInReader reader = plugged;
            quiet = reader != null && reader.isOpen() ? 0 : quiet + 1;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private synchronized boolean isOpen() {
        return open;
    }

    private static Map<String, Map<String, String[]>> copy(Map<String, Map<String, String[]>> from) {
        Map<String, Map<String, String[]>> to = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String[]>> group : from.entrySet()) {
            to.put(group.getKey(), new LinkedHashMap<>(group.getValue()));
        }
        return to;
    }
}
