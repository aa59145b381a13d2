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
 *   CLAIM    tripNumber,reason,b64 text
 *   REQ      what,args...  (VPL flag|VPO code|VPOM code|STOPS|STOP b64 name|STOPINFO|VEH movil|
 *            VEHR driverId|FLEETCNT|PANICLIST|PANICTRACK id|FLEETMAP|BUDGET|ROUTE 4 x raw|
 *            GEO b64 text,street,locality|GEOCODE b64 name,code,a,b|SUGGEST b64 prefix|
 *            IMPMAN b64 amount|VERIFY b64 user,code)
 *   CHAT     channel (C|P),index,lastId,b64 text        CHATREAD channel
 *   RATE     b64 payload                                TICKET mode (CUR|HIST|LIST),b64 payload
 * Server -> app
 *   HELLO    protocolVersion                            isConnected()=true
 *   LOGIN_OK driverCode,userCode,driverId,b64 name,b64 firstName,mvLabel,b64 rowLabel,b64 model,
 *            plate,loginToken                           loginState=1; act.update.login.status
 *   LOGIN_ERR b64 text                                  loginError, loginState=2; act.login
 *   SET      fieldName,b64 value[,action]               any scalar static field; optional broadcast
 *   TEXT     kind (M|N|A|C),b64 text                    driverName|lastPhone|attentionMessage|
 *                                                       alarmText; act.mensaje|act.notificacion|
 *                                                       act.conexion.problema
 *   STATUS   free,noDisp,claimState,panicState,intermediateAck,positionAck
 *   BYE      reason                                     session over: loginState=0; act.login
 *   TICKETRES res (OK|MSG),b64 text ('\n' as the two characters)  act.ticket.res (extras res, param)
 *   CHCAL    outcome (INTERR|ERR|WOK|RCV|ROK),b64 message or rating|b64 comment   only to MessageBroadcaster
 *   PING     -                                          keepalive
 */
package com.fensavel.gael_choferes;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NetService2 extends Service {

    private static final String TAG = "NetService2";

    // ---- A. Connection, lifecycle, login/session ----
    public static volatile boolean alarmActive;
    /** Connection-problem text (dialog 1103). */
    public static volatile String alarmText = "";
    /** Text-to-speech problem text (dialog 1102). */
    public static volatile String deviceId2 = "";
    public static volatile boolean disconnectDone;
    /** Raised when the shutdown begun by stopService is done. */
    public static volatile boolean exitRequested = false;
    public static volatile boolean forcedFlag;
    public static volatile String loginError = "";
    /** 0 and 2 no session, 3 logging in, 1 logged in. */
    public static volatile int loginState = 0;
    public static volatile boolean notificationsMuted;
    /** True while the main screen is started. */
    public static volatile boolean reconnecting;
    /** 0 = login asked (the writer sends LOGIN on its next tick), 1 = session open, 2 = idle. */
    public static volatile int sessionState = 2;
    public static volatile String userCode = "";

    // ---- B1. Identity, feature flags, ticket texts, tariff parameters (server-filled) ----
    public static volatile String aboutNote = "";
    /** Vehicle plate. */
    public static volatile String addressText = "";
    public static volatile boolean alarmOn;
    public static volatile float altBaseFare;
    public static volatile float altUnitPrice;
    public static volatile boolean autoReconnect;
    public static volatile float baseFare;
    public static volatile boolean calibrationEnabled;
    public static volatile boolean cardEnabled;
    /** Driver id (scopes the trip records). */
    public static volatile int channelDuration;
    /** Driver full name. */
    public static volatile String channelName = "";
    /** Driver first name. */
    public static volatile String channelPin = "";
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
    public static volatile String lastPosition = "";
    public static volatile float localityPrice;
    /** Vehicle make/model. */
    public static volatile String locationLabel = "";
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

    // ---- B2. Current trip, status, claims, positions ----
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

    // ---- B3. Trip offers (question screen) and open-trips list ----
    public static volatile String alarmText2 = "";
    public static volatile boolean altLaterOption;
    public static volatile boolean autoReconnect2;
    public static volatile int aux6State;
    /** Question countdown total (s). */
    public static volatile int gpsPeriodSeconds;
    /** Question elapsed counter (s). */
    public static volatile int gpsRetry;
    /** The question offers 'later'. */
    public static volatile boolean gpsWasEnabled;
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

    // ---- B4. Messages, alerts, alarms, geo-notices, panic, update ----
    public static volatile String alarmCode = "";
    public static volatile int alarmLoopFlag = 0;
    public static volatile boolean alertActive;
    public static volatile String alertText = "";
    public static volatile String attentionMessage = "";
    public static volatile String[] buttonCommands = new String[6];
    public static volatile String[] buttonLabels = new String[6];
    /** Message of the panic dialog. */
    public static volatile String chatButtonText = "";
    public static volatile String debugLog = "";
    public static volatile long delaySeconds;
    /** Received message text (dialog 1004). */
    public static volatile String driverName = "";
    public static volatile int geoResponse;
    public static volatile boolean geoRunning;
    public static volatile String gpsExtraInfo = "";
    /** Number of geo-notice slides. */
    public static volatile int gpsRetryCount = 1;
    public static volatile boolean inhibitFree;
    /** Notification text (dialog 1011). */
    public static volatile String lastPhone = "";
    /** APK download URL. */
    public static volatile String lastRecord = "";
    public static volatile boolean panicAlertPending;
    public static volatile List<String> panicList = new ArrayList<>();
    public static volatile int panicState = 0;
    /** Update available. */
    public static volatile boolean seatOccupied;
    public static volatile String textK4 = "";
    public static volatile boolean updatePromptShown;

    // ---- B5. Chats ----
    public static volatile List<ChatMessage> chatStoreVRList = new ArrayList<>();
    public static volatile List<ChatMessage> pendingItems = new ArrayList<>();
    private static volatile long unreadChat, unreadMessages;

    // ---- B6. Stops ----
    public static volatile String currentStatus = "";
    public static volatile boolean detailReady;
    public static volatile long detailRequestTime;
    public static volatile List<CachedEntry> eventList = new ArrayList<>();
    public static volatile String ipAddress = "";
    public static volatile List<ConnectionInfo> pendingOutbox = new ArrayList<>();
    public static volatile boolean stopsReady;
    public static volatile long stopsRefreshTime;
    public static volatile long stopsRequestTime;

    // ---- B7. Fleet control, panic tracking ----
    public static volatile boolean chatPaused;
    public static volatile boolean chatReady;
    public static final Counters counters = new Counters();
    public static volatile boolean gpsFixed;
    public static volatile String lastAlert2 = "";
    public static final RideState rideState = new RideState();
    public static volatile boolean stateRefreshed;
    public static volatile boolean trackRequestPending;

    // ---- B8. Budget / geocoding / route ----
    public static volatile String addressError = "";
    public static volatile boolean addressFilterSet;
    public static volatile int addressStatus;
    public static volatile int budgetStatus;
    public static volatile String cameraInfo = "";
    public static volatile String destLatitude = "0";
    public static volatile String destLongitude = "0";
    public static volatile String distanceText = "";
    public static volatile String estimatedDistance = "";
    public static volatile String estimatedPrice = "";
    public static volatile String estimatedTime = "";
    public static volatile String fareText = "";
    public static volatile int indexJ5;
    public static volatile int indexK5;
    public static volatile String localityCode = "";
    public static volatile List<app.ui.RouteInfo> messageList = new ArrayList<>();
    public static volatile int paResult;
    public static volatile List routeInfo = new ArrayList();
    public static volatile String routeJson = "";
    public static volatile int routeProgress;
    public static volatile int routeStatus;
    public static volatile String streetCode = "";
    public static volatile int suState;
    public static volatile String textL5 = "";
    /** Address suggestions (items: the suggestion entry type). */
    public static volatile List vrOfferList = new ArrayList();

    // ---- C. Commands ----
    public static volatile String lastVerifyUser = "";

    // ---- E1. GPS / locator / OBD ----
    public static volatile boolean gpsDisabledByUser;
    public static volatile Location gpsLocation;
    public static volatile boolean gpsNoFixAlert;
    public static volatile boolean gpsPoorFixAlert;
    public static volatile GpsLocator locator;

    // ---- E2. Meter, free/busy, seat sensor ----
    public static volatile float accumDist;
    /** Current total fare amount. */
    public static volatile float accumDistance;
    public static volatile long accumWait;
    /** The open 'trip started?' dialog. */
    public static volatile DialogFragment activeSession;
    public static volatile float lastCostM;
    public static volatile boolean priceCheckDone;
    public static volatile int seatSensorCount;
    public static volatile boolean seatsTaken;
    public static volatile int tripStage;
    public static volatile boolean tripStartAsked;
    public static volatile boolean tripStartQuestion;
    public static volatile boolean tripStartRejected;
    private static volatile float addedFare;

    // ---- E3. TTS, sound ----
    public static volatile boolean alarmSounding;

    // ---- E4. Bluetooth links, printer queue ----
    public static volatile String activeVehicleCode = "";
    public static volatile String btMacObd = "";
    public static volatile String lastDriverText = "";
    public static volatile boolean primaryConnected;
    public static volatile String printError = "";
    public static volatile boolean secondaryConnected;
    public static volatile String ticketMessage = "";
    private static final List<String> printQueue = new ArrayList<>();

    // ---- E5. Persistence and user settings ----
    public static volatile boolean alertsEnabled;
    public static volatile boolean autoStart;
    public static volatile String geoAlertTone = "";
    public static volatile boolean googleMapsEnabled;
    /** Keep-screen-on mode as MainActivity reads it. */
    public static volatile int gpsMaxRetries;
    /** Silent mode (pref modoSilencioso). */
    public static volatile int gpsMode;
    public static volatile int keepScreenOnMode;
    public static volatile long lastSupportWarning = 0;
    public static volatile int overlayState;

    // ---- E6. UI coordination ----
    /** Central chat screen visible. */
    public static volatile boolean chatBlocked;
    /** Passenger chat screen visible. */
    public static volatile boolean chatSendingVR;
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
        /** Stop name. */
        public String ssid = "";
        /** Distance, the default sort key. */
        public double signal;
        /** Vehicle at the head of the stop. */
        public String channel = "";
        public String address = "";
    }

    /** One vehicle registered at a stop. */
    public static class CachedEntry {
        public String key = "";
        /** 1 = registered from a negative trip. */
        public long expiry;
    }

    /** Vehicle OBD readings. */
    public static class TimerState {
        public static volatile String tag = "";
        public static volatile String routeId = "";
        public static volatile String routeCode = "";
        public static volatile String stateD = "";
        public static volatile String stateC = "";
        public static volatile String lapCode = "";
        public static volatile String code = "";
        public static volatile int dcCode = -1;
        public static volatile boolean mustSend;
        public static volatile String extraCode = "";
    }

    /** Fleet counts (fleet control screen). */
    public static class Counters {
        public volatile int serviceCount, freeCount, occupiedCount, streetCount;
    }

    /** Status of the vehicle queried on the fleet control screen. */
    public static class RideState {
        public volatile boolean busy, active, active2, done;
        public volatile long timestamp, lastTime;
        public volatile String driverId = "", mode = "", destination = "", driverName = "";
        public volatile int lastIndex, passengerCount, capacity, seats, lastFix;
        public volatile double latitude, longitude;
        public volatile Bitmap photo;

        public void clear() {
            busy = active = active2 = done = false;
            timestamp = lastTime = 0;
            driverId = mode = destination = driverName = "";
            lastIndex = passengerCount = capacity = seats = lastFix = 0;
            latitude = longitude = 0;
            photo = null;
        }
    }

    /** Plays a tone once. */
    public static class AlarmPlayer {
        public void playUri(Context context, Uri uri) {
            Ringtone r = RingtoneManager.getRingtone(context, uri);
            if (r != null) r.play();
        }
    }

    // ---- Outbound queue ----

    private static final LinkedBlockingQueue<String> outQueue = new LinkedBlockingQueue<>();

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

    // ---- A. Lifecycle and login ----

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

    // ---- B2. Current trip ----

    /** The current trip's address ("" = none). */
    public static String getSessionToken() {
        return tripAddress;
    }

    public static void setSessionToken(String address) {
        tripAddress = address == null ? "" : address;
    }

    /** The current trip's comments. */
    public static String getStatus() {
        return tripComments;
    }

    public static void setStatus(String comments) {
        tripComments = comments == null ? "" : comments;
    }

    public static String getTripDate() {
        return tripDate;
    }

    public static void setTripDate(String date) {
        tripDate = date == null ? "" : date;
    }

    /** The current trip's extras string. */
    public static String getVehicleId() {
        return tripExtras;
    }

    public static void setVehicleId(String extras) {
        tripExtras = extras == null ? "" : extras;
    }

    // ---- B4. Panic ----

    public static int getPanicCount() {
        return panicList.size();
    }

    public static String getPanicName(int i) {
        List<String> l = panicList;
        return i < l.size() ? l.get(i) : "";
    }

    // ---- B5. Chats ----

    public static long getUnreadChatCount(Context ctx) {
        return unreadChat;
    }

    public static long getUnreadMessageCount(Context ctx) {
        return unreadMessages;
    }

    // ---- C. Commands to the server ----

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
    public static void sendFinishLoad() {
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
    public static void sendMapAck() {
        send("REQ", "FLEETMAP");
    }

    /** Starts querying a fleet vehicle. */
    public static void sendMessageDelivery(String movil) {
        rideState.clear();
        rideState.timestamp = now();
        send("REQ", "VEH", movil);
    }

    /** Refreshes the queried vehicle's status. */
    public static void sendMessageRead(String driverId) {
        rideState.timestamp = now();
        send("REQ", "VEHR", driverId);
    }

    /** Asks for the list of vehicles in panic. */
    public static void sendPanelLeftMove() {
        send("REQ", "PANICLIST");
    }

    /** Asks for the tracking data of one vehicle in panic. */
    public static void sendPanelRightMove(String vehicleId) {
        trackRequestPending = true;
        send("REQ", "PANICTRACK", vehicleId);
    }

    /** Asks for the vehicles at a stop. */
    public static void sendPaymentDetail(String stopName) {
        currentStatus = stopName;
        detailRequestTime = now();
        detailReady = false;
        send("REQ", "STOP", b64(stopName));
    }

    /** Asks for the stops list. */
    public static void sendPaymentQuery() {
        stopsRequestTime = now();
        stopsReady = false;
        send("REQ", "STOPS");
    }

    public static void sendPcaQuery(long oLat, long oLon, long dLat, long dLon) {
        indexJ5 = -1;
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
        send("STATE", free, busyWithRoute, tripStage, tripNumber, accumDist, accumWait, accumDistance);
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
        if (loc == null) {
            send("POS", 0, 0, -1, 0, l == null ? 254 : l.getGpsState(), kind);
        } else {
            send("POS", Math.round(loc.getLatitude() * 1e6), Math.round(loc.getLongitude() * 1e6), (int) l.getAccuracy(),
                    (int) (loc.getSpeed() * 3.6f), l.getGpsState(), kind);
        }
    }

    // ---- D. Pure helpers ----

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
        return "$ " + formatKm(accumDistance);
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

    private static volatile double defaultLat, defaultLon;

    /** Default map centre longitude. */
    public static double getCostoTotal(Context ctx) {
        return defaultLon;
    }

    public static double getDefaultLat(Context ctx) {
        return defaultLat;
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

    // ---- E1. GPS ----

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

    // ---- E2. Meter, free/busy ----

    public static boolean canInhibit(Context ctx) {
        return true;
    }

    public static int checkAlarmThreshold(Context ctx) {
        return 0;
    }

    public static void computeFare(Context ctx) {
        accumDistance = lastCostM + addedFare;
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

    public static boolean isPollingActive(Context ctx) {
        return true;
    }

    /** Trip-end annotation, sent with the trip close. */
    private static final StringBuilder tripNotes = new StringBuilder();

    public static void saveEncryptedStore(String key, String value) {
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

    public static void setFreeState(Context ctx, boolean isFree, boolean fromLater) {
        free = isFree;
        if (isFree && tripStage > 0) {
            String notes;
            synchronized (tripNotes) {
                notes = tripNotes.toString();
                tripNotes.setLength(0);
            }
            send("TRIPEVT", tripNumber, "END", b64(notes));
            tripStage = 0;
        }
        if (!isFree) ctx.getSharedPreferences("NetService2", MODE_PRIVATE).edit().putLong("Inicio_Ocupado", now()).apply();
    }

    public static void setTarifadorStage(Context ctx, int stage) {
        tripStage = stage;
        SharedPreferences.Editor e = ctx.getSharedPreferences("NetService2", MODE_PRIVATE).edit();
        if (stage == 1) e.putLong("Tarifador_FechaInicio", now());
        if (stage == 2) e.putLong("Tarifador_FechaFinal", now());
        e.apply();
        sendStatus();
    }

    // ---- E3. TTS, volume ----

    public static void adjustVolume(Context ctx) {
    }

    public static void sendTts(Context ctx, String text) {
    }

    public static void startTts(Context ctx) {
        ctx.getSharedPreferences("NetService2", MODE_PRIVATE).edit().putBoolean("Enable_TTS", true).apply();
    }

    public static void stopTts(Context ctx) {
        ctx.getSharedPreferences("NetService2", MODE_PRIVATE).edit().putBoolean("Enable_TTS", false).apply();
    }

    // ---- E4. Bluetooth, printer ----

    public static void closePrimarySocket() {
        primaryConnected = false;
    }

    public static void closeSecondarySocket() {
        secondaryConnected = false;
    }

    public static boolean hasPendingWork() {
        synchronized (printQueue) {
            return !printQueue.isEmpty();
        }
    }

    public static boolean isTicketPdfEnabled(Context ctx) {
        return pdfEnabled && ctx.getSharedPreferences("NetService2", MODE_PRIVATE).getBoolean("ticketPDF", true);
    }

    /** Queues an ESC/POS-markup ticket for the printer. */
    public static void queueEntry(String ticket) {
        synchronized (printQueue) {
            printQueue.add(ticket);
        }
    }

    public static void startAutoPair(Context ctx) {
    }

    public static void startBtSupervisor(Context ctx) {
    }

    // ---- E5. Persistence and settings ----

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
        pendingItems = chatFromJson(p.getString("chatC", "[]"));
        chatStoreVRList = chatFromJson(p.getString("chatP", "[]"));
    }

    // ---- Broadcasts ----

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static void broadcast(Context ctx, String action) {
        if (ctx != null) LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(action));
    }

    // ---- Inbound lines (run on the main looper) ----

    static void handleLine(String line) {
        String[] f = line.split(",", -1);
        Context ctx = appContext;
        switch (field(f, 2)) {
            case "HELLO":
                connected = true;
                broadcast(ctx, "act.update.login.status");
                break;
            case "LOGIN_OK":
                driverCode = field(f, 3);
                userCode = field(f, 4);
                try {
                    channelDuration = Integer.parseInt(field(f, 5));
                } catch (NumberFormatException e) {
                    channelDuration = 0;
                }
                channelName = unb64(field(f, 6));
                channelPin = unb64(field(f, 7));
                mvLabel = field(f, 8);
                lastPosition = unb64(field(f, 9));
                locationLabel = unb64(field(f, 10));
                addressText = field(f, 11);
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
                setField(field(f, 3), unb64(field(f, 4)));
                if (!field(f, 5).isEmpty()) broadcast(ctx, field(f, 5));
                break;
            case "TEXT":
                String text = unb64(field(f, 4));
                switch (field(f, 3)) {
                    case "M": driverName = text; broadcast(ctx, "act.mensaje"); break;
                    case "N": lastPhone = text; broadcast(ctx, "act.notificacion"); break;
                    case "A": attentionMessage = text; break;
                    case "C": alarmText = text; broadcast(ctx, "act.conexion.problema"); break;
                }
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
            case "TICKETRES":
                if (ctx != null) LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("act.ticket.res").putExtra("res", field(f, 3)).putExtra("param", field(f, 4)));
                break;
        }
        MessageBroadcaster.getInstance().notifyListeners(line);
    }

    /** The link went down: a session open or being opened is logged in again after the next HELLO. */
    static void linkDown() {
        if (!connected) return;
        connected = false;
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
        closeLink();
        disableGps(this);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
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
        int n = 0;
        long last = now();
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
                if (body == null && now() - last >= 30000) body = "PING";
                if (body == null) continue;
                out.write(++n + "," + (loginState == 1 ? vehicleCode : "") + "," + body + "\n");
                out.flush();
                last = now();
            }
        } catch (Exception e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
