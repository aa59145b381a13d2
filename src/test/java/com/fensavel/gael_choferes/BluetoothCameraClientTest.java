/*
 * Drives BluetoothCameraClient over a paired socket whose outgoing requests the test reads as
 * lines and whose replies it feeds in. The client must ask for a photo with $F and take the photo
 * whose length is declared in the reply header. When the next reply arrives in the same read, it
 * must write exactly the declared bytes to a file and then send its next request.
 */
package com.fensavel.gael_choferes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCameraClientTest {

    @Test
    public void aPhotoWhoseLastBytesArriveWithTheNextReplyIsFinishedAndTheBufferIsClearedNext() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        BluetoothSocket socket = StandIn.pairedDevice("12:34:56:78:9A:BC");
        BufferedReader requests = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink(), StandardCharsets.US_ASCII));
        OutputStream replies = shadowOf(socket).getInputStreamFeeder();

        BluetoothCameraClient client = new BluetoothCameraClient();
        client.start2(context, "12:34:56:78:9A:BC", "Cámara", 0);
        assertEquals("$F", requests.readLine());
        // The header declares 12 bytes, so "JPEG-0123456" is the photo and the trailing "OK"
        // belongs to the next reply and must not end up in the file.
        replies.write("$F|12|JPEG-0123456OK".getBytes(StandardCharsets.US_ASCII));   // a 12-byte photo and a short reply in one read
        replies.flush();
        // Reading the following request shows that the client finished the photo and moved on; $W
        // is expected as that next request.
        String next = requests.readLine();
        client.stop();

        assertEquals("$W", next);
        // The photo is expected as test1.jpg under the app's external files directory, holding
        // exactly the 12 declared bytes.
        assertArrayEquals("JPEG-0123456".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(new File(context.getExternalFilesDir(null), "test1.jpg").toPath()));
    }
}
