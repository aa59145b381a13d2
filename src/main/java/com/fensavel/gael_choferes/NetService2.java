/*
 * NetService2: the app's link to the dispatch server, an Android Service behind a static facade.
 * Screens never bind it: they read and write its public static fields and call its static
 * methods; startNetService/ensureRunning start it, stopService ends it. All network I/O runs on
 * the service's own threads: a reader parses inbound lines, a writer drains the outbound queue
 * that every send* method appends to. Inbound lines update the static fields and send the local
 * broadcasts (act.*) on the main looper; each raw inbound line also goes to MessageBroadcaster.
 *
 * Line protocol (one UTF-8 line per message, '\n'-terminated, comma-separated):
 *   header  seq,movil,KIND,...   seq counts from 1 per sender and connection; movil = the vehicle
 *           number once logged in, else empty
 *   free text fields are Base64 (NO_WRAP) of UTF-8 ("b64"); numbers decimal; booleans 0/1;
 *   coordinates are micro-degrees (degrees x 1e6, "raw").
 * App -> server
 *   LOGIN    movil,user,b64 password,appVersion         loginState=3; answer LOGIN_OK / LOGIN_ERR
 *   LOGOUT   reason (exit|close)                        answer BYE
 *   PING     -                                          after 30 s without sending
 *   POS      latRaw,lonRaw,accuracy m,speed km/h,gpsState,kind (0 plain, 1 asked, 2 panic)
 *   STATE    free,noDisp,tripStage,tripNumber,accumDist m,accumWait ms,fare
 *   TRIPEVT  tripNumber,event,b64 k=v&...  (INTERMEDIO|REDESPACHO|CLEAR|CLEARADDR|END)
 *   CLAIM    tripNumber,reason,b64 text                  claimState=1; act.reclamo
 *   ANSWER   kind,id,value  (B = the 'still busy?' ASK: id = its elapsedSec, value 1 yes / 0 went free;
 *            S = the seat-sensor ASK: its id, value 1 a trip started / 0 not)
 *   REQ      what,args...  (VPL flag|VPO code|VPOM code|STOPS|STOP b64 name|STOPINFO|VEH movil|
 *            VEHR driverId|FLEETCNT|PANICLIST|PANICTRACK id|FLEETMAP|BUDGET|ROUTE 4 x raw|
 *            GEO b64 text,street,locality|GEOCODE b64 name,code,a,b|SUGGEST b64 prefix|
 *            IMPMAN b64 amount|VERIFY b64 user,code)
 *   CHAT     channel (C central|P passenger),index,lastId,b64 text (P: type char T|G first)
 *                                                       answer CHATST; CHATREAD channel (read marks)
 *   RATE     b64 payload                                TICKET mode (CUR|HIST|LIST),b64 payload
 *   ANSWER   Q (offer),id,resultCode (1 yes,2 no,3 later,4 alternative,7 closed, 0 time up);
 *            G (geo-notice),id,geoResponse 1..5 (0 time up); A (alarm dismissed),0,1
 *   ZONE     b64 zone                                   the zone the driver specifies (Activ_Zona)
 * Server -> app
 *   HELLO    protocolVersion                            isConnected()=true
 *   LOGIN_OK driverCode,userCode,driverId,b64 name,b64 firstName,mvLabel,b64 rowLabel,b64 model,
 *            plate,loginToken                           loginState=1; act.update.login.status
 *   LOGIN_ERR b64 text                                  loginError, loginState=2; act.login
 *   SET      fieldName,b64 value[,action]               any scalar static field; optional broadcast;
 *                                                       domd 0/1: arrived at the pickup (central trips
 *                                                       may then start the meter)
 *   TEXT     kind (M|N|A|C),b64 text                    receivedMessage|notificationText|attentionMessage|
 *                                                       alarmText; act.mensaje|act.notificacion|
 *                                                       act.conexion.problema
 *   STATUS   free,noDisp,claimState,panicState,intermediateAck,positionAck
 *                                                       act.libre.cambio|act.reclamo|act.panico on change
 *   RESULT   what (IMPMAN|VERIFY),ok 0/1,b64 text      act.impman.ok (extra imp = b64 text) /
 *                                                       act.impman.fallo; act.vec.ok / act.vec.fallo
 *   TRIP     tripNumber,b64 address,b64 comments,tripDate,b64 extras (k=v&...),latRaw,lonRaw,
 *            b64 destAddress,destLat,destLng (degrees; empty = none),estimatedFare,startCode,
 *            chatFlag                                   the trip fields, point, ABSLAT/ABSLONG;
 *                                                       newTripPending; act.direccion; notification 1
 *   TRIPINFO claimLevel (0 cancelled|1 negative|2 claimed),b64 text,clear (0/1)
 *                                                       lastDetailText, claimState=0; act.viaje.detalle,
 *                                                       notification 1005; clear: act.cleanup.address
 *   ASK      B,elapsedSec                               busyReminderPending; act.estado.ocupado; notif. 1101
 *            S,id (seat sensor: a trip started?)        tripStartQuestion; act.alarma.sensores (dialog 1017)
 *   POSITION latRaw,lonRaw                              receivedLat/Lon, positionReceived; notification 1008
 *   PANIC    alert (0/1),b64 text,b64 name|name...      panicAlertPending, panicMessage, panicList; act.panico
 *   BYE      reason                                     session over: loginState=0; act.login
 *   TICKETRES res (OK|MSG),b64 text ('\n' as the two characters)  act.ticket.res (extras res, param)
 *   CHCAL    outcome (INTERR|ERR|WOK|RCV|ROK),b64 message or rating|b64 comment   only to MessageBroadcaster
 *   PING     -                                          keepalive
 *   CHAT     channel (C|P),msgId,b64 text (P: type char first),epochMs (empty = now)
 *                                                       appended to pendingItems|chatStoreVRList,
 *                                                       unread count; act.mensajesQZ[VR].recibido
 *   CHATST   channel,index,state (1 sent|2 delivered|255 failed)
 *                                                       that message's state; act.mensajesQZ[VR].update
 *   BOARD    b64 notice CSV (id,n,"title","text",dosDate ...; n=0 deletes id)
 *                                                       MessageStore; new ones: unread, notification
 *                                                       1902; act.cartelera.cambio
 *   QUESTION id,seconds,later 0/1,later = alternative 0/1,b64 close label,uiMode (0 slides,1 buttons),
 *            b64 text,b64 details JSON {al,ap: "latRaw lonRaw;..." points; v amount; d m; t s; eadr; md}
 *                                                       questionPending, questionSeconds, questionElapsed (s) ...;
 *                                                       starts Activ_Pregunta; ANSWER when answered or time up
 *   QCLOSE   id                                         .Activ_Pregunta.cerrar_pregunta
 *   GEONOTICE id,ms,b64 title,then up to 5 pairs b64 label,style (bg|button|stroke|text colours, '' = default)
 *                                                       geoNoticeTitle, geoSlideCount, buttonLabels/Commands, geoTimeoutMs;
 *                                                       starts Activ_GeoAvisos; ANSWER when answered or time up
 *   GEOCLOSE id                                         .Activ_GeoAvisos.cerrar_geoaviso
 *   ALARM    b64 text,uiMode                            alarmCode, alarmLoopFlag=1; tone (alarmSounding), notification 1006,
 *                                                       Activ_Alarma; ANSWER,A once dismissed
 *   TRIPS    total,shown,code&b64 desc&b64 requirements&distance m&offered&transfer&moving|...
 *                                                       pendingTrips, incomingTripStatus/Count, pendingTripCount;
 *                                                       act.vr.procesado
 *   OFFER    op (OF offer|UN withdraw),modo,b64 msg     act.vr.ofertado / act.vr.desofertado (modo, msg)
 *   STOPS    b64 name&distance m&head vehicle&b64 address|...   (answers REQ STOPS) stopList,
 *                                                       stopsReady; REQ STOPINFO: SET ipAddress
 *   STOP     b64 name,b64 vehicle label&negative 0/1|...   (REQ STOP) selectedStop, stopVehicles,
 *                                                       detailReady
 *   FLEETCNT service,free,busy,street                   (REQ FLEETCNT) counters.*, chatPaused=true
 *   VEHICLE  movil,b64 model,plate,b64 driverName,statusIdx (1 free|2 busy|3 booked),passengers,
 *            capacity (0 out of service|1|2 no entry),seatsCode (2 = not allowed),lastFix (254 GPS
 *            off),lastTimeMs,latRaw,lonRaw,b64 JPEG photo  (REQ VEH|VEHR) rideState.*, active=true
 *   JSON     target (movpan.l|movpan.d|movflota),b64 JSON or ?   act.movpan.l|act.movpan.d|
 *                                                       act.movflota.data, extra "data"
 *   DEBUG    b64 text                                   appended to debugLog; act.debug.supervisor
 *   UPDATE   b64 apkUrl                                 updateUrl, updateAvailable=true;
 *                                                       act.sistema.actualizacion
 *   BTPAIR   supervisorMac,obdMac                       the devices to link: act.autovincule (the
 *                                                       link screen's startAutoPair bonds them and
 *                                                       sets activeVehicleCode, btMacObd)
 *   RESULT   ADDR,status (1 found),latRaw,lonRaw,b64 error   addressStatus, destLatitude/Longitude,
 *                                                       addressError (answers REQ GEO / GEOCODE)
 *   RESULT   BUDGET,status (0 allowed),b64 reason       budgetStatus and paResult, addressError
 *   RESULT   ROUTEPART                                  routeProgress++, mapRouteStep++ (route still coming)
 *   RESULT   ROUTE,status (0 ok),b64 route JSON         routeJson/mapRouteJson, then routeStatus/mapRouteStatus
 *   RESULT   SUGGEST,status,b64 name&b64 detail&code&isAddress&flag|...   vrOfferList, suState
 *   FILE     name (urb_data.xml|loc_data.xml),b64 content   written to the app's files folder
 */
package com.fensavel.gael_choferes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NetService2 extends Service {

    private static final String TAG = "NetService2";

    // ---- Connection, lifecycle, login/session ----
    public static volatile boolean alarmActive;
    /** Connection-problem text (dialog 1103). */
    public static volatile String alarmText = "";
    /** Text-to-speech problem text (dialog 1102). */
    public static volatile String ttsProblemText = "";
    public static volatile boolean disconnectDone;
    /** Raised when the shutdown begun by stopService is done. */
    public static volatile boolean exitRequested = false;
    public static volatile boolean forcedFlag;
    public static volatile String loginError = "";
    /** 0 and 2 no session, 3 logging in, 1 logged in. */
    public static volatile int loginState = 0;
    public static volatile boolean notificationsMuted;
    /** True while the main screen is started. */
    public static volatile boolean mainScreenStarted;
    /** 0 = login asked (the writer sends LOGIN on its next tick), 1 = session open, 2 = idle. */
    public static volatile int sessionState = 2;
    public static volatile String userCode = "";

    // ---- Identity, feature flags, ticket texts, tariff parameters (server-filled) ----
    public static volatile String aboutNote = "";
    /** Vehicle plate. */
    public static volatile String vehiclePlate = "";
    public static volatile boolean alarmOn;
    public static volatile float altBaseFare;
    public static volatile float altUnitPrice;
    public static volatile boolean autoReconnect;
    public static volatile float baseFare;
    public static volatile boolean calibrationEnabled;
    public static volatile boolean cardEnabled;
    /** Driver id (scopes the trip records). */
    public static volatile int driverNumber;
    /** Driver full name. */
    public static volatile String driverFullName = "";
    /** Driver first name. */
    public static volatile String driverFirstName = "";
    public static volatile String chatButtonText2 = "";
    public static volatile boolean chatEnabled;
    public static volatile boolean chipEnabled;
    public static volatile boolean clearTripEnabled;
    public static volatile String clearTripLabel = "";
    public static volatile boolean connecting;
    public static volatile float distF1;
    public static volatile float distF2;
    public static volatile float distP1;
    public static volatile float distP2;
    public static volatile int distThreshold = 100;
    public static volatile int editPrint;
    public static volatile boolean enabledRating;
    public static volatile boolean extraClaimEnabled;
    public static volatile String extraClaimOption = "";
    public static volatile String extraClaimOption2 = "";
    public static volatile int fareDistance = 100;
    public static volatile String fareDistanceText = "";
    public static volatile String fleetMapLabel = "";
    public static volatile String followPanicLabel = "";
    public static volatile String footerText = "";
    public static volatile int groupId;
    public static volatile boolean intermediateEnabled;
    /** Caption of the vehicle row on tickets. */
    public static volatile String vehicleCaption = "";
    public static volatile float localityPrice;
    /** Vehicle make/model. */
    public static volatile String vehicleModel = "";
    public static volatile boolean manualAmountEnabled;
    public static volatile String mvLabel = "";
    public static volatile int notifyType;
    public static volatile boolean panicAlwaysEnabled;
    public static volatile boolean pdfEnabled;
    public static volatile int pendingCount;
    public static volatile String pendingFieldC = "";
    public static volatile boolean requireAddressArrival;
    public static volatile boolean sendEnabled;
    public static volatile String serviceLabel = "";
    public static volatile String stopHeader = "";
    public static volatile String stopLabel = "";
    public static volatile String stopPrintLabel = "";
    public static volatile boolean tarifadorEnabled;
    public static volatile boolean tariffActive;
    public static volatile String terminalId = "";
    public static volatile int ticketType = 0;
    public static volatile float unitPrice;

    // ---- Current trip, status, claims, positions ----
    public static volatile boolean busyConfirmed;
    public static volatile int busyElapsedSeconds;
    public static volatile boolean busyReminderPending;
    public static volatile boolean busyWithRoute;
    public static volatile boolean chatCenterFlag;
    public static volatile int claimLevel;
    public static volatile int claimState = 0;
    public static volatile String destinationAddress = "";
    public static volatile double destinationLat;
    public static volatile double destinationLng = Double.MAX_VALUE;
    public static volatile double estimatedFare;
    public static volatile boolean free;
    public static volatile boolean intermediatePending;
    public static volatile String lastDetailText = "";
    public static volatile int pendingTripCount;
    /** Pickup point. */
    public static final app.ui.GeoPoint point = new app.ui.GeoPoint();
    public static volatile boolean positionReceived;
    public static volatile long positionRequestTime = 0;
    public static volatile long receivedLat;
    public static volatile long receivedLon;
    public static volatile String startCode = "";
    public static volatile boolean tripDetailPending;
    public static volatile String tripNumber = "";
    private static volatile String tripAddress = "";
    private static volatile String tripComments = "";
    private static volatile String tripDate = "";
    private static volatile String tripExtras = "";

    // ---- Trip offers (question screen) and open-trips list ----
    public static volatile String alarmText2 = "";
    public static volatile boolean altLaterOption;
    public static volatile boolean autoReconnect2;
    public static volatile int aux6State;
    /** Question countdown total (s). */
    public static volatile int questionSeconds;
    /** Question elapsed counter (s). */
    public static volatile int questionElapsed;
    /** The question offers 'later'. */
    public static volatile boolean questionOffersLater;
    public static volatile int incomingTripCount;
    public static volatile int incomingTripStatus;
    public static volatile String lastAddress = "";
    public static volatile String lastRoute = "";
    public static volatile boolean newTripPending;
    public static volatile String pendingMessage = "";
    public static volatile List<DriverProfile> pendingTrips = new ArrayList<>();
    public static volatile boolean questionPending;
    public static volatile int questionStage;
    public static volatile int resultCode;
    public static volatile String selectedTripCode = "";
    public static volatile String showAllTripsFlag = "0";
    public static volatile int tariffLevel;
    public static volatile boolean tripsBusy;
    public static volatile boolean tripsLoaded;

    // ---- Messages, alerts, alarms, geo-notices, panic, update ----
    public static volatile String alarmCode = "";
    public static volatile int alarmLoopFlag = 0;
    public static volatile boolean alertActive;
    public static volatile String alertText = "";
    public static volatile String attentionMessage = "";
    public static volatile String[] geoSlideStyles = new String[6];
    public static volatile String[] buttonLabels = new String[6];
    /** Message of the panic dialog. */
    public static volatile String panicMessage = "";
    public static volatile String debugLog = "";
    public static volatile long geoTimeoutMs;
    /** Received message text (dialog 1004). */
    public static volatile String receivedMessage = "";
    public static volatile int geoResponse;
    public static volatile boolean geoRunning;
    public static volatile String gpsExtraInfo = "";
    /** Number of geo-notice slides. */
    public static volatile int geoSlideCount = 1;
    public static volatile boolean inhibitFree;
    /** Notification text (dialog 1011). */
    public static volatile String notificationText = "";
    /** APK download URL. */
    public static volatile String updateUrl = "";
    public static volatile boolean panicAlertPending;
    public static volatile List<String> panicList = new ArrayList<>();
    public static volatile int panicState = 0;
    /** Update available. */
    public static volatile boolean updateAvailable;
    public static volatile String geoNoticeTitle = "";
    public static volatile boolean updatePromptShown;

    // ---- Chats ----
    public static volatile List<ChatMessage> chatStoreVRList = new ArrayList<>();
    public static volatile List<ChatMessage> pendingItems = new ArrayList<>();
    private static volatile long unreadChat, unreadMessages;

    // ---- Stops ----
    public static volatile String selectedStop = "";
    public static volatile boolean detailReady;
    public static volatile long detailRequestTime;
    public static volatile List<CachedEntry> stopVehicles = new ArrayList<>();
    public static volatile String ipAddress = "";
    public static volatile List<ConnectionInfo> stopList = new ArrayList<>();
    public static volatile boolean stopsReady;
    public static volatile long stopsRefreshTime;
    public static volatile long stopsRequestTime;

    // ---- Fleet control, panic tracking ----
    public static volatile boolean chatPaused;
    public static volatile boolean chatReady;
    public static final Counters counters = new Counters();
    public static volatile boolean gpsFixed;
    public static volatile String followedVehicle = "";
    public static final RideState rideState = new RideState();
    public static volatile boolean stateRefreshed;
    public static volatile boolean trackRequestPending;

    // ---- Budget / geocoding / route ----
    public static volatile String addressError = "";
    public static volatile boolean addressFilterSet;
    public static volatile int addressStatus;
    public static volatile int budgetStatus;
    public static volatile String routeTimeText = "";
    public static volatile String destLatitude = "0";
    public static volatile String destLongitude = "0";
    public static volatile String distanceText = "";
    public static volatile String fareText = "";
    public static volatile int mapRouteStatus;
    public static volatile int mapRouteStep;
    public static volatile String localityCode = "";
    public static volatile List<app.ui.RouteInfo> routeList = new ArrayList<>();
    public static volatile int paResult;
    public static volatile String routeJson = "";
    public static volatile int routeProgress;
    public static volatile int routeStatus;
    public static volatile String streetCode = "";
    public static volatile int suState;
    public static volatile String mapRouteJson = "";
    /** Address suggestions (items: the suggestion entry type). */
    public static volatile List vrOfferList = new ArrayList();

    // ---- Commands ----
    public static volatile String lastVerifyUser = "";

    // ---- GPS / locator / OBD ----
    public static volatile boolean gpsDisabledByUser;
    public static volatile Location gpsLocation;
    public static volatile boolean gpsNoFixAlert;
    public static volatile boolean gpsPoorFixAlert;
    public static volatile GpsLocator locator;

    // ---- Meter, free/busy, seat sensor ----
    public static volatile float accumDist;
    /** Current total fare amount. */
    public static volatile float totalFare;
    public static volatile long accumWait;
    /** The open 'trip started?' dialog. */
    public static volatile DialogFragment tripStartedDialog;
    public static volatile float lastCostM;
    public static volatile boolean priceCheckDone;
    public static volatile int seatSensorCount;
    public static volatile boolean seatsTaken;
    public static volatile int tripStage;
    public static volatile boolean tripStartAsked;
    public static volatile boolean tripStartQuestion;
    public static volatile boolean tripStartRejected;
    private static volatile float addedFare;
    /** Server-set (SET): the meter charges tariff 2 (altBaseFare, altUnitPrice). */
    private static volatile boolean altTariff;
    /** Server-set (SET): seconds of waiting charged as one unit. */
    private static volatile int waitUnitSeconds = 60;
    /** The meter's previous position (null at the start of stage 1). */
    private static volatile Location meterLast;

    // ---- TTS, sound ----
    public static volatile boolean alarmSounding;

    // ---- Bluetooth links, printer queue ----
    public static volatile String activeVehicleCode = "";
    public static volatile String btMacObd = "";
    public static volatile String lastDriverText = "";
    public static volatile boolean primaryConnected;
    public static volatile boolean secondaryConnected;
    public static volatile String ticketMessage = "";
    private static final List<String> printQueue = new ArrayList<>();

    // ---- Persistence and user settings ----
    public static volatile boolean alertsEnabled;
    public static volatile boolean autoStart;
    public static volatile String geoAlertTone = "";
    public static volatile boolean googleMapsEnabled;
    /** Silent mode (pref modoSilencioso). */
    public static volatile int silentMode;
    public static volatile int keepScreenOnMode;
    public static volatile long lastSupportWarning = 0;
    public static volatile int overlayState;

    // ---- UI coordination ----
    /** Central chat screen visible. */
    public static volatile boolean centralChatVisible;
    /** Passenger chat screen visible. */
    public static volatile boolean passengerChatVisible;
    public static volatile int pendingClaimOption = -1;
    public static volatile String pendingClaimText = "";
    public static volatile boolean positionPromptShown;

    // ---- Session identity and login input ----
    private static volatile String driverCode = "";
    private static volatile String loginToken = "";
    private static volatile String userName = "";
    private static volatile String vehicleCode = "";
    private static volatile String password = "";

    // ---- Nested types ----

    /** One open trip of the trips list. */
    public static class DriverProfile {
        public String code = "";
        public String description = "";
        public String requirements = "";
        /** Metres, as text. */
        public String distance = "";
        public boolean offered;
        public boolean transfer;
        public boolean moving;
    }

    /** One stop (parada). */
    public static class ConnectionInfo {
        public String name = "";
        /** Distance, the default sort key. */
        public double distance;
        /** Vehicle at the head of the stop. */
        public String headVehicle = "";
        public String address = "";
    }

    /** One vehicle registered at a stop. */
    public static class CachedEntry {
        public String label = "";
        /** 1 = registered from a negative trip. */
        public long negative;
    }

    /** The OBD unit's readings: speed in km/h, coolant temperature in °C, engine load and throttle in %, faultCount the stored
     *  fault codes (-1 unknown), checkEngineOn the check-engine lamp, faultCodes the codes themselves. */
    public static class TimerState {
        public static volatile String voltage = "";
        public static volatile String vin = "";
        public static volatile String rpm = "";
        public static volatile String speed = "";
        public static volatile String coolantTemp = "";
        public static volatile String engineLoad = "";
        public static volatile String throttle = "";
        public static volatile int faultCount = -1;
        public static volatile boolean checkEngineOn;
        public static volatile String faultCodes = "";
    }

    /** Fleet counts (fleet control screen). */
    public static class Counters {
        public volatile int serviceCount, freeCount, occupiedCount, streetCount;
    }

    /** Status of the vehicle queried on the fleet control screen. */
    public static class RideState {
        public volatile boolean busy, active, active2, done;
        public volatile long timestamp, lastTime;
        public volatile String driverId = "", model = "", plate = "", driverName = "";
        public volatile int lastIndex, passengerCount, capacity, seats, lastFix;
        public volatile double latitude, longitude;
        public volatile Bitmap photo;

        public void clear() {
            busy = active = active2 = done = false;
            timestamp = lastTime = 0;
            driverId = model = plate = driverName = "";
            lastIndex = passengerCount = capacity = seats = lastFix = 0;
            latitude = longitude = 0;
            photo = null;
        }
    }

    /** Plays a tone once. */
    public static class AlarmPlayer {
        private Ringtone ringtone;

        public void playUri(Context context, Uri uri) {
            Ringtone r = ringtone = RingtoneManager.getRingtone(context, uri);
            if (r != null) r.play();
        }

        public void stop() {
            if (ringtone != null) ringtone.stop();
            ringtone = null;
        }
    }

    // ---- Outbound queue ----

    private static final LinkedBlockingDeque<String> outQueue = new LinkedBlockingDeque<>();

    /** Base64 (NO_WRAP) of the UTF-8 bytes of s. */
    static String b64(String s) {
        return Base64.encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Text of a b64 field ("" when empty or malformed). */
    static String unb64(String s) {
        try {
            return new String(Base64.decode(s, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** Queues "KIND,fields..." for the writer thread, which adds the "seq,movil," header; never blocks. */
    static void send(String kind, Object... fields) {
        StringBuilder sb = new StringBuilder(kind);
        for (Object f : fields) sb.append(',').append(f instanceof Boolean ? (((Boolean) f) ? "1" : "0") : String.valueOf(f));
        outQueue.offer(sb.toString());
    }

    // ---- Lifecycle and login ----

    private static volatile Context appContext;
    private static volatile boolean connected;
    /** Set by stopService until the shutdown is done. */
    private static volatile boolean exiting;

    /** Starts the service (and so the link) if it is not running; safe to call repeatedly. */
    public static void startNetService(Context ctx) {
        appContext = ctx.getApplicationContext();
        if (instance == null) ctx.startService(new Intent(ctx, NetService2.class));
    }

    /** Starts the service if needed; with a session open (the login screen was opened to close or change it) it ends that session. */
    public static void ensureRunning(Context ctx) {
        startNetService(ctx);
        if (sessionState == 1) {
            sessionState = 2;
            send("LOGOUT", "close");
        }
    }

    /** Begins the orderly shutdown: LOGOUT when logged in (done on the server's BYE, or after 3 s), then the link is closed, the service stopped and exitRequested raised. */
    public static void stopService(Context ctx) {
        appContext = ctx.getApplicationContext();
        exiting = true;
        if (connected && loginState == 1) {
            send("LOGOUT", "exit");
            mainHandler.postDelayed(NetService2::finishExit, 3000);
        } else {
            finishExit();
        }
    }

    private static void finishExit() {
        if (!exiting) return;
        exiting = false;
        sessionState = 2;
        loginState = 0;
        NetService2 s = instance;
        if (s != null) s.closeLink();
        if (appContext != null) appContext.stopService(new Intent(appContext, NetService2.class));
        exitRequested = true;
    }

    /** The link to the dispatch server is up (HELLO received on the current connection). */
    public static boolean isConnected() {
        return connected;
    }

    public static void setMovil(Context ctx, String movil) {
        vehicleCode = movil;
        ctx.getSharedPreferences("NetService2", MODE_PRIVATE).edit().putString("MOVIL", movil).apply();
    }

    public static void setUsername(String user) {
        userName = user;
    }

    public static void setPassword(String pw) {
        password = pw;
    }

    public static String getDriverCode() {
        return driverCode;
    }

    public static String getLoginToken() {
        return loginToken;
    }

    public static String getUserName() {
        return userName;
    }

    public static String getVehicleCode() {
        return vehicleCode;
    }

    // ---- Current trip ----

    /** The current trip's address ("" = none). */
    public static String getTripAddress() {
        return tripAddress;
    }

    public static void setTripAddress(String address) {
        tripAddress = address == null ? "" : address;
    }

    /** The current trip's comments. */
    public static String getTripComments() {
        return tripComments;
    }

    public static void setTripComments(String comments) {
        tripComments = comments == null ? "" : comments;
    }

    public static String getTripDate() {
        return tripDate;
    }

    public static void setTripDate(String date) {
        tripDate = date == null ? "" : date;
    }

    /** The current trip's extras string. */
    public static String getTripExtras() {
        return tripExtras;
    }

    public static void setTripExtras(String extras) {
        tripExtras = extras == null ? "" : extras;
    }

    // ---- Panic ----

    public static int getPanicCount() {
        return panicList.size();
    }

    public static String getPanicName(int i) {
        List<String> l = panicList;
        return i < l.size() ? l.get(i) : "";
    }

    // ---- Chats ----

    public static long getUnreadChatCount(Context ctx) {
        return unreadChat;
    }

    public static long getUnreadMessageCount(Context ctx) {
        return unreadMessages;
    }

    // ---- Commands to the server ----

    public static void addMessageQZ(Context ctx, int index, String type, String lastId, String text) {
        send("CHAT", "C", index, lastId, b64(text));
    }

    public static void addMessageQZVR(Context ctx, int index, String type, String lastId, String text) {
        send("CHAT", "P", index, lastId, b64(text));
    }

    public static void requestAddress(String text, String street, String locality) {
        send("REQ", "GEO", b64(text), street, locality);
    }

    public static void requestAddressByCode(String name, String code, String a, String b) {
        send("REQ", "GEOCODE", b64(name), code, a, b);
    }

    public static void requestBudgetCheck() {
        budgetStatus = -1;
        send("REQ", "BUDGET");
    }

    public static void requestIpQuery() {
        send("REQ", "STOPINFO");
    }

    public static void requestRoute(long oLat, long oLon, long dLat, long dLon) {
        routeStatus = -1;
        send("REQ", "ROUTE", oLat, oLon, dLat, dLon);
    }

    public static void resetSelection() {
        paResult = -1;
        send("REQ", "BUDGET");
    }

    public static void sendCalibrationCommand(Context ctx, String payload) {
        send("RATE", b64(payload));
    }

    public static void sendClaim(int reason, String text) {
        claimState = 1;
        send("CLAIM", tripNumber, reason, b64(text));
        mainHandler.post(() -> broadcast(appContext, "act.reclamo"));
    }

    public static void sendClearAddress(Context ctx) {
        send("TRIPEVT", tripNumber, "CLEARADDR", b64(""));
    }

    public static void sendCurrentPosition(Context ctx) {
        positionRequestTime = now();
        sendPosition(1);
    }

    public static void sendDisconnect() {
        send("TRIPEVT", tripNumber, "CLEAR", b64(""));
    }

    /** Asks for the fleet counts. */
    public static void requestFleetCounts() {
        chatPaused = false;
        send("REQ", "FLEETCNT");
    }

    public static void sendImportManifest(String amount) {
        send("REQ", "IMPMAN", b64(amount));
    }

    public static void sendIntermediate() {
        intermediatePending = true;
        send("TRIPEVT", tripNumber, "INTERMEDIO", b64(""));
    }

    /** Asks for the fleet positions. */
    public static void requestFleetMap() {
        send("REQ", "FLEETMAP");
    }

    /** Starts querying a fleet vehicle. */
    public static void requestVehicle(String movil) {
        rideState.clear();
        rideState.timestamp = now();
        send("REQ", "VEH", movil);
    }

    /** Refreshes the queried vehicle's status. */
    public static void requestVehicleRefresh(String driverId) {
        rideState.timestamp = now();
        send("REQ", "VEHR", driverId);
    }

    /** Asks for the list of vehicles in panic. */
    public static void requestPanicList() {
        send("REQ", "PANICLIST");
    }

    /** Asks for the tracking data of one vehicle in panic. */
    public static void requestPanicTrack(String vehicleId) {
        trackRequestPending = true;
        send("REQ", "PANICTRACK", vehicleId);
    }

    /** Asks for the vehicles at a stop. */
    public static void requestStopVehicles(String stopName) {
        selectedStop = stopName;
        detailRequestTime = now();
        detailReady = false;
        send("REQ", "STOP", b64(stopName));
    }

    /** Asks for the stops list. */
    public static void requestStops() {
        stopsRequestTime = now();
        stopsReady = false;
        send("REQ", "STOPS");
    }

    public static void sendPcaQuery(long oLat, long oLon, long dLat, long dLon) {
        mapRouteStatus = -1;
        send("REQ", "ROUTE", oLat, oLon, dLat, dLon);
    }

    public static void sendPdfRequest(Context ctx, String text) {
        send("TICKET", "LIST", b64(text));
    }

    /** Panic: sends the position marked as panic. */
    public static void sendPositionPing(boolean panic, boolean b) {
        sendPosition(panic ? 2 : 0);
    }

    public static void sendRedespacho() {
        send("TRIPEVT", tripNumber, "REDESPACHO", b64(""));
    }

    public static void sendStatus() {
        send("STATE", free, busyWithRoute, tripStage, tripNumber, accumDist, accumWait, totalFare);
    }

    public static void sendSuSurvey(String prefix) {
        suState = 255;
        send("REQ", "SUGGEST", b64(prefix));
    }

    public static void sendTicket(Context ctx, String payload) {
        send("TICKET", "CUR", b64(payload));
    }

    public static void sendTicketHistory(Context ctx, String payload) {
        send("TICKET", "HIST", b64(payload));
    }

    public static void sendVplCommand(String flag) {
        send("REQ", "VPL", flag);
    }

    public static void sendVpo(String code) {
        send("REQ", "VPO", code);
    }

    public static void sendVpoMinus(String code) {
        send("REQ", "VPOM", code);
    }

    public static void verifyDevice(String user, String code) {
        lastVerifyUser = user;
        send("REQ", "VERIFY", b64(user), code);
    }

    private static void sendPosition(int kind) {
        GpsLocator l = locator;
        Location loc = l == null ? null : l.getLastLocation();
        if (loc == null || loc.getLatitude() == -1) {
            send("POS", 0, 0, -1, 0, l == null ? 254 : l.getGpsState(), kind);
        } else {
            send("POS", Math.round(loc.getLatitude() * 1e6), Math.round(loc.getLongitude() * 1e6), (int) l.getAccuracy(),
                    (int) (loc.getSpeed() * 3.6f), l.getGpsState(), kind);
        }
    }

    // ---- Pure helpers ----

    public static String buildAccumText(Context ctx) {
        if (addedFare == 0) return "";
        return "Limpio: $ " + formatKm(lastCostM) + " + Sumado: $ " + formatKm(addedFare);
    }

    /** The n-th comma-separated field of line, "" when missing. */
    public static String csvField(String line, int n) {
        if (line == null) return "";
        String[] f = line.split(",", -1);
        return n >= 0 && n < f.length ? f[n] : "";
    }

    public static String formatCost(Context ctx) {
        return "$ " + formatKm(totalFare);
    }

    /** Money as text: two decimals. */
    public static String formatKm(float v) {
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(v);
    }

    /** CSV: distance text, waiting text ("" while the meter has nothing). */
    public static String formatTariffSummary() {
        if (tripStage < 1) return "";
        return (accumDist >= 1000 ? formatKm(accumDist / 1000f) + " kms" : (int) accumDist + " mts") + "," + (accumWait / 60000) + " min";
    }

    public static String getAppName(Context ctx) {
        ApplicationInfo ai = ctx.getApplicationInfo();
        return String.valueOf(ctx.getPackageManager().getApplicationLabel(ai));
    }

    /** Default map centre longitude: the phone's last known position, kept across starts (GpsLocator saves it). */
    public static double getDefaultLon(Context ctx) {
        return ctx.getSharedPreferences("NetService2", MODE_PRIVATE).getFloat("LastLon", 0);
    }

    public static double getDefaultLat(Context ctx) {
        return ctx.getSharedPreferences("NetService2", MODE_PRIVATE).getFloat("LastLat", 0);
    }

    public static CharSequence getLauncherLabel(Context ctx) {
        return getAppName(ctx);
    }

    private static volatile String tileUrls = "https://a.tile.openstreetmap.org/|https://b.tile.openstreetmap.org/|https://c.tile.openstreetmap.org/";

    /** Tile-server base URLs. */
    public static String[] getOsmConfigParts(Context ctx) {
        return tileUrls.split("\\|");
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** Street entries of urb_data.xml: name, code. */
    static final List<String[]> streets = new ArrayList<>();

    /** Reads one <d> element (attribute k = code) of urb_data.xml into the street list. */
    public static void parseStreetEntry(XmlPullParser parser) {
        try {
            String code = parser.getAttributeValue(null, "k");
            String name = parser.nextText();
            synchronized (streets) {
                streets.add(new String[]{name, code == null ? "" : code});
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /** The trip extras (KEY=VALUE&...) as one display line, NOCALIF left out. */
    public static String parseTripDetails(String extras) {
        if (extras == null || extras.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String kv : extras.split("&")) {
            if (kv.isEmpty() || kv.startsWith("NOCALIF=")) continue;
            if (sb.length() > 0) sb.append(" - ");
            sb.append(kv.replaceFirst("=", ": "));
        }
        return sb.toString();
    }

    /** MS-DOS packed date-time of ms. */
    public static int toDosTime(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return ((c.get(Calendar.YEAR) - 1980) << 25) | ((c.get(Calendar.MONTH) + 1) << 21) | (c.get(Calendar.DAY_OF_MONTH) << 16)
                | (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) / 2);
    }

    /** |ms| in seconds. */
    public static long toSeconds(long ms) {
        return Math.abs(ms) / 1000;
    }

    // ---- GPS ----

    public static void disableGps(Context ctx) {
        GpsLocator l = locator;
        if (l != null) l.stop();
        locator = null;
        gpsLocation = null;
    }

    public static boolean isGpsRestricted() {
        GpsLocator l = locator;
        return l != null && l.external;
    }

    public static void notifyGpsOff(Context ctx) {
        broadcast(ctx, "act.gps.problema");
    }

    public static void restartGps(Context ctx) {
        disableGps(ctx);
        restoreGpsState(ctx);
        if (locator != null) broadcast(ctx, "act.gps.reactivado");
    }

    public static void restoreGpsState(Context ctx) {
        if (gpsDisabledByUser) return;
        if (locator == null) {
            Location none = new Location("none");
            none.setLatitude(-1);
            gpsLocation = none;
            GpsLocator l = new GpsLocator(ctx);
            l.start(Looper.getMainLooper());
            locator = l;
        }
    }

    public static void sendResetGps(Context ctx) {
        restartGps(ctx);
    }

    // ---- Meter, free/busy ----

    /** Set by the server (SET): seconds after an assignment before the driver may go free, and whether the clock (meter) rules the state. */
    private static volatile int inhibitSeconds;
    private static volatile boolean clockControlled;
    private static volatile long tripAssignedAt;

    /** False while the trip was assigned less than inhibitSeconds ago. */
    public static boolean canInhibit(Context ctx) {
        return tripNumber.isEmpty() || now() - tripAssignedAt >= inhibitSeconds * 1000L;
    }

    /** Metered fare vs the estimate: 0 within 20 % (or no estimate), 1 over by more, 2 under by more; 3 / 4 the same beyond 50 %. */
    public static int checkAlarmThreshold(Context ctx) {
        if (estimatedFare <= 0) return 0;
        double r = totalFare / estimatedFare;
        if (r > 1.5) return 3;
        if (r < 0.5) return 4;
        if (r > 1.2) return 1;
        return r < 0.8 ? 2 : 0;
    }

    /**
     * The meter's fare: base fare plus one unit price per whole fareDistance metres
     * (fareDistanceText, when a number other than 0, replaces it) and per whole waitUnitSeconds of
     * waiting; tariff 2 (altBaseFare, altUnitPrice) when altTariff. lastCostM is that clean fare,
     * totalFare the fare plus the added sum.
     */
    public static void computeFare(Context ctx) {
        int per = toInt(fareDistanceText.trim());
        if (per == 0) per = fareDistance;
        long units = (per > 0 ? (long) (accumDist / per) : 0) + (waitUnitSeconds > 0 ? accumWait / (waitUnitSeconds * 1000L) : 0);
        lastCostM = altTariff ? altBaseFare + units * altUnitPrice : baseFare + units * unitPrice;
        totalFare = lastCostM + addedFare;
    }

    /** A new position while the meter runs (stage 1): below 6 km/h the time counts as waiting, else the distance counts. */
    static void meterPosition(Location loc) {
        Location last = meterLast;
        if (tripStage != 1 || free) return;
        meterLast = loc;
        if (last == null) return;
        long dt = loc.getTime() - last.getTime();
        if (dt <= 0) return;
        float d = last.distanceTo(loc);
        float speed = loc.hasSpeed() ? loc.getSpeed() : d * 1000f / dt;
        if (speed * 3.6f < 6) accumWait += dt;
        else accumDist += d;
        computeFare(appContext);
    }

    public static float getTarifadorCostoSuma(Context ctx) {
        return addedFare;
    }

    public static boolean hasSeatSensor() {
        return seatSensorCount > 0;
    }

    public static boolean isCharging() {
        return tripStage == 2;
    }

    /** False while the server says the state is ruled by the clock (the meter). */
    public static boolean isPollingActive(Context ctx) {
        return !clockControlled;
    }

    /** Trip-end annotation, sent with the trip close. */
    private static final StringBuilder tripNotes = new StringBuilder();

    public static void addTripNote(String key, String value) {
        synchronized (tripNotes) {
            if (tripNotes.length() > 0) tripNotes.append('&');
            tripNotes.append(key).append('=').append(value);
        }
    }

    public static void saveFare(Context ctx, float added) {
        addedFare = added;
        computeFare(ctx);
    }

    public static void saveFareForced(Context ctx, float fare) {
        addedFare = fare - lastCostM;
        computeFare(ctx);
    }

    public static void sendFreeTts(Context ctx) {
        sendTts(ctx, "Libre");
    }

    /**
     * Free or busy. Going free ends a trip in progress: TRIPEVT END (with the notes), the trip kept
     * as a record for the driver (asked for its amount, VRRecordQ, when the meter is off; offered
     * for rating, VRRecordC, when it had an address), the current trip cleared and domd (arrived at
     * the pickup) reset.
     */
    public static void setFreeState(Context ctx, boolean isFree, boolean fromLater) {
        free = isFree;
        SharedPreferences p = ctx.getSharedPreferences("NetService2", MODE_PRIVATE);
        if (fromLater) sendStatus();
        if (isFree && tripStage > 0) {
            String notes;
            synchronized (tripNotes) {
                notes = tripNotes.toString();
                tripNotes.setLength(0);
            }
            send("TRIPEVT", tripNumber, "END", b64(notes));
            long busySince = p.getLong("Inicio_Ocupado", now()), start = p.getLong("Tarifador_FechaInicio", busySince);
            long end = tripStage == 2 ? p.getLong("Tarifador_FechaFinal", now()) : now();
            if (tariffActive) computeFare(ctx);
            String id = tripNumber.isEmpty() ? "C" + start / 1000 : tripNumber;
            long row = new RecordDatabaseHelper(ctx, driverNumber).insertRecord(new RecordDatabaseHelper.TripRecord(
                    new Date(busySince), tripAddress, new Date(start), new Date(end), accumDist,
                    accumWait, tariffActive ? totalFare : 0, id, vehicleCode, driverNumber, tripExtras));
            SharedPreferences.Editor e = p.edit().putBoolean("domd", false);
            if (row != -1 && !tariffActive) e.putLong("VRRecordQ", row);
            if (row != -1 && !tripAddress.isEmpty()) e.putLong("VRRecordC", row);
            e.apply();
            tripStage = 0;
            clearTrip(ctx);
        }
        if (!isFree) p.edit().putLong("Inicio_Ocupado", now()).apply();
    }

    /** Clears the current trip (TRIPINFO with clear=1, and the trip's end): its fields, pickup point and destination; act.cleanup.address. */
    static void clearTrip(Context ctx) {
        tripNumber = startCode = "";
        setTripAddress("");
        setTripComments("");
        setTripDate("");
        setTripExtras("");
        point.set(0, 0);
        if (ctx != null) ctx.getSharedPreferences("MainActivity", MODE_PRIVATE).edit().putLong("ABSLAT", 0).putLong("ABSLONG", 0).apply();
        destinationAddress = "";
        destinationLng = Double.MAX_VALUE;
        estimatedFare = 0;
        chatCenterFlag = false;
        broadcast(ctx, "act.cleanup.address");
    }

    /** The meter stage; stage 1 from another stage starts a new count. */
    public static void setTarifadorStage(Context ctx, int stage) {
        if (stage == 1 && tripStage != 1) {
            accumDist = 0;
            accumWait = 0;
            addedFare = 0;
            meterLast = null;
            priceCheckDone = false;
            computeFare(ctx);
        }
        tripStage = stage;
        SharedPreferences.Editor e = ctx.getSharedPreferences("NetService2", MODE_PRIVATE).edit();
        if (stage == 1) e.putLong("Tarifador_FechaInicio", now());
        if (stage == 2) e.putLong("Tarifador_FechaFinal", now());
        e.apply();
        sendStatus();
    }

    // ---- TTS, volume ----

    /** Raises the media volume to its maximum unless the option ajustarVolumen is off. */
    public static void adjustVolume(Context ctx) {
        if (!ctx.getSharedPreferences("NetService2", MODE_PRIVATE).getBoolean("ajustarVolumen", true)) return;
        android.media.AudioManager am = (android.media.AudioManager) ctx.getSystemService(AUDIO_SERVICE);
        am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC), 0);
    }

    private static TextToSpeech tts;
    private static volatile boolean ttsReady;

    /** Speaks text when TTS is on and ready; an empty text silences what is being spoken. */
    public static void sendTts(Context ctx, String text) {
        TextToSpeech t = tts;
        if (t == null || !ttsReady) return;
        if (text.isEmpty()) t.stop();
        else t.speak(text, TextToSpeech.QUEUE_ADD, null, "tts");
    }

    public static void startTts(Context ctx) {
        ctx.getSharedPreferences("NetService2", MODE_PRIVATE).edit().putBoolean("Enable_TTS", true).apply();
        broadcast(ctx, "act.tts.iniciando");
        initTts(ctx);
    }

    public static void stopTts(Context ctx) {
        ctx.getSharedPreferences("NetService2", MODE_PRIVATE).edit().putBoolean("Enable_TTS", false).apply();
        ttsReady = false;
        if (tts != null) tts.shutdown();
        tts = null;
    }

    /** Starts the engine in Spanish; missing voice data or a failed start is reported to the main screen. */
    private static void initTts(Context ctx) {
        final Context app = ctx.getApplicationContext();
        if (tts != null) tts.shutdown();
        ttsReady = false;
        tts = new TextToSpeech(app, status -> {
            if (tts == null) return;
            if (status == TextToSpeech.SUCCESS) {
                int r = tts.setLanguage(new Locale("es", "AR"));
                if (r == TextToSpeech.LANG_MISSING_DATA) broadcast(app, "act.tts.datos.faltantes");
                ttsReady = r != TextToSpeech.LANG_MISSING_DATA;
            } else {
                ttsProblemText = "No se pudo iniciar el servicio de texto a voz. Verifique que esté instalado y activado en los ajustes del equipo.";
                broadcast(app, "act.tts.problema");
                postNotification(app, 1102, "Problema con el servicio de texto a voz", ttsProblemText);
            }
            broadcast(app, "act.tts.iniciado");
        });
    }

    // ---- Bluetooth, printer ----

    /** Serial-port (SPP) service of the supervisor and the OBD unit. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** The devices the server asked to link (BTPAIR). */
    private static volatile String pairSupervisorMac = "", pairObdMac = "";
    private static volatile BluetoothSocket primarySocket, secondarySocket;
    private static volatile Thread btSupervisor;

    public static void closePrimarySocket() {
        closeBtSocket(primarySocket);
        primarySocket = null;
        primaryConnected = false;
    }

    public static void closeSecondarySocket() {
        closeBtSocket(secondarySocket);
        secondarySocket = null;
        secondaryConnected = false;
    }

    private static void closeBtSocket(BluetoothSocket s) {
        if (s != null) try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    public static boolean hasPendingWork() {
        synchronized (printQueue) {
            return !printQueue.isEmpty();
        }
    }

    public static boolean isTicketPdfEnabled(Context ctx) {
        return pdfEnabled && ctx.getSharedPreferences("NetService2", MODE_PRIVATE).getBoolean("ticketPDF", true);
    }

    private static Thread printer;

    /** Queues an ESC/POS-markup ticket for the printer; the printer thread prints it. */
    public static void queueEntry(String ticket) {
        synchronized (printQueue) {
            printQueue.add(ticket);
            if (printer == null) {
                printer = new Thread(NetService2::printLoop, "NetService2-printer");
                printer.setDaemon(true);
                printer.start();
            }
        }
    }

    /**
     * Prints the queued tickets in order on the printer chosen in Activ_Usuarios (pref BTPrinterID,
     * Bluetooth on); a ticket leaves the queue once printed or failed. A failure becomes
     * lastDriverText, which the screens show as "Problema para imprimir".
     */
    private static void printLoop() {
        while (true) {
            String ticket;
            synchronized (printQueue) {
                if (printQueue.isEmpty()) {
                    printer = null;
                    return;
                }
                ticket = printQueue.get(0);
            }
            try {
                Context c = appContext != null ? appContext : instance;
                BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
                String id = c.getSharedPreferences("NetService2", MODE_PRIVATE).getString("BTPrinterID", "");
                if (id.isEmpty()) {
                    lastDriverText = "No hay una impresora elegida. Elíjala en Opciones.";
                } else if (a == null || !a.isEnabled()) {
                    lastDriverText = "El Bluetooth está apagado.";
                } else {
                    EscPosPrinter p = new EscPosPrinter(new BluetoothConnection(a.getRemoteDevice(id)), 203, 48f, 32);
                    try {
                        p.printFormattedTextAndCut(ticket);
                    } finally {
                        p.disconnectPrinter();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, e);
                lastDriverText = "No se pudo imprimir el ticket: " + e.getMessage();
            }
            synchronized (printQueue) {
                printQueue.remove(0);
            }
        }
    }

    /** Bonds the devices asked by BTPAIR on a thread, reporting each step as act.bt.*; on success they become activeVehicleCode and btMacObd. */
    public static void startAutoPair(Context ctx) {
        final Context c = ctx.getApplicationContext();
        new Thread(() -> {
            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
            if (a == null) {
                btBroadcast(c, "act.bt.scan.error.unsupported", -1);
                return;
            }
            if (!a.isEnabled()) {
                btBroadcast(c, "act.bt.enabling.start", -1);
                btBroadcast(c, "act.bt.uienable", -1);
                for (int i = 0; i < 300 && !a.isEnabled(); i++) sleepQuietly(100);
                if (!a.isEnabled()) {
                    btBroadcast(c, "act.bt.enabling.timeout", -1);
                    return;
                }
            }
            btBroadcast(c, "act.bt.scan.start", -1);
            btBroadcast(c, "act.bt.scan.scanning", -1);
            if (!bondDevice(c, a, pairSupervisorMac, 0)) return;
            if (!pairObdMac.isEmpty() && !bondDevice(c, a, pairObdMac, 1)) return;
            activeVehicleCode = pairSupervisorMac;
            btMacObd = pairObdMac;
            btBroadcast(c, "act.bt.scan.success", -1);
        }, "NetService2-btpair").start();
    }

    /** True when the device is bonded (bonding it if needed); else reports notfound or pair.failed. */
    private static boolean bondDevice(Context c, BluetoothAdapter a, String mac, int type) {
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            btBroadcast(c, type == 0 ? "act.bt.notfound.c" : "act.bt.notfound.o", type);
            return false;
        }
        for (BluetoothDevice d : a.getBondedDevices()) if (d.getAddress().equals(mac)) return true;
        BluetoothDevice d = a.getRemoteDevice(mac);
        btBroadcast(c, "act.bt.device.pair.start", type);
        if (d.createBond()) {
            for (int i = 0; i < 300 && d.getBondState() != BluetoothDevice.BOND_BONDED; i++) sleepQuietly(100);
            if (d.getBondState() == BluetoothDevice.BOND_BONDED) return true;
        }
        btBroadcast(c, "act.bt.device.pair.failed", type);
        return false;
    }

    private static void btBroadcast(Context c, String action, int type) {
        LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent(action).putExtra("t", type));
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** Starts (once) the thread that keeps the links to the supervisor and the OBD unit open, mainScreenStarted every 5 s. */
    public static void startBtSupervisor(Context ctx) {
        if (btSupervisor != null) return;
        final Context c = ctx.getApplicationContext();
        btSupervisor = new Thread(() -> {
            while (true) {
                if (!primaryConnected && !activeVehicleCode.isEmpty()) primarySocket = openBtLink(c, activeVehicleCode, true);
                if (!secondaryConnected && !btMacObd.isEmpty()) secondarySocket = openBtLink(c, btMacObd, false);
                sleepQuietly(5000);
            }
        }, "NetService2-bt");
        btSupervisor.setDaemon(true);
        btSupervisor.start();
    }

    /** Connects to the device's SPP service and serves it on a thread until the link drops (the supervisor's lines go to debugLog,
     *  the OBD unit is polled into TimerState); null when it cannot connect. */
    private static BluetoothSocket openBtLink(Context ctx, String mac, boolean primary) {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        if (a == null || !a.isEnabled()) return null;
        try {
            BluetoothSocket s = a.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            if (primary) primaryConnected = true; else secondaryConnected = true;
            Thread r = new Thread(() -> {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    if (primary) for (String line; (line = in.readLine()) != null; ) {
                        debugLog += line + "\n";
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("act.debug.supervisor").putExtra("dbgSupervisor", line + "\n"));
                    }
                    else pollObd(in, new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
                closeBtSocket(s);
                if (primary) primaryConnected = false; else secondaryConnected = false;
            }, "NetService2-btread");
            r.setDaemon(true);
            r.start();
            return s;
        } catch (IOException | SecurityException e) {
            Log.i(TAG, "bt " + mac + ": " + e);
            return null;
        }
    }

    /** Polls the OBD-II (ELM327) unit every 3 s into TimerState until the link drops. */
    private static void pollObd(BufferedReader in, Writer out) throws IOException {
        elm(in, out, "ATZ");
        elm(in, out, "ATE0");
        StringBuilder vin = new StringBuilder();
        for (int b : hexBytes(elm(in, out, "0902"))) if ((b >= '0' && b <= '9' || b >= 'A' && b <= 'Z') && "IOQ".indexOf(b) < 0) vin.append((char) b);
        TimerState.vin = vin.substring(Math.max(0, vin.length() - 17));
        for (int[] d; ; sleepQuietly(3000)) {
            TimerState.voltage = elm(in, out, "ATRV").trim();
            if ((d = obdPid(in, out, 0x0C, 2)) != null) TimerState.rpm = String.valueOf((d[0] * 256 + d[1]) / 4);
            if ((d = obdPid(in, out, 0x0D, 1)) != null) TimerState.speed = String.valueOf(d[0]);
            if ((d = obdPid(in, out, 0x05, 1)) != null) TimerState.coolantTemp = String.valueOf(d[0] - 40);
            if ((d = obdPid(in, out, 0x04, 1)) != null) TimerState.engineLoad = d[0] * 100 / 255 + "%";
            if ((d = obdPid(in, out, 0x11, 1)) != null) TimerState.throttle = d[0] * 100 / 255 + "%";
            if ((d = obdPid(in, out, 0x01, 1)) != null) {
                TimerState.checkEngineOn = (d[0] & 0x80) != 0;
                TimerState.faultCount = d[0] & 0x7F;
            }
            // Mode 03: lines "43" + code pairs; CAN answers (even length) carry a count after the 43.
            List<Integer> b = new ArrayList<>();
            for (String line : elm(in, out, "03").split("[\r\n]+")) {
                int[] h = hexBytes(line);
                for (int i = h.length > 0 && h[0] == 0x43 ? 2 - h.length % 2 : 0; i < h.length; i++) b.add(h[i]);
            }
            StringBuilder codes = new StringBuilder();
            for (int i = 0; i + 1 < b.size(); i += 2)
                if (b.get(i) != 0 || b.get(i + 1) != 0) codes.append(String.format(Locale.US, "%s%c%d%X%02X", codes.length() > 0 ? " " : "", "PCBU".charAt(b.get(i) >> 6), (b.get(i) >> 4) & 3, b.get(i) & 15, b.get(i + 1)));
            TimerState.faultCodes = codes.toString();
        }
    }

    /** Sends an ELM327 command and returns its answer up to the '>' prompt. */
    private static String elm(BufferedReader in, Writer out, String cmd) throws IOException {
        out.write(cmd + "\r");
        out.flush();
        StringBuilder answer = new StringBuilder();
        for (int c; (c = in.read()) != '>'; answer.append((char) c)) if (c < 0) throw new IOException("OBD link closed");
        return answer.toString();
    }

    /** The data bytes of a mode 01 answer ("41 pid A B ..."), null when the unit gives fewer than n. */
    private static int[] obdPid(BufferedReader in, Writer out, int pid, int n) throws IOException {
        int[] h = hexBytes(elm(in, out, String.format("01%02X", pid)));
        for (int i = 0; i + 1 + n < h.length; i++) if (h[i] == 0x41 && h[i + 1] == pid) return Arrays.copyOfRange(h, i + 2, i + 2 + n);
        return null;
    }

    /** The two-digit hex bytes of an ELM327 answer (frame numbers like "0:" and byte counts are skipped). */
    private static int[] hexBytes(String answer) {
        List<Integer> b = new ArrayList<>();
        for (String t : answer.trim().split("\\s+")) if (t.matches("[0-9A-Fa-f]{2}")) b.add(Integer.parseInt(t, 16));
        int[] h = new int[b.size()];
        for (int i = 0; i < h.length; i++) h[i] = b.get(i);
        return h;
    }

    // ---- Persistence and settings ----

    public static void clearChatPend(Context ctx) {
        unreadMessages = 0;
        send("CHATREAD", "C");
    }

    public static void clearChatPendVR(Context ctx) {
        unreadChat = 0;
        send("CHATREAD", "P");
    }

    public static void initChatStores(Context ctx) {
        pendingItems.clear();
        saveChatStore(ctx);
    }

    public static void initChatStoresVr(Context ctx) {
        chatStoreVRList.clear();
        saveChatStore(ctx);
    }

    /** Persists both chat lists. */
    public static void saveChatStore(Context ctx) {
        ctx.getSharedPreferences("NetService2", MODE_PRIVATE).edit()
                .putString("chatC", chatToJson(pendingItems)).putString("chatP", chatToJson(chatStoreVRList)).apply();
    }

    private static String chatToJson(List<ChatMessage> list) {
        JSONArray a = new JSONArray();
        try {
            for (ChatMessage m : new ArrayList<>(list)) {
                a.put(new JSONObject().put("t", m.getTitle()).put("v", m.isVisible()).put("m", m.getMessage())
                        .put("ts", m.getTimestamp()).put("d", m.getDuration()));
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return a.toString();
    }

    private static List<ChatMessage> chatFromJson(String s) {
        List<ChatMessage> list = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                ChatMessage m = new ChatMessage(o.optString("t"), o.optBoolean("v"), o.optString("m"));
                m.setTimestamp(o.optLong("ts"));
                m.setDuration(o.optLong("d"));
                list.add(m);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return list;
    }

    public static void saveGeoAlertTone(Context ctx, String tone) {
        geoAlertTone = tone;
        ctx.getSharedPreferences("NetService2", MODE_PRIVATE).edit().putString("geoAlertTone", tone).apply();
    }

    public static void setChicharra(Context ctx, boolean on) {
        autoStart = on;
        ctx.getSharedPreferences("NetService2", MODE_PRIVATE).edit().putBoolean("chicharra", on).apply();
    }

    public static void setGeoAvisos(Context ctx, boolean on) {
        alertsEnabled = on;
        ctx.getSharedPreferences("NetService2", MODE_PRIVATE).edit().putBoolean("geoAvisos", on).apply();
    }

    public static void setGoogleMapsEnabled(Context ctx, boolean on) {
        googleMapsEnabled = on;
        ctx.getSharedPreferences("NetService2", MODE_PRIVATE).edit().putBoolean("googleMaps", on).apply();
    }

    private static void loadPrefs(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("NetService2", MODE_PRIVATE);
        vehicleCode = p.getString("MOVIL", vehicleCode);
        geoAlertTone = p.getString("geoAlertTone", "");
        autoStart = p.getBoolean("chicharra", false);
        alertsEnabled = p.getBoolean("geoAvisos", false);
        googleMapsEnabled = p.getBoolean("googleMaps", false);
        silentMode = ctx.getSharedPreferences("MainActivity", MODE_PRIVATE).getInt("modoSilencioso", 0);
        pendingItems = chatFromJson(p.getString("chatC", "[]"));
        chatStoreVRList = chatFromJson(p.getString("chatP", "[]"));
    }

    /** BOARD: the notices go into MessageStore; new ones mark the board unread and post notification 1902. */
    static void boardReceived(Context ctx, String csv) {
        MessageStore store = new MessageStore(ctx);
        store.restore();
        store.parse(csv);
        if (store.changed) {
            store.setRead(false);
            android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(
                    new android.app.NotificationChannel("cartelera", "Cartelera", android.app.NotificationManager.IMPORTANCE_DEFAULT));
            nm.notify(1902, new androidx.core.app.NotificationCompat.Builder(ctx, "cartelera").setSmallIcon(R.drawable.object)
                    .setContentTitle("Cartelera").setContentText("Hay nuevos mensajes en la cartelera.").setAutoCancel(true)
                    .setContentIntent(android.app.PendingIntent.getActivity(ctx, 1902, new Intent(ctx, Activ_Cartelera.class),
                            android.app.PendingIntent.FLAG_IMMUTABLE)).build());
        }
        broadcast(ctx, "act.cartelera.cambio");
    }

    // ---- Trip offers, geo-notices, alarms ----

    private static volatile String questionId = "", geoId = "";
    private static volatile long geoElapsed;
    private static final AlarmPlayer alarmPlayer = new AlarmPlayer();

    /** Opens a screen (Activ_Pregunta, Activ_GeoAvisos, Activ_Alarma) from the service. */
    static void startScreen(Context ctx, String screen) {
        ctx.startActivity(new Intent().setClassName(ctx, NetService2.class.getPackage().getName() + "." + screen)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** ALARM: the alarm tone, notification 1006 and the alarm screen. */
    static void alarmReceived(Context ctx) {
        alarmPlayer.stop();
        alarmPlayer.playUri(ctx, Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.emergency));
        alarmSounding = true;
        android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(
                new android.app.NotificationChannel("alarma", "Alarma", android.app.NotificationManager.IMPORTANCE_HIGH));
        nm.notify(1006, new androidx.core.app.NotificationCompat.Builder(ctx, "alarma").setSmallIcon(R.drawable.object)
                .setContentTitle("Alarma").setContentText(alarmCode).build());
        startScreen(ctx, "Activ_Alarma");
    }

    private static void startOffersTick() {
        mainHandler.removeCallbacks(offersTick);
        mainHandler.postDelayed(offersTick, 1000);
    }

    /**
     * Every second while a question, geo-notice or alarm is open: sends the answer a screen left
     * (resultCode, geoResponse; ANSWER,Q|G,id,value), answers 0 and closes the screen when the time
     * is up (questionElapsed reaches questionSeconds; geoTimeoutMs ms for a geo-notice), and stops the
     * alarm tone once the alarm screen is dismissed (alarmLoopFlag 0; ANSWER,A,0,1).
     */
    private static final Runnable offersTick = new Runnable() {
        @Override
        public void run() {
            if (questionPending && resultCode == 0 && ++questionElapsed >= questionSeconds) {
                broadcast(appContext, ".Activ_Pregunta.cerrar_pregunta");
                questionPending = false;
                send("ANSWER", "Q", questionId, 0);
            }
            if (questionPending && resultCode != 0) {
                questionPending = false;
                send("ANSWER", "Q", questionId, resultCode);
            }
            if (geoRunning && geoResponse == 0 && (geoElapsed += 1000) >= geoTimeoutMs) {
                broadcast(appContext, ".Activ_GeoAvisos.cerrar_geoaviso");
                geoRunning = false;
                send("ANSWER", "G", geoId, 0);
            }
            if (geoRunning && geoResponse != 0) {
                geoRunning = false;
                send("ANSWER", "G", geoId, geoResponse);
            }
            if (alarmSounding && alarmLoopFlag == 0) {
                alarmSounding = false;
                alarmPlayer.stop();
                send("ANSWER", "A", 0, 1);
            }
            if (questionPending || geoRunning || alarmSounding) mainHandler.postDelayed(this, 1000);
        }
    };
    /** STOPS, STOP, FLEETCNT, VEHICLE, JSON, DEBUG: stops, fleet control, panic tracking, fleet map, supervisor log. */
    static void fleetLine(Context ctx, String[] f) {
        switch (field(f, 2)) {
            case "STOPS": {
                List<ConnectionInfo> l = new ArrayList<>();
                for (String item : field(f, 3).split("\\|")) {
                    if (item.isEmpty()) continue;
                    String[] p = item.split("&", -1);
                    ConnectionInfo c = new ConnectionInfo();
                    c.name = unb64(field(p, 0));
                    c.distance = toInt(field(p, 1));
                    c.headVehicle = field(p, 2);
                    c.address = unb64(field(p, 3));
                    l.add(c);
                }
                stopList = l;
                stopsReady = true;
                break;
            }
            case "STOP": {
                List<CachedEntry> l = new ArrayList<>();
                for (String item : field(f, 4).split("\\|")) {
                    if (item.isEmpty()) continue;
                    String[] p = item.split("&", -1);
                    CachedEntry e = new CachedEntry();
                    e.label = unb64(field(p, 0));
                    e.negative = toInt(field(p, 1));
                    l.add(e);
                }
                selectedStop = unb64(field(f, 3));
                stopVehicles = l;
                detailReady = true;
                break;
            }
            case "FLEETCNT":
                counters.serviceCount = toInt(field(f, 3));
                counters.freeCount = toInt(field(f, 4));
                counters.occupiedCount = toInt(field(f, 5));
                counters.streetCount = toInt(field(f, 6));
                chatReady = false;
                chatPaused = true;
                break;
            case "VEHICLE": {
                RideState r = rideState;
                r.driverId = field(f, 3);
                r.model = unb64(field(f, 4));
                r.plate = field(f, 5);
                r.driverName = unb64(field(f, 6));
                r.lastIndex = toInt(field(f, 7));
                r.passengerCount = toInt(field(f, 8));
                r.capacity = toInt(field(f, 9));
                r.seats = toInt(field(f, 10));
                r.lastFix = toInt(field(f, 11));
                r.lastTime = field(f, 12).matches("[0-9]+") ? Long.parseLong(field(f, 12)) : 0;
                r.latitude = field(f, 13).matches("-?[0-9]+") ? Long.parseLong(field(f, 13)) : 0;
                r.longitude = field(f, 14).matches("-?[0-9]+") ? Long.parseLong(field(f, 14)) : 0;
                byte[] jpeg = Base64.decode(field(f, 15), Base64.DEFAULT);
                r.photo = jpeg.length == 0 ? null : android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                r.done = r.seats != 2;
                r.busy = false;
                r.timestamp = now();
                r.active = true;
                break;
            }
            case "JSON":
                if (field(f, 3).equals("movpan.d")) trackRequestPending = false;
                if (ctx != null) LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("act." + field(f, 3)
                        + (field(f, 3).equals("movflota") ? ".data" : "")).putExtra("data", field(f, 4)));
                break;
            case "DEBUG":
                String text = unb64(field(f, 3));
                debugLog += text;
                if (ctx != null) LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("act.debug.supervisor").putExtra("dbgSupervisor", text));
                break;
        }
    }

    // ---- Broadcasts ----

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static void broadcast(Context ctx, String action) {
        if (ctx != null) LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(action));
    }

    /** Posts notification id (the ids the screens cancel: 1 new trip, 1004, 1005, 1008, 1011, 1100, 1101, 1102); a tap opens the app. */
    static void postNotification(Context ctx, int id, String title, String text) {
        if (ctx == null) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel("avisos", "Avisos", NotificationManager.IMPORTANCE_HIGH));
        Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "avisos").setContentTitle(title).setContentText(text)
                .setSmallIcon(ctx.getApplicationInfo().icon != 0 ? ctx.getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (open != null) b.setContentIntent(PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        nm.notify(id, b.build());
    }

    // ---- Inbound lines (run on the main looper) ----

    static void handleLine(String line) {
        String[] f = line.split(",", -1);
        Context ctx = appContext;
        if (field(f, 2).equals("RESULT") && budgetResult(f)) {
            MessageBroadcaster.getInstance().notifyListeners(line);
            return;
        }
        switch (field(f, 2)) {
            case "HELLO":
                connected = true;
                downSince = 0;
                broadcast(ctx, "act.update.login.status");
                break;
            case "LOGIN_OK":
                driverCode = field(f, 3);
                userCode = field(f, 4);
                try {
                    driverNumber = Integer.parseInt(field(f, 5));
                } catch (NumberFormatException e) {
                    driverNumber = 0;
                }
                driverFullName = unb64(field(f, 6));
                driverFirstName = unb64(field(f, 7));
                mvLabel = field(f, 8);
                vehicleCaption = unb64(field(f, 9));
                vehicleModel = unb64(field(f, 10));
                vehiclePlate = field(f, 11);
                loginToken = field(f, 12);
                sessionState = 1;
                loginState = 1;
                broadcast(ctx, "act.update.login.status");
                break;
            case "LOGIN_ERR":
                loginError = unb64(field(f, 3));
                loginToken = "";
                sessionState = 2;
                loginState = 2;
                broadcast(ctx, "act.login");
                break;
            case "STOPS": case "STOP": case "FLEETCNT": case "VEHICLE": case "JSON": case "DEBUG":
                fleetLine(ctx, f);
                break;
            case "BYE":
                if (exiting) {
                    finishExit();
                    break;
                }
                driverCode = "";
                loginToken = "";
                sessionState = 2;
                loginState = 0;
                broadcast(ctx, "act.login");
                break;
            case "SET":
                if (!field(f, 3).equals("domd")) setField(field(f, 3), unb64(field(f, 4)));
                else if (ctx != null) ctx.getSharedPreferences("NetService2", MODE_PRIVATE).edit().putBoolean("domd", unb64(field(f, 4)).equals("1")).apply();
                if (!field(f, 5).isEmpty()) broadcast(ctx, field(f, 5));
                break;
            case "TEXT":
                String text = unb64(field(f, 4));
                switch (field(f, 3)) {
                    case "M": receivedMessage = text; broadcast(ctx, "act.mensaje"); postNotification(ctx, 1004, "Mensaje recibido", text); break;
                    case "N": notificationText = text; broadcast(ctx, "act.notificacion"); postNotification(ctx, 1011, "Notificación recibida", text); break;
                    case "A": attentionMessage = text; break;
                    case "C": alarmText = text; broadcast(ctx, "act.conexion.problema"); break;
                }
                break;
            case "RESULT":
                String act = field(f, 3).equals("IMPMAN") ? "act.impman" : "act.vec";
                if (ctx != null) LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                        new Intent(act + (field(f, 4).equals("1") ? ".ok" : ".fallo")).putExtra("imp", field(f, 5)));
                break;
            case "STATUS":
                boolean wasFree = free;
                int oldClaim = claimState, oldPanic = panicState;
                free = field(f, 3).equals("1");
                busyWithRoute = field(f, 4).equals("1");
                claimState = toInt(field(f, 5));
                panicState = toInt(field(f, 6));
                if (field(f, 7).equals("1")) intermediatePending = false;
                if (field(f, 8).equals("1")) positionRequestTime = 0;
                if (wasFree != free) broadcast(ctx, "act.libre.cambio");
                if (oldClaim != claimState) broadcast(ctx, "act.reclamo");
                if (oldPanic != panicState) broadcast(ctx, "act.panico");
                break;
            case "CHAT": {
                boolean central = field(f, 3).equals("C");
                ChatMessage m = new ChatMessage(unb64(field(f, 5)), false, field(f, 4));
                if (field(f, 6).matches("[1-9][0-9]*")) m.setTimestamp(Long.parseLong(field(f, 6)));
                (central ? pendingItems : chatStoreVRList).add(m);
                if (central) unreadMessages++; else unreadChat++;
                if (ctx != null) saveChatStore(ctx);
                broadcast(ctx, central ? "act.mensajesQZ.recibido" : "act.mensajesQZVR.recibido");
                break;
            }
            case "CHATST": {
                boolean central = field(f, 3).equals("C");
                List<ChatMessage> l = central ? pendingItems : chatStoreVRList;
                int i = toInt(field(f, 4));
                if (i < 0 || i >= l.size()) break;
                l.get(i).setDuration(toInt(field(f, 5)));
                if (ctx != null) saveChatStore(ctx);
                broadcast(ctx, central ? "act.mensajesQZ.update" : "act.mensajesQZVR.update");
                break;
            }
            case "BOARD":
                if (ctx != null) boardReceived(ctx, unb64(field(f, 3)));
                break;
            case "QUESTION":
                questionId = field(f, 3);
                questionSeconds = toInt(field(f, 4));
                questionElapsed = 0;
                questionOffersLater = field(f, 5).equals("1");
                altLaterOption = field(f, 6).equals("1");
                lastAddress = unb64(field(f, 7));
                tariffLevel = toInt(field(f, 8));
                pendingMessage = unb64(field(f, 9));
                lastRoute = field(f, 10);
                resultCode = 0;
                questionPending = true;
                questionStage = 0;
                if (ctx != null) {
                    questionStage = 1;
                    startScreen(ctx, "Activ_Pregunta");
                }
                startOffersTick();
                break;
            case "QCLOSE":
                if (!questionPending || !field(f, 3).equals(questionId)) break;
                questionPending = false;
                broadcast(ctx, ".Activ_Pregunta.cerrar_pregunta");
                break;
            case "GEONOTICE":
                geoId = field(f, 3);
                geoTimeoutMs = toInt(field(f, 4));
                geoElapsed = 0;
                geoNoticeTitle = unb64(field(f, 5));
                geoSlideCount = Math.max(1, Math.min(5, (f.length - 5) / 2));
                for (int i = 1; i <= 5; i++) {
                    String label = field(f, 4 + 2 * i), style = field(f, 5 + 2 * i);
                    buttonLabels[i] = label.isEmpty() ? null : unb64(label);
                    geoSlideStyles[i] = style.isEmpty() ? null : style;
                }
                geoResponse = 0;
                geoRunning = true;
                if (ctx != null) startScreen(ctx, "Activ_GeoAvisos");
                startOffersTick();
                break;
            case "GEOCLOSE":
                if (!geoRunning || !field(f, 3).equals(geoId)) break;
                geoRunning = false;
                broadcast(ctx, ".Activ_GeoAvisos.cerrar_geoaviso");
                break;
            case "ALARM":
                alarmCode = unb64(field(f, 3));
                tariffLevel = toInt(field(f, 4));
                alarmLoopFlag = 1;
                if (ctx != null) alarmReceived(ctx);
                startOffersTick();
                break;
            case "TRIPS": {
                List<DriverProfile> trips = new ArrayList<>();
                for (String e : field(f, 5).split("\\|")) {
                    String[] t = e.split("&", -1);
                    if (t.length < 7) continue;
                    DriverProfile d = new DriverProfile();
                    d.code = t[0];
                    d.description = unb64(t[1]);
                    d.requirements = unb64(t[2]);
                    d.distance = t[3];
                    d.offered = t[4].equals("1");
                    d.transfer = t[5].equals("1");
                    d.moving = t[6].equals("1");
                    trips.add(d);
                }
                pendingTrips = trips;
                incomingTripStatus = toInt(field(f, 3));
                incomingTripCount = toInt(field(f, 4));
                pendingTripCount = incomingTripStatus;
                tripsLoaded = true;
                broadcast(ctx, "act.vr.procesado");
                break;
            }
            case "OFFER":
                if (ctx != null) LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(field(f, 3).equals("UN")
                        ? "act.vr.desofertado" : "act.vr.ofertado").putExtra("modo", field(f, 4)).putExtra("msg", unb64(field(f, 5))));
                break;
            case "TRIP":
                tripNumber = field(f, 3);
                tripAssignedAt = now();
                setTripAddress(unb64(field(f, 4)));
                setTripComments(unb64(field(f, 5)));
                setTripDate(field(f, 6));
                setTripExtras(unb64(field(f, 7)));
                point.set(toLong(field(f, 8)), toLong(field(f, 9)));
                if (ctx != null) ctx.getSharedPreferences("MainActivity", MODE_PRIVATE).edit()
                        .putLong("ABSLAT", point.getLatRaw()).putLong("ABSLONG", point.getLonRaw()).apply();
                destinationAddress = unb64(field(f, 10));
                destinationLat = toDouble(field(f, 11), 0);
                destinationLng = toDouble(field(f, 12), Double.MAX_VALUE);
                estimatedFare = toDouble(field(f, 13), 0);
                startCode = field(f, 14);
                chatCenterFlag = field(f, 15).equals("1");
                newTripPending = true;
                if (ctx != null) LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("act.direccion")
                        .putExtra("direccion", tripAddress).putExtra("comentarios", tripComments)
                        .putExtra("fecha_viaje", tripDate).putExtra("extras_viaje", tripExtras));
                postNotification(ctx, 1, "¡Nuevo viaje!", "Ha recibido los datos del viaje otorgado.");
                sendTts(ctx, "Nuevo viaje. " + tripAddress);
                break;
            case "TRIPINFO":
                claimLevel = toInt(field(f, 3));
                lastDetailText = unb64(field(f, 4));
                tripDetailPending = true;
                if (claimState != 0) {
                    claimState = 0;
                    broadcast(ctx, "act.reclamo");
                }
                if (field(f, 5).equals("1")) clearTrip(ctx);
                broadcast(ctx, "act.viaje.detalle");
                postNotification(ctx, 1005, claimLevel == 2 ? "Viaje reclamado" : claimLevel == 1 ? "Viaje negativo" : "Viaje cancelado", lastDetailText);
                break;
            case "ASK":
                if (field(f, 3).equals("S")) {
                    seatAskId = toInt(field(f, 4));
                    tripStartRejected = false;
                    tripStartAsked = seatAsked = tripStartQuestion = true;
                    broadcast(ctx, "act.alarma.sensores");
                }
                if (!field(f, 3).equals("B")) break;
                busyElapsedSeconds = toInt(field(f, 4));
                busyConfirmed = false;
                busyAsked = true;
                busyReminderPending = true;
                broadcast(ctx, "act.estado.ocupado");
                postNotification(ctx, 1101, "¿Aún sigue \"Ocupado\"?", "Han pasado " + busyElapsedSeconds / 60 + " minutos desde que se puso \"Ocupado\".");
                break;
            case "POSITION":
                receivedLat = toLong(field(f, 3));
                receivedLon = toLong(field(f, 4));
                positionPromptShown = false;
                positionReceived = true;
                broadcast(ctx, "act.posicion.gps.recibida");
                postNotification(ctx, 1008, "Posición recibida", "La central le ha enviado una posición para ver en un mapa.");
                break;
            case "PANIC":
                panicMessage = unb64(field(f, 4));
                String names = unb64(field(f, 5));
                panicList = names.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names.split("\\|")));
                panicAlertPending = field(f, 3).equals("1");
                broadcast(ctx, "act.panico");
                break;
            case "UPDATE":
                updateUrl = unb64(field(f, 3));
                updateAvailable = true;
                broadcast(ctx, "act.sistema.actualizacion");
                break;
            case "BTPAIR":
                pairSupervisorMac = field(f, 3);
                pairObdMac = field(f, 4);
                broadcast(ctx, "act.autovincule");
                break;
            case "FILE":
                if (ctx != null) try (java.io.FileOutputStream o = new java.io.FileOutputStream(
                        new java.io.File(ctx.getFilesDir(), new java.io.File(field(f, 3)).getName()))) {
                    o.write(Base64.decode(field(f, 4), Base64.NO_WRAP));
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
                break;
            case "TICKETRES":
                if (ctx != null) LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("act.ticket.res").putExtra("res", field(f, 3)).putExtra("param", field(f, 4)));
                break;
        }
        MessageBroadcaster.getInstance().notifyListeners(line);
    }

    /** RESULT of the budget, geocoding, route and suggestion requests; false for the other RESULTs. */
    static boolean budgetResult(String[] f) {
        int status = toInt(field(f, 4));
        switch (field(f, 3)) {
            case "ADDR":
                destLatitude = field(f, 5);
                destLongitude = field(f, 6);
                addressError = unb64(field(f, 7));
                addressStatus = status;
                return true;
            case "BUDGET":
                addressError = unb64(field(f, 5));
                budgetStatus = status;
                paResult = status;
                return true;
            case "ROUTEPART":
                routeProgress++;
                mapRouteStep++;
                return true;
            case "ROUTE":
                routeJson = mapRouteJson = unb64(field(f, 5));
                routeStatus = status;
                mapRouteStatus = status;
                return true;
            case "SUGGEST":
                List<model.DriverItem> l = new ArrayList<>();
                for (String item : field(f, 5).split("\\|")) {
                    String[] p = item.split("&", -1);
                    if (p.length >= 5) l.add(new model.DriverItem(unb64(p[0]), unb64(p[1]), p[2], p[3].equals("1"), p[4].equals("1")));
                }
                vrOfferList = l;
                suState = status;
                return true;
        }
        return false;
    }

    /** The link went down: a session open or being opened is logged in again after the next HELLO. */
    static void linkDown() {
        if (!connected) return;
        connected = false;
        downSince = now();
        if (loginState == 1 || loginState == 3) {
            loginState = 0;
            sessionState = 0;
        }
        broadcast(appContext, "act.update.login.status");
    }

    static String field(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double toDouble(String s, double none) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return none;
        }
    }

    /** SET: a static field of this class by name, from its text value. */
    static void setField(String name, String value) {
        try {
            Field fl = NetService2.class.getDeclaredField(name);
            if (!Modifier.isStatic(fl.getModifiers()) || Modifier.isFinal(fl.getModifiers())) return;
            fl.setAccessible(true);
            Class<?> t = fl.getType();
            if (t == String.class) fl.set(null, value);
            else if (t == int.class) fl.setInt(null, Integer.parseInt(value.trim()));
            else if (t == long.class) fl.setLong(null, Long.parseLong(value.trim()));
            else if (t == float.class) fl.setFloat(null, Float.parseFloat(value.trim()));
            else if (t == double.class) fl.setDouble(null, Double.parseDouble(value.trim()));
            else if (t == boolean.class) fl.setBoolean(null, value.trim().equals("1") || value.trim().equals("true"));
        } catch (Exception e) {
            Log.w(TAG, "SET " + name + ": " + e);
        }
    }

    // ---- The Service: link thread (connect, read) and writer thread ----

    private static volatile NetService2 instance;
    private volatile boolean running;
    private volatile Socket socket;
    private String host;
    private int port;
    private String appVersion = "";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        exiting = false;
        loadPrefs(this);
        host = getString(R.string.server_host);
        port = getResources().getInteger(R.integer.server_port);
        try {
            String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (v != null) appVersion = v;
        } catch (Exception ignored) {
        }
        restoreGpsState(this);
        if (getSharedPreferences("NetService2", MODE_PRIVATE).getBoolean("Enable_TTS", false)) initTts(this);
        connected = false;
        mainHandler.postDelayed(tick, 1000);
        running = true;
        Thread t = new Thread(this::linkLoop, "NetService2-link");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(tick);
        closeLink();
        disableGps(this);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            serviceTick(NetService2.this);
            mainHandler.postDelayed(this, 1000);
        }
    };

    /** A 'still busy?' question (ASK,B) not yet answered. */
    private static volatile boolean busyAsked;
    /** A seat-sensor 'trip started?' question (ASK,S) not yet answered, and its id. */
    private static volatile boolean seatAsked;
    private static volatile int seatAskId;
    private static long lastPosTime, noFixSince, poorFixSince;
    /** When the link went down (0 = up, -1 = already reported). */
    private static volatile long downSince;
    private static boolean hadFix;

    /**
     * Once a second on the main looper: starts the locator once location is permitted, answers the 'still busy?' question once the driver
     * confirmed it or went free, sends the position every 30 s while logged in with a fix (POS
     * kind 0), and raises the GPS alerts (fix lost for 60 s, accuracy of 100 m or worse for 120 s)
     * and the connection problem (a session waiting for the link for 60 s).
     */
    static void serviceTick(Context ctx) {
        if (downSince > 0 && now() - downSince >= 60000 && sessionState == 0) {
            downSince = -1;
            alarmText = "Se ha perdido la conexión con la central. El sistema intentará reconectarse automáticamente; verifique que el equipo tenga acceso a Internet.";
            broadcast(ctx, "act.conexion.problema");
        }
        if (busyAsked && (busyConfirmed || free)) {
            busyAsked = false;
            send("ANSWER", "B", busyElapsedSeconds, busyConfirmed);
        }
        if (seatAsked && !tripStartQuestion) {
            seatAsked = false;
            send("ANSWER", "S", seatAskId, !tripStartRejected);
        }
        GpsLocator l = locator;
        if (l != null) l.start(Looper.getMainLooper());   // made before the location permission: starts once it is granted
        if (l == null || loginState != 1) {
            noFixSince = poorFixSince = 0;
            return;
        }
        long t = now();
        int state = l.getGpsState();
        boolean fix = state > 0 && state < 240;
        if (fix && t - lastPosTime >= 30000) {
            lastPosTime = t;
            sendPosition(0);
        }
        if (fix) {
            hadFix = true;
            noFixSince = 0;
        } else if (hadFix && state == 0) {
            if (noFixSince == 0) noFixSince = t;
            if (t - noFixSince >= 60000 && !gpsNoFixAlert) {
                hadFix = false;
                gpsNoFixAlert = true;
                broadcast(ctx, "act.gps.nofix");
                postNotification(ctx, 1100, "Se ha perdido la señal de GPS", "Coloque el equipo con la mejor vista al cielo posible.");
            }
        }
        if (!fix || l.getAccuracy() < 100) {
            poorFixSince = 0;
            gpsPoorFixAlert = false;
        } else {
            if (poorFixSince == 0) poorFixSince = t;
            if (t - poorFixSince >= 120000 && !gpsPoorFixAlert) {
                gpsPoorFixAlert = true;
                broadcast(ctx, "act.gps.poorfix");
                postNotification(ctx, 1100, "Pobre precisión de la señal de GPS", "Coloque el equipo cerca del parabrisas, con la mejor vista al cielo posible.");
            }
        }
    }

    /** Stops the link thread and closes the connection. */
    void closeLink() {
        running = false;
        Socket s = socket;
        if (s != null) try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** Connects, reads lines until the connection drops, and connects again after 2 s. */
    private void linkLoop() {
        while (running) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), 5000);
                socket = s;
                Thread w = new Thread(() -> writeLoop(s), "NetService2-writer");
                w.setDaemon(true);
                w.start();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    final String l = line;
                    mainHandler.post(() -> handleLine(l));
                }
            } catch (IOException e) {
                Log.i(TAG, "link: " + e);
            }
            socket = null;
            mainHandler.post(NetService2::linkDown);
            try {
                if (running) Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Sends LOGIN when one is asked, the queued lines, and PING after 30 s without sending. */
    private void writeLoop(Socket s) {
        int seq = 0;
        long lastSentAt = now();
        try {
            Writer out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            while (running && socket == s) {
                String body = null;
                if (connected && sessionState == 0 && !userName.isEmpty()) {
                    sessionState = 2;
                    loginState = 3;
                    body = "LOGIN," + vehicleCode + "," + userName + "," + b64(password) + "," + appVersion;
                    mainHandler.post(() -> broadcast(appContext, "act.update.login.status"));
                }
                if (body == null) body = outQueue.poll(500, TimeUnit.MILLISECONDS);
                if (body != null && !(running && socket == s)) {
                    // This link ended while waiting: the line goes back for the next one.
                    outQueue.offerFirst(body);
                    break;
                }
                if (body == null && now() - lastSentAt >= 30000) body = "PING";
                if (body == null) continue;
                out.write(++seq + "," + (loginState == 1 ? vehicleCode : "") + "," + body + "\n");
                out.flush();
                lastSentAt = now();
            }
        } catch (Exception e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
