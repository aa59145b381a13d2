/*
 * Checks that RecordDatabaseHelper, built for one driver number, stores trips and returns only
 * that driver's trips within a date range. It also checks that building the helper moves an
 * existing viajes.json into the database and deletes the file.
 */
package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordDatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsATripAndReadsItBackForItsDriver() {
        // 7 is the driver; the record built with 8 in that slot is stored but is not read back.
        RecordDatabaseHelper db = new RecordDatabaseHelper(context, 7);
        db.insertRecord(new RecordDatabaseHelper.TripRecord(new Date(1000), "Belgrano 12", new Date(2000),
                new Date(3000), 1500, 60000, 850.5, "V1", "12", 7, "NOCALIF=1"));
        db.insertRecord(new RecordDatabaseHelper.TripRecord(new Date(1000), "Otro", new Date(2500),
                new Date(3000), 0, 0, 10, "V2", "13", 8, ""));

        List<RecordDatabaseHelper.TripRecord> trips = db.getRecordsBetween(new Date(0), new Date(5000));
        // Only the driver-7 trip comes back, though both trips lie within 0 to 5000 ms.
        assertEquals(1, trips.size());
        assertEquals("Belgrano 12", trips.get(0).address);
        assertEquals(850.5, trips.get(0).amount, 0);
        // The third argument is the startedAt date.
        assertEquals(2000, trips.get(0).startedAt.getTime());
    }

    @Test
    public void movesTheOldJsonFileIntoTheDatabase() throws Exception {
        File json = new File(context.getFilesDir(), "viajes.json");
        try (FileWriter w = new FileWriter(json)) {
            w.write("[{\"fechaIngreso\":1,\"direccion\":\"Mitre 5\",\"fechaInicio\":100,\"fechaCobro\":200,"
                    + "\"distancia\":0,\"espera\":0,\"importe\":300,\"idViaje\":\"V9\",\"movil\":\"4\","
                    + "\"chofer\":3,\"extras\":\"\"}]");
        }
        // Construction alone reads the file, whose chofer of 3 matches the driver given here.
        RecordDatabaseHelper db = new RecordDatabaseHelper(context, 3);

        assertFalse(json.exists());
        // The file's dates all lie within 0 to 1000 ms.
        assertEquals("V9", db.getRecordsBetween(new Date(0), new Date(1000)).get(0).tripId);
    }
}
