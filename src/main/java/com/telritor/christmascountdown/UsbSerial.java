package com.telritor.christmascountdown;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * The tree's serial port: a CDC-ACM device, spoken to through the bulk endpoints of its CDC data
 * interface at 115200 8N1.
 */
final class UsbSerial {

    private static final int WRITE_TIMEOUT_MS = 1000;
    // CDC class requests, sent to the control interface.
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CLASS_TO_INTERFACE = 0x21;
    // 115200 baud (little-endian), 1 stop bit, no parity, 8 data bits.
    private static final byte[] LINE_CODING = {0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8};
    // DTR and RTS raised.
    private static final int DTR_RTS = 0x03;

    private final UsbDeviceConnection connection;
    private final UsbInterface data;
    private final UsbEndpoint in;
    private final UsbEndpoint out;

    private UsbSerial(UsbDeviceConnection connection, UsbInterface data) {
        this.connection = connection;
        this.data = data;
        in = endpoint(data, UsbConstants.USB_DIR_IN);
        out = endpoint(data, UsbConstants.USB_DIR_OUT);
    }

    /** A device with a CDC data interface holding bulk in and out endpoints. */
    static boolean isSupported(UsbDevice device) {
        return dataInterface(device) != null;
    }

    static UsbSerial open(UsbManager usb, UsbDevice device) throws IOException {
        UsbInterface data = dataInterface(device);
        if (data == null) throw new IOException("no serial endpoints");
        UsbDeviceConnection connection = usb.openDevice(device);
        if (connection == null) throw new IOException("can't open " + device.getDeviceName());
        if (!connection.claimInterface(data, true)) {
            connection.close();
            throw new IOException("can't claim the serial interface");
        }
        int control = controlInterface(device);
        connection.controlTransfer(CLASS_TO_INTERFACE, SET_LINE_CODING, 0, control,
                LINE_CODING, LINE_CODING.length, WRITE_TIMEOUT_MS);
        connection.controlTransfer(CLASS_TO_INTERFACE, SET_CONTROL_LINE_STATE, DTR_RTS, control,
                null, 0, WRITE_TIMEOUT_MS);
        return new UsbSerial(connection, data);
    }

    /** The bytes read into {@code buffer}, 0 when none came within the timeout. */
    int read(byte[] buffer, int timeoutMs) throws IOException {
        return Math.max(0, connection.bulkTransfer(in, buffer, buffer.length, timeoutMs));
    }

    void write(byte[] bytes) throws IOException {
        int n = connection.bulkTransfer(out, bytes, bytes.length, WRITE_TIMEOUT_MS);
        if (n != bytes.length) throw new IOException("write failed (" + n + " of " + bytes.length + ")");
    }

    void close() {
        connection.releaseInterface(data);
        connection.close();
    }

    private static UsbInterface dataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface f = device.getInterface(i);
            if (f.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                    && endpoint(f, UsbConstants.USB_DIR_IN) != null
                    && endpoint(f, UsbConstants.USB_DIR_OUT) != null) return f;
        }
        return null;
    }

    /** The CDC communication interface's number, where the line requests go; 0 without one. */
    private static int controlInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface f = device.getInterface(i);
            if (f.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) return f.getId();
        }
        return 0;
    }

    private static UsbEndpoint endpoint(UsbInterface f, int direction) {
        for (int i = 0; i < f.getEndpointCount(); i++) {
            UsbEndpoint e = f.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == direction) return e;
        }
        return null;
    }
}
