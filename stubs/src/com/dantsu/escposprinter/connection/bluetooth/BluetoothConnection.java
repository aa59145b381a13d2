// Stand-in for the ESC/POS thermal-printer library's Bluetooth connection
// (com.dantsu.escposprinter.connection.bluetooth), which no registry serves; it also plays the
// printer, the device at the other end: a device paired with the phone accepts the link, and keeps
// every ESC/POS byte it is sent in printer-out.bin and what the paper would show, one printed line
// a line without the control bytes, in printer-out.txt (UTF-8), both in the app's files folder and
// appended to.
package com.dantsu.escposprinter.connection.bluetooth;

import android.app.ActivityThread;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class BluetoothConnection extends DeviceConnection {
    private final BluetoothDevice device;
    private final File binFile, textFile;
    private Charset charset = Charset.forName("windows-1252");

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
        File dir = ActivityThread.currentApplication().getFilesDir();
        this.binFile = new File(dir, "printer-out.bin");
        this.textFile = new File(dir, "printer-out.txt");
    }

    @Override
    public DeviceConnection connect() throws EscPosConnectionException {
        if (this.isConnected()) {
            return this;
        }
        if (!BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(this.device)) {
            throw new EscPosConnectionException("la impresora " + this.device.getAddress() + " no está vinculada");
        }
        try {
            this.binFile.getParentFile().mkdirs();
            this.outputStream = new FileOutputStream(this.binFile, true);
        } catch (IOException e) {
            throw new EscPosConnectionException(e.getMessage());
        }
        return this;
    }

    @Override
    public DeviceConnection disconnect() {
        try {
            if (this.outputStream != null) this.outputStream.close();
        } catch (IOException ignored) {
        }
        this.outputStream = null;
        return this;
    }

    @Override
    public void send() throws EscPosConnectionException {
        byte[] bytes = this.data.toByteArray();
        super.send();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(this.textFile, true), StandardCharsets.UTF_8)) {
            w.write(this.render(bytes));
        } catch (IOException e) {
            throw new EscPosConnectionException(e.getMessage());
        }
    }

    /** What the paper shows: text and line feeds; an image, a QR code and a cut as a bracketed note. */
    private String render(byte[] b) {
        StringBuilder out = new StringBuilder();
        ByteArrayOutputStream run = new ByteArrayOutputStream();
        int i = 0;
        while (i < b.length) {
            int c = b[i] & 0xFF;
            if (c != 0x0A && c != 0x1B && c != 0x1D) {
                run.write(c);
                i++;
                continue;
            }
            out.append(new String(run.toByteArray(), this.charset));
            run.reset();
            if (c == 0x0A) {
                out.append('\n');
                i++;
            } else if (c == 0x1B) {
                int cmd = b[i + 1];
                if (cmd == '@') {
                    i += 2;
                    continue;
                }
                int n = b[i + 2] & 0xFF;
                if (cmd == 't') this.charset = codePage(n);
                if (cmd == 'd') for (int k = 0; k < n; k++) out.append('\n');
                i += 3;
            } else if (b[i + 1] == 'v') {
                int w = (b[i + 4] & 0xFF) + (b[i + 5] & 0xFF) * 256, h = (b[i + 6] & 0xFF) + (b[i + 7] & 0xFF) * 256;
                out.append("[imagen ").append(w * 8).append('x').append(h).append("]\n");
                i += 8 + w * h;
            } else if (b[i + 1] == '(') {
                int len = (b[i + 3] & 0xFF) + (b[i + 4] & 0xFF) * 256;
                if (b[i + 6] == 0x50) out.append("[qr ").append(new String(b, i + 8, len - 3, this.charset)).append("]\n");
                i += 5 + len;
            } else if (b[i + 1] == 'V') {
                out.append("[corte]\n");
                i += (b[i + 2] & 0xFF) >= 65 ? 4 : 3;
            } else {
                i += 3;
            }
        }
        out.append(new String(run.toByteArray(), this.charset));
        return out.toString();
    }

    /** ESC t n: the printer's code pages that the app's charsets use. */
    private static Charset codePage(int n) {
        switch (n) {
            case 0: return Charset.forName("IBM437");
            case 2: return Charset.forName("IBM850");
            default: return Charset.forName("windows-1252");
        }
    }
}
