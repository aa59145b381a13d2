package com.fensavel.gael_choferes;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** What the tests share: the dispatch-server stand-in on the app's port, and bounded waits on the main looper. */
final class StandIn {
    private StandIn() {
    }

    /** The stand-in with the users of stubs/server/users.txt, on the port the app's setting names. */
    static DispatchServer server() {
        return new DispatchServer(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.server_port),
                Path.of("stubs/server/users.txt"));
    }

    /** Turns the phone's Bluetooth on with one paired device at mac; the serial-port socket a link to it gets (Robolectric gives every link the same one). */
    static BluetoothSocket pairedDevice(String mac) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Waits up to 10 s for the condition, running what the main looper has due. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** Waits for the condition while the main looper's clock also moves on, 100 ms a step (the screens' timers run). */
    static boolean awaitClock(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return condition.getAsBoolean();
    }
}
