/*
 * Answers the app's OBD requests through Robolectric's shadow Bluetooth socket, then waits for the
 * GPS status screen to show the values the app polled. A background thread reads each request line
 * the app writes, up to a carriage return, and writes back the matching reply. The app's polling
 * and the screen therefore run against the socket as they would against a real adapter. The
 * NetService2 statics the test sets are cleared before the assertions run.
 */
package com.fensavel.gael_choferes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ObdTest {

    @Test
    public void gpsStatusShowsTheReadingsPolledFromTheObdUnit() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        BluetoothSocket socket = StandIn.pairedDevice("66:77:88:99:AA:BB");
        // A stand-in ELM327: answers each request line as an adapter with spaces on and echo off does.
        Map<String, String> answers = new HashMap<>();
        answers.put("ATRV", "12.6V");
        answers.put("010C", "41 0C 0D 48");   // (13*256+72)/4 = 850 rpm
        answers.put("010D", "41 0D 32");      // 50 km/h
        answers.put("0105", "41 05 7B");      // 123-40 = 83 °C
        answers.put("0101", "41 01 81 07 65 04");
        // The 0101 and 03 replies are what the asserts below expect to see as ENCENDIDO, a fault
        // count of 1 and the code P0133.
        answers.put("03", "43 01 33 00 00 00 00");
        // The sink yields the bytes the app writes to the socket; whatever is written to the
        // feeder is what the app reads back.
        InputStream requests = shadowOf(socket).getOutputStreamSink();
        OutputStream replies = shadowOf(socket).getInputStreamFeeder();
        Thread elm = new Thread(() -> {
            try {
                StringBuilder req = new StringBuilder();
                // Runs until the stream ends or throws. A request with no entry in the map is
                // answered NO DATA.
                for (int c; (c = requests.read()) >= 0; )
                    if (c != '\r') req.append((char) c);
                    else {
                        // Each reply ends with carriage returns and a > prompt, and the buffer is
                        // then cleared for the next request.
                        replies.write((answers.getOrDefault(req.toString(), "NO DATA") + "\r\r>").getBytes(StandardCharsets.US_ASCII));
                        replies.flush();
                        req.setLength(0);
                    }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive if the socket never closes.
        elm.setDaemon(true);
        elm.start();

        NetService2.activeVehicleCode = "";
        NetService2.btMacObd = "66:77:88:99:AA:BB";
        NetService2.startBtSupervisor(context);
        NetService2.locator = new GpsLocator(context);
        Activ_GPS_Status status = Robolectric.buildActivity(Activ_GPS_Status.class).setup().get();
        TextView extra = status.findViewById(R.id.extra_1);
        // Up to 400 tries of 25 ms, about 10 s. Idling the main looper on each try runs whatever
        // has been posted to the main thread, where the screen's views change. The fault count is
        // the text waited on.
        for (int i = 0; i < 400 && !extra.getText().toString().contains("Conteo de fallos: 1"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String shown = extra.getText().toString();
        // Shared state is cleared before asserting, so a failed assert does not leave the link or
        // the locator to later tests.
        NetService2.btMacObd = "";
        NetService2.closeSecondarySocket();
        NetService2.locator = null;
        assertTrue(shown, shown.contains("Voltaje: 12.6V") && shown.contains("RPM: 850") && shown.contains("Velocidad: 50 Km/H")
                && shown.contains("Temp: 83ºC") && shown.contains("ENCENDIDO") && shown.contains("Conteo de fallos: 1"));
        // The failure message is the fault code text itself.
        assertTrue(NetService2.TimerState.faultCodes, NetService2.TimerState.faultCodes.equals("P0133"));
    }
}
