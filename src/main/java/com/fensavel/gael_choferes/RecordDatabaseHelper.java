/*
 * Stores trip records in a SQLite table named records, one row per TripRecord. Every Date is kept
 * as a millisecond timestamp from getTime and rebuilt with new Date on read. Constructing the
 * helper also moves any rows from a viajes.json file in the app's files directory into the table,
 * and deletes the file once the batch succeeds. Each public method opens the database, runs one
 * statement and closes it before returning, so no connection outlives a call. Date-range reads are
 * scoped by the driverId given to the constructor, while inserts and updates take the driver from
 * each record.
 */
package com.fensavel.gael_choferes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordDatabaseHelper extends SQLiteOpenHelper {

    /**
     * A plain holder that mirrors one row. id is the table's autoincrement key and is ignored by
     * insert and update.
     */
    public static class TripRecord {
        public long id;
        public Date enteredAt;     // = fechaIngreso
        public String address;     // = direccion
        public Date startedAt;     // = fechaInicio
        public Date chargedAt;     // = fechaCobro
        public double distance;    // = distancia
        public long waitMillis;   // = espera
        public double amount;      // importe
        public String tripId;      // = idViaje
        public String mobileId;    // = movil
        public int driverId;       // = chofer
        public String extras;

        // Constructor con id, utilizado cuando se recupera un registro desde la DB.
        public TripRecord(long id, Date enteredAt, String address, Date startedAt, Date chargedAt,
                          double distance, long waitMillis, double amount,
                          String tripId, String mobileId, int driverId, String extras) {
            this.id = id;
            this.enteredAt = enteredAt;
            this.address = address;
            this.startedAt = startedAt;
            this.chargedAt = chargedAt;
            this.distance = distance;
            this.waitMillis = waitMillis;
            this.amount = amount;
            this.tripId = tripId;
            this.mobileId = mobileId;
            this.driverId = driverId;
            this.extras = extras;
        }

        // Constructor sin id (se usa 0).
        public TripRecord(Date enteredAt, String address, Date startedAt, Date chargedAt,
                          double distance, long waitMillis, double amount,
                          String tripId, String mobileId, int driverId, String extras) {
            // An id of 0 is never written, because insertRecord leaves the id to the database.
            this(0, enteredAt, address, startedAt, chargedAt, distance, waitMillis,
                    amount, tripId, mobileId, driverId, extras);
        }
    }

    private static final String DATABASE_NAME = "viajes.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
     * next open. New installs go straight to onCreate.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Used only to filter getRecordsBetween; it is not written into inserted rows.
     */
    private final int driverId;
    /**
     * Kept only to find the files directory that holds viajes.json.
     */
    private final Context context;
    private final SimpleDateFormat dateFormat;

    public RecordDatabaseHelper(Context context, int driverId) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.driverId = driverId;
        this.dateFormat = new SimpleDateFormat(
                "dd/MM/yyyy HH:mm",
                Locale.getDefault()
        );

        // Verificar si es necesario migrar datos desde JSON
        migrateJsonToDatabase();
    }

    private void migrateJsonToDatabase() {
        // Verificar si existe el archivo JSON
        File jsonFile = new File(context.getFilesDir(), "viajes.json");
        // A missing file is the normal case after a successful migration, because the file is
        // deleted then.
        if (!jsonFile.exists()) {
            return; // No hay nada que migrar
        }

        try {
            // Leer el archivo JSON existente
            FileInputStream fis = new FileInputStream(jsonFile);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder json = new StringBuilder();
            String linea;
            // Lines are joined without separators. That is harmless for JSON, where line breaks
            // are only whitespace between tokens.
            while ((linea = reader.readLine()) != null) {
                json.append(linea);
            }
            reader.close();

            JSONArray jsonArray = new JSONArray(json.toString());

            // Insertar en la base de datos
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                // A missing key or wrong type makes getLong or getString throw. The transaction is
                // then never marked successful, and every insert from this file is rolled back.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);

                    db.execSQL(
                            "INSERT INTO records (fechaIngreso, direccion, fechaInicio, fechaCobro, " +
                                    "distancia, espera, importe, idViaje, movil, chofer, extras) " +
                                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{
                                    obj.getLong("fechaIngreso"),
                                    obj.getString("direccion"),
                                    obj.getLong("fechaInicio"),
                                    obj.getLong("fechaCobro"),
                                    obj.getDouble("distancia"),
                                    obj.getInt("espera"),
                                    obj.getDouble("importe"),
                                    obj.getString("idViaje"),
                                    obj.getString("movil"),
                                    obj.getInt("chofer"),
                                    obj.getString("extras")
                            }
                    );
                }
                db.setTransactionSuccessful();

                // Eliminar el archivo JSON después de migrar exitosamente
                jsonFile.delete();
            } finally {
                db.endTransaction();
                // Closing here leaves the constructor with no open connection; later methods
                // reopen the database on demand.
                db.close();
            }
        } catch (Exception e) {
            // Log el error pero continuar con la inicialización de la base de datos
            Log.e("RecordManager", "Error migrating JSON to SQLite", e);
        }
    }

    public long insertRecord(TripRecord record) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // enteredAt, startedAt and chargedAt must be non-null, since getTime is called on each.
        values.put("fechaIngreso", record.enteredAt.getTime());
        values.put("direccion", record.address);
        values.put("fechaInicio", record.startedAt.getTime());
        values.put("fechaCobro", record.chargedAt.getTime());
        values.put("distancia", record.distance);
        values.put("espera", record.waitMillis);
        values.put("importe", record.amount);
        values.put("idViaje", record.tripId);
        values.put("movil", record.mobileId);
        values.put("chofer", record.driverId);
        values.put("extras", record.extras);

        db.beginTransaction();
        try {
            // Returns the generated id of the new row. SQLiteDatabase.insert returns -1 when the
            // row could not be inserted.
            long rowId = db.insert("records", null, values);
            db.setTransactionSuccessful();
            return rowId;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public boolean deleteRecord(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on the primary key, so at most one row is removed.
        int deletedRows = db.delete("records", "id = ?", new String[]{ String.valueOf(id) });
        db.close();
        // Returns false and logs a warning when no row has that id, for example when it was
        // already deleted.
        if (deletedRows == 0) {
            Log.w("RecordManager", "Record with ID " + id + " not found for deletion");
            return false;
        }
        return true;
    }

    public void deleteRecordsBefore(Date cutoffDate) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes rows whose start time is strictly earlier than the cutoff, for every driver.
        // Rows with a null fechaInicio are kept. Example: a cutoff of 1000 removes a row at 999
        // but keeps one at 1000.
        db.execSQL(
                "DELETE FROM records WHERE fechaInicio < ?",
                new String[] { String.valueOf(cutoffDate.getTime()) }
        );
        db.close();
    }

    /**
     * Edita el registro identificado por 'id' con los datos de 'updatedRecord'.
     *
     * @param id El ID del registro a editar.
     * @param updatedRecord Objeto TripRecord con los nuevos valores.
     * @return true si se actualizó correctamente, false si no hubo coincidencias.
     */
    public boolean updateRecord(long id, TripRecord updatedRecord) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Every column is overwritten, including chofer and extras, so the caller must pass a
        // fully filled record, not just the changed values.
        values.put("fechaIngreso", updatedRecord.enteredAt.getTime());
        values.put("direccion", updatedRecord.address);
        values.put("fechaInicio", updatedRecord.startedAt.getTime());
        values.put("fechaCobro", updatedRecord.chargedAt.getTime());
        values.put("distancia", updatedRecord.distance);
        values.put("espera", updatedRecord.waitMillis);
        values.put("importe", updatedRecord.amount);
        values.put("idViaje", updatedRecord.tripId);
        values.put("movil", updatedRecord.mobileId);
        values.put("chofer", updatedRecord.driverId);
        values.put("extras", updatedRecord.extras);

        int rowsAffected = db.update("records", values, "id = ?", new String[]{ String.valueOf(id) });
        db.close();
        if (rowsAffected == 0) {
            Log.w("RecordManager", "Record with ID " + id + " not found for editing");
            return false;
        }
        return true;
    }

    /**
     * Recupera un registro específico a partir de su ID.
     *
     * @param id El ID del registro a recuperar.
     * @return Un objeto TripRecord con la información del registro, o null si no se encontró.
     */
    public TripRecord getRecord(long id) {
        // Stays null when no row matches, which is the method's not-found result.
        TripRecord record = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM records WHERE id = ?", new String[]{ String.valueOf(id) });

        // Only the first row is read; the key is unique, so there is at most one.
        if (cursor.moveToFirst()) {
            record = new TripRecord(
                    cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    new Date(cursor.getLong(cursor.getColumnIndexOrThrow("fechaIngreso"))),
                    cursor.getString(cursor.getColumnIndexOrThrow("direccion")),
                    new Date(cursor.getLong(cursor.getColumnIndexOrThrow("fechaInicio"))),
                    new Date(cursor.getLong(cursor.getColumnIndexOrThrow("fechaCobro"))),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("distancia")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("espera")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("importe")),
                    cursor.getString(cursor.getColumnIndexOrThrow("idViaje")),
                    cursor.getString(cursor.getColumnIndexOrThrow("movil")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("chofer")),
                    cursor.getString(cursor.getColumnIndexOrThrow("extras"))
            );
        }
        cursor.close();
        db.close();
        return record;
    }


    /**
     * Recupera todos los registros cuya fecha de inicio (fechaInicio) esté comprendida entre 'from' y 'to'.
     * Se filtra adicionalmente para que se recuperen tanto los registros asignados al chofer actual como aquellos donde chofer sea NULL.
     *
     * @param from Fecha de inicio del rango.
     * @param to   Fecha de fin del rango.
     * @return Lista de objetos TripRecord que cumplen con el criterio.
     */
    public List<TripRecord> getRecordsBetween(Date from, Date to) {
        List<TripRecord> records = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Both bounds are compared as millisecond timestamps, the same unit insertRecord stores.
        long fromTime = from.getTime();
        long toTime = to.getTime();
        // BETWEEN includes both ends, and rows with no driver are returned to every driver.
        // Example: from 1000 to 2000 keeps fechaInicio 1000 and 2000 but not 2001.
        String selection = "fechaInicio BETWEEN ? AND ? AND (chofer = ? OR chofer IS NULL)";
        String[] selectionArgs = new String[]{ String.valueOf(fromTime), String.valueOf(toTime), String.valueOf(driverId) };
        Cursor cursor = db.rawQuery("SELECT * FROM records WHERE " + selection, selectionArgs);

        // moveToFirst returns false for an empty range, and an empty list is returned rather than
        // null.
        if (cursor.moveToFirst()) {
            do {
                TripRecord record = new TripRecord(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        new Date(cursor.getLong(cursor.getColumnIndexOrThrow("fechaIngreso"))),
                        cursor.getString(cursor.getColumnIndexOrThrow("direccion")),
                        new Date(cursor.getLong(cursor.getColumnIndexOrThrow("fechaInicio"))),
                        new Date(cursor.getLong(cursor.getColumnIndexOrThrow("fechaCobro"))),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("distancia")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("espera")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("importe")),
                        cursor.getString(cursor.getColumnIndexOrThrow("idViaje")),
                        cursor.getString(cursor.getColumnIndexOrThrow("movil")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("chofer")),
                        cursor.getString(cursor.getColumnIndexOrThrow("extras"))
                );
                records.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return records;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This schema is already the full version 3 layout, so a fresh install never runs
        // onUpgrade.
        String CREATE_RECORDS_TABLE = "CREATE TABLE records (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "fechaIngreso INTEGER, " +       // timestamp en milisegundos
                "direccion TEXT, " +
                "fechaInicio INTEGER, " +        // timestamp en milisegundos
                "fechaCobro INTEGER, " +         // timestamp en milisegundos
                "distancia REAL, " +
                "espera INTEGER, " +
                "importe REAL, " +
                "idViaje TEXT, " +
                "movil TEXT, " +
                "chofer INTEGER, " +
                "extras TEXT) ";

        db.execSQL(CREATE_RECORDS_TABLE);
        // Supports the range query in getRecordsBetween and the cutoff delete, which both filter
        // on fechaInicio.
        db.execSQL("CREATE INDEX idx_fechaInicio ON records(fechaInicio)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative and ordered: a version 1 database gets movil and chofer, then
        // extras, while a version 2 database gets only extras. Existing rows get NULL in the new
        // columns, which getRecordsBetween still returns through chofer IS NULL.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE records ADD COLUMN movil TEXT");
            db.execSQL("ALTER TABLE records ADD COLUMN chofer INTEGER");
        }

        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE records ADD COLUMN extras TEXT");
        }
    }
}
