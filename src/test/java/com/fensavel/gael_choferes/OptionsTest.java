/*
 * Checks options and device screens against the app's static state in NetService2: the volume
 * option, the Bluetooth link the server asks for, the GPS status screen, and the update download
 * with its failure path. Only the tests that need the server call connect(); the others just open
 * a screen. The link and GPS tests clear the statics they set, since those would otherwise carry
 * into later tests.
 */
package com.fensavel.gael_choferes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends StandInTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return StandIn.await(condition);
    }




    @Test
    public void theVolumeOptionChangedInUsuariosIsReadByAdjustVolume() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Activ_Usuarios options = open(Activ_Usuarios.class);
        // The first click toggles the option, and adjustVolume then leaves the volume at 1.
        options.findViewById(R.id.adjustVolume_check).performClick();
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        NetService2.adjustVolume(context);
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A second click toggles it back, and adjustVolume raises music to its maximum.
        options.findViewById(R.id.adjustVolume_check).performClick();
        NetService2.adjustVolume(context);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theServerAsksForALinkAndBtLinkBondsAndConnectsThePairedDevices() throws Exception {
        connect();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is on and both devices are bonded before BTPAIR arrives.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice supervisor = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothDevice obd = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(supervisor, obd)));

        // A one-item array lets the anonymous receiver set a flag that the lambda below reads.
        boolean[] asked = new boolean[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                asked[0] = true;
            }
        }, new IntentFilter("act.autovincule"));
        // The supervisor's address comes first and the OBD unit's second, as the assertions below
        // show.
        server.send("BTPAIR,00:11:22:33:44:55,66:77:88:99:AA:BB");
        assertTrue(await(() -> asked[0]));
        // MainActivity answers act.autovincule by opening the link screen.
        Activ_Bt_Link link = open(Activ_Bt_Link.class);
        link.findViewById(R.id.buttonConnect).performClick();

        // The connect click finishes the screen and fills activeVehicleCode and btMacObd from the
        // pairing.
        assertTrue(await(link::isFinishing));
        assertEquals("00:11:22:33:44:55", NetService2.activeVehicleCode);
        assertEquals("66:77:88:99:AA:BB", NetService2.btMacObd);
        // Both links come up after the screen finishes, so the test waits for both flags.
        assertTrue(await(() -> NetService2.primaryConnected && NetService2.secondaryConnected));
        NetService2.activeVehicleCode = "";   // the link thread stays, with nothing left to reconnect
        NetService2.btMacObd = "";
        NetService2.closePrimarySocket();
        NetService2.closeSecondarySocket();
        assertFalse(NetService2.primaryConnected);
    }

    @Test
    public void gpsStatusShowsTheLocatorsFix() {
        // The permission is granted and the GPS provider enabled before the locator is built.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GpsLocator locator = new GpsLocator(context);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-34.6037);
        fix.setLongitude(-58.3816);
        fix.setAccuracy(8);
        // The position is handed to the locator directly, in the same way a location update would
        // call it.
        locator.onLocationChanged(fix);
        NetService2.locator = locator;

        Activ_GPS_Status status = open(Activ_GPS_Status.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected latitude comes from the same formatter, so the check does not depend on its
        // format.
        assertEquals(app.ui.GeoPoint.formatLatitude(-34.6037), ((TextView) status.findViewById(R.id.v_1_1)).getText().toString());
        assertEquals("GPS funcionando", ((TextView) status.findViewById(R.id.v_1_3)).getText().toString());
        // Accuracy 8 prints as 8 metros.
        assertEquals("8 metros", ((TextView) status.findViewById(R.id.v_3_2)).getText().toString());
        NetService2.locator = null;
    }

    @Test
    public void anAnnouncedUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        Path dir = Files.createTempDirectory("update");
        // 100000 bytes of 7, compared byte for byte with the saved file below.
        byte[] apk = new byte[100000];
        Arrays.fill(apk, (byte) 7);
        Files.write(dir.resolve("gael_choferes.apk"), apk);
        connect();
        server.startUpdateServer(7181, dir);
        // Cleared first so that the await sees this announcement and not an earlier one.
        NetService2.updateAvailable = false;
        server.announceUpdate("gael_choferes.apk");
        assertTrue(await(() -> NetService2.updateAvailable));

        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        Activ_Actualizar update = open(Activ_Actualizar.class);
        update.download(null);
        // The screen is paused and stopped while the download runs, so the handoff to the
        // installer must work from a stopped screen.
        screen.pause().stop();   // the driver leaves the screen while it downloads
        Intent[] installer = new Intent[1];
        // getNextStartedActivity removes the Intent it returns, so the lambda keeps the first one
        // found instead of asking again.
        assertTrue(await(() -> installer[0] != null || (installer[0] = shadowOf(update).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer[0].getAction());
        // The file is shared through the app's fileprovider authority.
        assertEquals("com.fensavel.gael_choferes.fileprovider", installer[0].getData().getAuthority());
        assertArrayEquals(apk, Files.readAllBytes(new File(context.getFilesDir(), "gael_choferes.apk").toPath()));

        // the screen comes back from its saved state with the install button, which opens the installer again
        Activ_Actualizar restored = (Activ_Actualizar) screen.recreate().get();
        restored.findViewById(R.id.instalar_button).performClick();
        Intent again = shadowOf(restored).getNextStartedActivity();
        // A missing Intent makes assertEquals fail instead of throwing here.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, again == null ? null : again.getAction());
    }

    @Test
    public void aFailedDownloadShowsTheRetryScreen() throws Exception {
        connect();
        // An empty directory, so missing.apk is not found.
        server.startUpdateServer(7181, Files.createTempDirectory("update"));
        server.announceUpdate("missing.apk");
        assertTrue(await(() -> NetService2.updateUrl.endsWith("/missing.apk")));

        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        Activ_Actualizar update = open(Activ_Actualizar.class);
        update.download(null);
        TextView title = update.findViewById(R.id.activity_update_title2);
        // The title shows the failure, and the download button is enabled again for another try.
        assertTrue(await(() -> title.getText().toString().equals("Descarga fallida.")));
        assertTrue(update.findViewById(R.id.actualizar_button).isEnabled());
    }
}
