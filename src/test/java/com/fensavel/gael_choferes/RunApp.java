/*
 * Runs the whole app under Robolectric as a scripted session. It pairs Bluetooth devices from the
 * paired property, starts the launcher activity, then carries out each step of the steps property
 * and pumps the main looper for half a second after each one. The back stack is kept by hand in
 * stack, with requestCodes beside it. pump handles started services and activities, finished
 * activities, permission requests and GPS positions. The run ends with a PNG of the screen and a
 * copy of any printer output the app wrote.
 */
package com.fensavel.gael_choferes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Runs the app in its host here, Robolectric, as Android would: the launcher activity from the
 * manifest, the services and activities it starts, the main looper in real time. Not a test:
 * surefire runs it only when named (README, "Start the app"). Properties: steps (';'-separated:
 * wait S, click ID, long ID, slide ID, pick LIST N, type ID TEXT, menu ITEM, yes, no, back, dump,
 * shot FILE),
 * png, paired
 * (Bluetooth devices, "name=MAC,...") and fix (the position "lat,lon" the phone's GPS reports
 * each second).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class RunApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The top activity sits at the head: start pushes there, so iteration runs from top to bottom.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Holds one code per entry of stack, in the same order; -1 marks an activity that was not
     * started for a result.
     */
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    /**
     * One Service per class name, built the first time an Intent names it and reused after that.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Compared by reference, so each permission request is answered only once.
     */
    private ShadowActivity.PermissionsRequest lastAsked;
    /**
     * Holds two numbers when the property is set; the empty default splits into one empty item,
     * which turns the GPS feed off.
     */
    private final String[] fix = System.getProperty("fix", "").split(",");
    /**
     * Starts at 0, so the first pump sends a position at once.
     */
    private long lastFix;

    @Test
    public void run() throws Exception {
        pairDevices(System.getProperty("paired", ""));
        // The root activity gets -1, and finishDone never removes the only remaining entry.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        for (String step : System.getProperty("steps", "wait 8").split(";")) {
            // A limit of 3 keeps the rest of the step, spaces included, in w[2] for type.
            String[] w = step.trim().split(" ", 3);
            System.out.println("step: " + step.trim());
            switch (w[0]) {
                case "wait": pump(Double.parseDouble(w[1])); break;
                case "click": view(w[1]).performClick(); break;
                case "long": view(w[1]).performLongClick(); break;
                case "slide": OffersTest.slide(view(w[1])); break;
                case "back": top().onBackPressed(); break;
                case "pick": ((AdapterView<?>) view(w[1])).performItemClick(null, Integer.parseInt(w[2]), 0); break;
                case "type": ((TextView) view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
                case "menu": shadowOf(top()).clickMenuItem(id(w[1], "id")); break;
                case "yes": case "no": dialogButton(w[0].equals("yes") ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE); break;
                case "dump": dump(root(), ""); break;
                case "shot": shot(w[1]); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            // Half a second of pumping after each step lets its effects happen.
            pump(0.5);
        }
        shot(System.getProperty("png", "target/screen.png"));
        File printed = new File(app.getFilesDir(), "printer-out.txt");
        if (printed.exists()) {
            Files.copy(printed.toPath(), Path.of("target/printer-out.txt"), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("printer: " + new File("target/printer-out.txt").getAbsolutePath());
        }
    }

    /** Bluetooth devices paired with this phone, "name=MAC,...": printers, the supervisor, the OBD unit. */
    private void pairDevices(String paired) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new HashSet<>();
        // Items without = are skipped, so the empty default pairs nothing but still turns the
        // adapter on with an empty bonded set.
        for (String d : paired.split(",")) {
            if (!d.contains("=")) continue;
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(d.substring(d.indexOf('=') + 1));
            shadowOf(device).setName(d.substring(0, d.indexOf('=')));
            // Every paired device gets this same class, built by reflection through the int
            // constructor.
            shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                    ReflectionHelpers.ClassParameter.from(int.class, 0x0680)));   // imaging: printer
            devices.add(device);
        }
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(devices);
    }

    private Activity top() {
        // peek gives null on an empty stack, so this needs start to have pushed an activity first.
        return stack.peek().get();
    }

    /** Runs the main looper in real time, starting what the app asks Android to start. */
    private void pump(double seconds) throws Exception {
        // The body runs at least once, even for wait 0.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            Intent i;
            // Robolectric only records what the app starts, so each recorded service Intent is
            // turned into a Service here; startId is the number of services built so far.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                Service s = services.get(name);
                if (s == null) {
                    services.put(name, s = Robolectric.buildService(
                            Class.forName(name).asSubclass(Service.class), i).create().get());
                }
                s.onStartCommand(i, 0, services.size());
            }
            // At most one activity starts per pass, so chained starts go out over later passes.
            if ((i = shadowOf(app).getNextStartedActivity()) != null) {
                ShadowActivity.IntentForResult r = shadowOf(top()).peekNextStartedActivityForResult();
                // The start counts as one for a result only if the top's next pending for-result
                // Intent matches it; that entry is then taken off so it is not matched again.
                boolean forResult = r != null && r.intent.filterEquals(i);
                if (forResult) shadowOf(top()).getNextStartedActivityForResult();
                start(i, forResult ? r.requestCode : -1);
            }
            finishDone();
            ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
            if (asked != null && asked != lastAsked) {
                // The person allows what the app asks.
                lastAsked = asked;
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                // A new int[] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
                // permission reads as granted.
                top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[asked.requestedPermissions.length]);
            }
            // At most one position per second of wall time, each stamped with that time and an
            // accuracy of 5 m.
            if (fix.length == 2 && System.currentTimeMillis() - lastFix >= 1000) {
                lastFix = System.currentTimeMillis();
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(fix[0]));
                l.setLongitude(Double.parseDouble(fix[1]));
                l.setAccuracy(5);
                l.setTime(lastFix);
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
            }
            // 50 ms of looper time plus 50 ms of sleep per pass keep the looper's clock close to
            // real time and leave other threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** Ends the activities that finished, wherever they stand, as Android does, handing results on. */
    private void finishDone() {
        // The top is noted first so the method can tell afterwards whether it was removed.
        ActivityController<? extends Activity> top = stack.peek();
        Iterator<ActivityController<? extends Activity>> a = stack.iterator();
        Iterator<Integer> codes = requestCodes.iterator();
        ActivityController<? extends Activity> done = null;
        int code = -1;
        while (a.hasNext()) {
            ActivityController<? extends Activity> c = a.next();
            int requestCode = codes.next();
            // done is the activity removed in the previous turn; the one below it now gets its
            // result, but only if that activity was started with a request code.
            if (done != null) {
                if (code >= 0) shadowOf(c.get()).receiveResult(done.getIntent(),
                        shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                done = null;
            }
            // A finishing activity is removed only while another remains, so the last one stays
            // even if it finishes.
            if (c.get().isFinishing() && stack.size() > 1) {
                // Only the top is still resumed; start already paused and stopped the ones below.
                if (c == top) c.pause();
                c.stop().destroy();
                a.remove();
                codes.remove();
                done = c;
                code = requestCode;
            }
        }
        // If the top was removed, the new top is restarted and resumed.
        if (stack.peek() != top) stack.peek().restart().resume();
    }

    private void start(Intent intent, int requestCode) throws Exception {
        // An Intent with no component names no class here, so it is only printed.
        if (intent.getComponent() == null) {
            System.out.println("intent for another app: " + intent);
            return;
        }
        // The old top is paused and stopped before the new one is set up.
        if (!stack.isEmpty()) stack.peek().pause().stop();
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(c, intent).setup());
        requestCodes.push(requestCode);
        System.out.println("activity: " + c.getSimpleName());
    }

    private int id(String name, String type) {
        // A name made only of digits is taken as a numeric id; any other name is looked up as a
        // resource of the given type.
        return name.matches("\\d+") ? Integer.parseInt(name) : app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A showing dialog wins over the activity, since its window is the one on top.
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private View view(String name) {
        View v = root().findViewById(id(name, "id"));
        // Falls back to the activity when the dialog has no such view.
        if (v == null) v = top().findViewById(id(name, "id"));
        if (v == null) throw new IllegalArgumentException("no view " + name);
        return v;
    }

    private void dialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Handles the buttons of both AndroidX and platform AlertDialogs.
        View b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
    }

    private void dump(View v, String indent) {
        // Returning here skips hidden views together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Ids below 0x01000000, such as View.NO_ID, have no resource entry and print with an
            // empty name.
            String name = v.getId() >= 0x01000000 ? app.getResources().getResourceEntryName(v.getId()) : "";   // a resource id
            System.out.println(indent + name + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + " ");
        }
    }

    private void shot(String path) throws Exception {
        // The screen, with a dialog that is showing drawn over its middle, as a phone shows it.
        View v = top().getWindow().getDecorView();
        // At least 1 by 1, since createBitmap rejects a zero size, which a view that is not laid
        // out would have.
        Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        // The class's NATIVE graphics mode makes this draw real pixels.
        v.draw(canvas);
        View d = root();
        if (d != v) {
            canvas.translate((v.getWidth() - d.getWidth()) / 2f, (v.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File f = new File(path);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + f.getAbsolutePath());
    }
}
