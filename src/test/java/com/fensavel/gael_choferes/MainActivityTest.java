package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheServiceAndWaitsForTheConnectionBeforeLogin() {
        // No link and no session, whatever an earlier test left in NetService2's statics.
        NetService2.linkDown();
        NetService2.loginState = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Button session = activity.findViewById(R.id.cerrsesbut);
        assertEquals("Conectando con el servidor...", session.getText().toString());
        assertFalse(session.isEnabled());
        assertEquals(NetService2.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
