/*
 * Streams an HTTP GET body into a file under the app's files directory, publishing the expected
 * size and bytes read in static volatile fields so another thread can poll progress or set
 * cancelled to stop the loop. It returns true only for a 200 response whose byte count matches the
 * Content-Length, or when that length is unknown.
 */
package download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a file by HTTP GET into the app's files folder, keeping the progress in static fields. */
public class FileDownloader {

    public static volatile int total;          // Content-Length; <= 0 when unknown
    public static volatile int progress;       // bytes read so far
    public static volatile boolean cancelled;

    public static boolean download(String url, String fileName, Context context) {
        total = 0;
        progress = 0;
        File file = new File(context.getFilesDir(), fileName);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            total = conn.getContentLength();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked after each read, so a cancel leaves the file holding only the chunks
                    // written before it.
                    if (cancelled) return false;
                    out.write(buf, 0, n);
                    progress += n;
                }
            }
            // With a Content-Length of 10000 and a stream ending at 8192 bytes, this returns
            // false; a length of -1 accepts any count.
            return total <= 0 || progress == total;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
