/*
 * Stand-in for the dispatch server, for running and testing the app here (the real dispatch
 * server is not part of this project). It speaks NetService2's line protocol: one UTF-8 line per
 * message, "seq,movil,KIND,fields..." (seq counts from 1 per sender and connection, movil is the
 * connection's vehicle number once logged in, else empty), free text in standard Base64 of UTF-8,
 * numbers in decimal, booleans 0/1.
 *
 * It greets each app connection with HELLO, checks LOGIN against a users file
 * (stubs/server/users.txt), answers LOGOUT with BYE and PING with PING, and answers the lines
 * whose answer follows from what was sent: STATE, CLAIM and POS (kind 1 and 2) and TRIPEVT
 * INTERMEDIO with STATUS, RATE with CHCAL, CHAT with CHATST 1 (received) and then 2 (delivered),
 * TICKET with TICKETRES (CUR with an empty payload: the ticket the central makes of the trip it
 * sent that connection and the trip number, distance, wait and fare of its last STATE), REQ,VPL with TRIPS (the pending trips of stubs/server/trips.txt; flag 0 = only
 * the near ones), REQ,VPO / VPOM (offer for a trip / withdraw) with OFFER, the budget screen's requests (REQ SUGGEST, GEO, GEOCODE, BUDGET, ROUTE)
 * with RESULT (BUDGET is refused, status 1, with the reason in the logged-in user's noEstimates
 * column of the users file, and allowed where that is empty): streets and places come from stubs/server/streets.txt (beside the users file), and a
 * route is the straight line between the two points, its length and time (at 30 km/h) worked out
 * from them. After HELLO it sends the street and locality lists the app keeps (FILE urb_data.xml,
 * loc_data.xml, from the files of those names beside the users file). REQ IMPMAN and REQ VERIFY with RESULT, and REQ STOPS, STOPINFO, STOP, FLEETCNT, VEH, VEHR, FLEETMAP, PANICLIST and
 * PANICTRACK from the data files next to the users file (stops.txt, vehicles.txt, panics.txt,
 * re-read at each request; distances from the app's last POS). A CLAIM is resolved at once: STATUS with the claim open, then
 * TRIPINFO (level 2, "reclamo recibido"). A TRIP sent to the app assigns it: the stand-in follows it
 * with STATUS busy. Everything else (POS kind 0, ANSWER Q offer / G geo-notice / A alarm dismissed / B / S, TRIPEVT CLEAR/CLEARADDR/END...) is only logged. It logs each line received ("<< line")
 * and sent (">> line") to stdout and sends each line typed on stdin to the connected app(s); a
 * typed line that starts with its KIND gets the "seq,movil," header added, and a "quoted text"
 * field is sent as its Base64. "BOARD csv" (a space after BOARD) sends the notice-board CSV as
 * Base64, a field "now" in it becoming the current MS-DOS date-time; a {json} field (no nested
 * braces) is sent as its Base64 too. Typed examples:
 *   CHAT,C,101,"Diríjase a la base, por favor"          a message from the central
 *   CHAT,P,201,"THola, ya bajo"                          from the passenger (type T + text)
 *   CHAT,P,202,"G|-34603700|-58381600"                    the passenger's location (micro-degrees)
 *   BOARD 7,3,"Corte de calle","Av. Mitre <b>cerrada</b> hasta las 18 h.",now
 *   BOARD 7,0                                            deletes notice 7
 *   QUESTION,31,20,1,0,"Cerrar",0,"Viaje a Terminal: ¿lo toma?",{"al":"-34603700 -58381600;-34615000 -58400000","ap":"-34603700 -58381600;-34609000 -58390000;-34615000 -58400000","v":2500,"d":3200,"t":540,"eadr":"Terminal de ómnibus"}
 *        a trip offer: id,seconds,later allowed,later = alternative answer,close label,mode (0 slides,1 buttons),text,details
 *   QCLOSE,31                                            the server closes offer 31
 *   GEONOTICE,5,30000,"Zona de riesgo","Entendido",#2E7D32|#1B5E20||#FFFFFF,"Salgo de la zona",
 *        a geo-notice: id,ms,title, then up to five answer label,style (bg|button|stroke|text colours)
 *   GEOCLOSE,5                                           the server closes geo-notice 5
 *   ALARM,"Comuníquese con la base",0                    an alarm (text, mode 0 slide / 1 button)
 *   SET,pendingTripCount,"3"                             the main screen's trips button blinks
 *   DEBUG,"Supervisor: enlace Bluetooth conectado. "     a line for the supervisor log (Activ_Controladora)
 *   SET,ipAddress,"<b>Aviso:</b> parada Hospital cerrada" the notice line of the stops screen
 *   JSON,movpan.d,?                                      a tracking answer without data (ignored)
 *
 * Typed lines to try (quoted text goes out as Base64):
 *   TRIP,1234,"Av. Corrientes 1234","Timbre 3B",14:35,"PAGO=Efectivo&PAX=2",-34603700,-58381600,"Av. Santa Fe 2000",-34.5955,-58.3940,2500,4321,1
 *        (tripNumber,address,comments,tripDate,extras,latRaw,lonRaw,destAddress,destLat,destLng,
 *        estimatedFare,startCode,chatFlag; empty destLat/destLng = no destination)
 *   TRIPINFO,0,"El pasajero canceló el viaje.",1     (level 0 cancelled/1 negative/2 claimed, clear)
 *   ASK,B,1200      POSITION,-34603700,-58381600      PANIC,1,"El móvil 34 está en pánico","Móvil 34"
 *   TEXT,M,"Hola"   TEXT,N,"Aviso"   TEXT,A,"Atención"   STATUS,1,0,0,0,0,0
 * App updates: a plain HTTP server on a second port serves the files of the users file's folder;
 * "UPDATE name" typed (a space after UPDATE) announces http://localhost:<httpPort>/name to the app.
 *
 * Run:   java stubs/server/DispatchServer.java [port] [usersFile] [httpPort]
 *        (defaults 7100, the app's server_port setting, stubs/server/users.txt and 7180)
 * Tests: DispatchServer s = new DispatchServer(7100, usersFile); s.start(); s.waitForApp(ms);
 *        s.send("TEXT,M,SG9sYQ=="); s.waitFor("STATE", ms); s.received(); s.stop();
 */
package com.fensavel.gael_choferes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class DispatchServer {
    static final Pattern NO_HEADER = Pattern.compile("[A-Z_]+(,.*)?");
    static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
    static final Pattern JSON = Pattern.compile("\\{[^{}]*\\}");

    final int port;
    final Path usersFile;
    final List<String> received = new ArrayList<>();
    final List<Conn> conns = new CopyOnWriteArrayList<>();
    final Map<String, String> ratings = new ConcurrentHashMap<>();
    final java.util.Set<String> offered = ConcurrentHashMap.newKeySet();
    ServerSocket server;
    int cursor;

    public DispatchServer(int port, Path usersFile) {
        this.port = port;
        this.usersFile = usersFile;
    }

    /** Listens on localhost:port; connections are accepted and served on daemon threads. */
    public void start() {
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("-- dispatch server stand-in on " + server.getLocalSocketAddress() + ", users " + usersFile);
        daemon(() -> {
            try {
                while (true) {
                    daemon(new Conn(server.accept())::serve);
                }
            } catch (IOException e) {
                // server socket closed by stop()
            }
        });
    }

    com.sun.net.httpserver.HttpServer http;

    /** Serves the files of dir by HTTP GET on localhost:httpPort (404 for a missing one). */
    public void startUpdateServer(int httpPort, Path dir) {
        try {
            http = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", x -> {
            Path file = dir.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            System.out.println("-- http GET " + x.getRequestURI());
            if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
                x.sendResponseHeaders(404, -1);
            } else {
                x.sendResponseHeaders(200, Files.size(file));
                try (java.io.OutputStream out = x.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            x.close();
        });
        http.start();
        System.out.println("-- update server on http://localhost:" + httpPort + "/ serving " + dir);
    }

    /** Announces an update: UPDATE with the Base64 of the file's URL on the update server. */
    public void announceUpdate(String name) {
        send("UPDATE," + b64("http://localhost:" + http.getAddress().getPort() + "/" + name));
    }

    /** Closes the server socket and every app connection. */
    public void stop() {
        if (http != null) http.stop(0);
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        for (Conn c : conns) c.close();
    }

    /** Sends a line to every connected app, adding the "seq,movil," header when it starts with its KIND. */
    public void send(String line) {
        for (Conn c : conns) c.write(line);
    }

    /** A copy of the lines received so far, from all connections, in arrival order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /**
     * Waits up to timeoutMs for a received line of that KIND which comes after the last line
     * returned by waitFor, and returns it (null on timeout).
     */
    public String waitFor(String kind, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (int i = cursor; i < received.size(); i++) {
                    if (field(received.get(i).split(",", -1), 2).equals(kind)) {
                        cursor = i + 1;
                        return received.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    /** Waits up to timeoutMs until an app is connected. */
    public boolean waitForApp(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (conns.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
        return !conns.isEmpty();
    }

    void receive(Conn c, String line) {
        System.out.println("<< " + line);
        synchronized (received) {
            received.add(line);
            received.notifyAll();
        }
        String[] f = line.split(",", -1);
        if (field(f, 2).equals("POS") || field(f, 2).equals("REQ")) fleet(c, f);
        switch (field(f, 2)) {
            case "LOGIN": login(c, f); break;
            case "LOGOUT": c.write("BYE," + field(f, 3)); c.movil = c.user = ""; break;
            case "PING": c.write("PING"); break;
            case "STATE": c.free = field(f, 3); c.noDisp = field(f, 4); c.state = f; c.status("0", "0"); break;
            case "CLAIM":
                c.claim = "1";
                c.status("0", "0");
                c.write("TRIPINFO,2," + b64("La central recibió su reclamo del viaje " + field(f, 3) + " (motivo " + field(f, 4) + ")"
                        + (dec(field(f, 5)).isEmpty() ? "." : ": " + dec(field(f, 5))) + "\nAguarde instrucciones.") + ",0");
                break;
            case "POS":
                if (field(f, 8).equals("1")) c.status("0", "1");
                if (field(f, 8).equals("2")) { c.panic = "1"; c.status("0", "0"); }
                break;
            case "TRIPEVT": if (field(f, 4).equals("INTERMEDIO")) c.status("1", "0"); break;
            case "RATE": rate(c, dec(field(f, 3))); break;
            case "CHAT": chatAck(c, field(f, 3) + "," + field(f, 4)); break;
            case "TICKET": c.write(field(f, 3).equals("CUR") && field(f, 4).isEmpty() ? c.ticket() : ticket(field(f, 3), dec(field(f, 4)))); break;
            case "REQ":
                if (field(f, 3).equals("VPL")) c.write(trips(field(f, 4)));
                if (field(f, 3).equals("VPO")) c.write("OFFER,OF," + (offered.add(field(f, 4)) ? "0" : "1") + ",");
                if (field(f, 3).equals("VPOM")) c.write("OFFER,UN," + (offered.remove(field(f, 4)) ? "0" : "1") + ",");
                if (field(f, 3).equals("IMPMAN")) c.write(impman(dec(field(f, 4))));
                if (field(f, 3).equals("VERIFY")) c.write(verify(dec(field(f, 4)), field(f, 5)));
                String r = request(c, f);
                if (r != null) c.write(r);
                break;
            default: break;
        }
    }

    /** CHAT,channel,index,...: CHATST state 1 (received by the central) at once, 2 (delivered) a moment later. */
    void chatAck(Conn c, String channelIndex) {
        c.write("CHATST," + channelIndex + ",1");
        daemon(() -> {
            try {
                Thread.sleep(800);
            } catch (InterruptedException ignored) {
            }
            c.write("CHATST," + channelIndex + ",2");
        });
    }

    /** A typed "BOARD csv" line: BOARD,b64(csv), where a field "now" becomes the current MS-DOS date-time. */
    static String board(String csv) {
        LocalDateTime t = LocalDateTime.now();
        int dos = (t.getYear() - 1980) << 25 | t.getMonthValue() << 21 | t.getDayOfMonth() << 16
                | t.getHour() << 11 | t.getMinute() << 5 | t.getSecond() / 2;
        return "BOARD," + b64(csv.replaceAll("(?<=^|,)now(?=,|$)", String.valueOf(dos)));
    }

    /** TRIPS,total,shown,code&b64desc&b64req&distM&offered&transfer&moving|... from trips.txt; flag "0" lists only the near ones. */
    String trips(String flag) {
        List<String> list = new ArrayList<>();
        int total = 0;
        try {
            for (String line : Files.readAllLines(usersFile.resolveSibling("trips.txt"), StandardCharsets.UTF_8)) {
                String[] t = line.split(";", -1);
                if (line.startsWith("#") || t.length < 7) continue;
                total++;
                if (flag.equals("1") || t[4].equals("1")) list.add(String.join("&", t[0], b64(t[1]), b64(t[2]), t[3],
                        offered.contains(t[0]) ? "1" : "0", t[5], t[6]));
            }
        } catch (IOException e) {
            System.out.println("-- cannot read trips.txt: " + e);
        }
        return "TRIPS," + total + "," + list.size() + "," + String.join("|", list);
    }

    /** LOGIN,movil,user,b64password,appVersion against the users file. */
    void login(Conn c, String[] f) {
        String movil = field(f, 3), user = field(f, 4), password = dec(field(f, 5));
        for (String[] u : users()) {
            if (!u[0].equals(user) || !u[1].equals(password)) continue;
            if (!u[2].equals("*") && !num(u[2]).equals(num(movil))) {
                c.write("LOGIN_ERR," + b64("Móvil no habilitado"));
                return;
            }
            c.movil = movil;
            c.user = user;
            c.write(String.join(",", "LOGIN_OK", u[3], u[4], u[5], b64(u[6]), b64(u[7]),
                    u[8].isEmpty() ? movil : u[8], b64(u[9]), b64(u[10]), u[11], u[12]));
            return;
        }
        c.write("LOGIN_ERR," + b64("Usuario o contraseña incorrectos"));
    }

    /** Rows of the users file: user;password;movil;driverCode;userCode;driverId;name;firstName;mvLabel;rowLabel;model;plate;loginToken[;noEstimates] */
    List<String[]> users() {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
                String[] u = line.split(";", -1);
                if (!line.startsWith("#") && u.length >= 13) rows.add(u);
            }
        } catch (IOException e) {
            System.out.println("-- cannot read " + usersFile + ": " + e);
        }
        return rows;
    }

    /** RATE payload "tripId,rating|b64notes" stores the rating (WOK); a bare "tripId" asks for it (ROK, or RCV when none). */
    void rate(Conn c, String p) {
        int i = p.indexOf(',');
        if (i >= 0) {
            ratings.put(p.substring(0, i), p.substring(i + 1));
            c.write("CHCAL,WOK");
        } else {
            c.write(ratings.containsKey(p) ? "CHCAL,ROK," + ratings.get(p) : "CHCAL,RCV");
        }
    }

    /** RESULT for REQ,IMPMAN,b64amount: ok for a positive number (comma or dot as decimal mark). */
    static String impman(String amount) {
        try {
            double v = Double.parseDouble(amount.trim().replace(',', '.'));
            if (v > 0) return "RESULT,IMPMAN,1," + b64("Importe de $ " + String.format(java.util.Locale.US, "%.2f", v) + " registrado.");
        } catch (NumberFormatException ignored) {
        }
        return "RESULT,IMPMAN,0,";
    }

    /** RESULT for REQ,VERIFY,b64user,code: ok when a users-file row has that user and that driverId as code. */
    String verify(String user, String code) {
        for (String[] u : users()) if (u[0].equals(user) && u[5].equals(code)) return "RESULT,VERIFY,1,";
        return "RESULT,VERIFY,0,";
    }

    /** TICKETRES for TICKET,mode,b64payload: the ticket text made from the payload (newlines as the two characters \n). */
    static String ticket(String mode, String p) {
        if (mode.equals("LIST")) return "TICKETRES,MSG," + b64("Listado recibido por la central.");
        StringBuilder t = new StringBuilder("Ticket\\n");
        for (String kv : p.split(mode.equals("CUR") ? "&" : "\\|")) {
            int i = kv.indexOf('=');
            t.append(i < 0 || kv.startsWith("IMP=") ? kv : kv.substring(0, i + 1) + dec(kv.substring(i + 1))).append("\\n");
        }
        return "TICKETRES,OK," + b64(t.toString());
    }

    /** The RESULT line for REQ,what,args from connection c (null for the requests it does not answer). */
    String request(Conn c, String[] f) {
        switch (field(f, 3)) {
            case "BUDGET":   // refused (1) with the reason of the logged-in user's noEstimates column, if any
                for (String[] u : users()) if (u[0].equals(c.user) && !field(u, 13).isEmpty()) return "RESULT,BUDGET,1," + b64(field(u, 13));
                return "RESULT,BUDGET,0,";
            case "SUGGEST": {
                String text = dec(field(f, 4)).toLowerCase();
                List<String> items = new ArrayList<>();
                for (String[] st : streets()) {
                    if (st[1].toLowerCase().contains(text)) items.add(b64(st[1]) + "&" + b64("") + "&" + st[0] + "&" + (st[4].equals("0") ? "1" : "0") + "&0");
                }
                return "RESULT,SUGGEST,0," + String.join("|", items);
            }
            case "GEO": case "GEOCODE": {
                String text = dec(field(f, 4)).trim(), code = field(f, 5), locality = field(f, 3).equals("GEO") ? field(f, 6) : "";
                java.util.regex.Matcher m = Pattern.compile("(.*?)\\s*(\\d*)").matcher(text);
                m.matches();
                for (String[] st : streets()) {
                    if (!(code.isEmpty() ? st[1].equalsIgnoreCase(m.group(1)) : st[0].equals(code))) continue;
                    if (!locality.isEmpty() && !locality.equals(st[2])) continue;
                    long from = Long.parseLong(st[3]), to = Long.parseLong(st[4]), n = m.group(2).isEmpty() ? from : Long.parseLong(m.group(2));
                    if (to != 0 && (n < from || n > to)) break;
                    double k = to == from ? 0 : (double) (n - from) / (to - from);
                    long lat = Math.round(Long.parseLong(st[5]) + k * (Long.parseLong(st[7]) - Long.parseLong(st[5])));
                    long lon = Math.round(Long.parseLong(st[6]) + k * (Long.parseLong(st[8]) - Long.parseLong(st[6])));
                    return "RESULT,ADDR,1," + lat + "," + lon + ",";
                }
                return "RESULT,ADDR,0,,," + b64("No se encontró la dirección \"" + text + "\".");
            }
            case "ROUTE":
                return "RESULT,ROUTE,0," + b64(route(Long.parseLong(field(f, 4)), Long.parseLong(field(f, 5)),
                        Long.parseLong(field(f, 6)), Long.parseLong(field(f, 7))));
            default:
                return null;
        }
    }

    /** The route JSON for a straight line between two raw (micro-degree) points: its length in metres and its time at 30 km/h. */
    static String route(long oLat, long oLon, long dLat, long dLon) {
        double la1 = Math.toRadians(oLat / 1e6), la2 = Math.toRadians(dLat / 1e6), dlo = Math.toRadians((dLon - oLon) / 1e6);
        double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        long dist = Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
        StringBuilder line = new StringBuilder();
        long[] prev = {0, 0};
        for (long[] p : new long[][]{{oLat, oLon}, {dLat, dLon}}) {
            for (int i = 0; i < 2; i++) {
                long v = Math.round(p[i] / 10.0), d = v - prev[i];
                prev[i] = v;
                for (d = d < 0 ? ~(d << 1) : d << 1; d >= 0x20; d >>= 5) line.append((char) ((0x20 | (d & 0x1f)) + 63));
                line.append((char) (d + 63));
            }
        }
        return String.format(java.util.Locale.US, "{\"dirInicio\":\"\",\"dirFin\":\"\",\"slat\":%.6f,\"slng\":%.6f,\"elat\":%.6f,\"elng\":%.6f,"
                + "\"polylines\":\"%s\",\"time\":%d,\"dist\":%d}", oLat / 1e6, oLon / 1e6, dLat / 1e6, dLon / 1e6,
                b64(line.toString()), Math.round(dist / (30 / 3.6)), dist);
    }

    /** Rows of streets.txt: code;name;localityCode;numberFrom;numberTo;latFrom;lonFrom;latTo;lonTo (numberTo 0 = a place, a full address). */
    List<String[]> streets() {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(usersFile.resolveSibling("streets.txt"), StandardCharsets.UTF_8)) {
                String[] st = line.split(";", -1);
                if (!line.startsWith("#") && st.length >= 9) rows.add(st);
            }
        } catch (IOException e) {
            System.out.println("-- cannot read streets.txt: " + e);
        }
        return rows;
    }

    static String field(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    static String num(String s) {
        return s.replaceFirst("^0+(?=.)", "");
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String dec(String s) {
        try {
            return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "dispatch-server");
        t.setDaemon(true);
        t.start();
    }

    /** One app connection, with the state the STATUS answers echo (as last sent). */
    class Conn {
        final Socket socket;
        volatile Writer out;
        int seq;
        volatile String movil = "", user = "";
        String free = "1", noDisp = "0", claim = "0", panic = "0";
        /** The trip sent to the app (TRIP) and the app's last STATE line. */
        String[] trip = {}, state = {};

        Conn(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            System.out.println("-- app connected from " + socket.getRemoteSocketAddress());
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                write("HELLO,1");
                for (String name : new String[]{"urb_data.xml", "loc_data.xml"}) {
                    Path file = usersFile.resolveSibling(name);
                    if (Files.exists(file)) write("FILE," + name + "," + Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
                }
                conns.add(this);
                for (String line; (line = in.readLine()) != null; ) receive(this, line);
            } catch (IOException e) {
                // connection closed
            } finally {
                close();
            }
        }

        void status(String intermediateAck, String positionAck) {
            write(String.join(",", "STATUS", free, noDisp, claim, panic, intermediateAck, positionAck));
        }

        synchronized void write(String line) {
            if (out == null) return;
            if (NO_HEADER.matcher(line).matches()) line = ++seq + "," + movil + "," + line;
            String[] f = line.split(",", -1);
            if (field(f, 2).equals("TRIPINFO")) claim = "0";
            if (field(f, 2).equals("STATUS") && f.length > 6) { claim = f[5]; panic = f[6]; }
            System.out.println(">> " + line);
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
            if (field(f, 2).equals("TRIP")) {
                trip = f;
                free = "0";
                noDisp = "0";
                status("0", "0");
            }
        }

        /** TICKETRES for TICKET,CUR with no payload: the ticket the central makes of the trip it assigned and the last STATE's trip, distance, wait and fare. */
        String ticket() {
            String number = field(state, 6).isEmpty() ? field(trip, 3) : field(state, 6);
            double dist = Double.parseDouble("0" + field(state, 7)), fare = Double.parseDouble("0" + field(state, 9));
            long wait = Long.parseLong("0" + field(state, 8));
            String t = String.format(java.util.Locale.US, "Ticket\\nViaje: %s\\n%sDistancia: %.0f m\\nEspera: %d min\\nImporte: $ %.2f\\n", number,
                    field(trip, 3).equals(number) && !field(trip, 4).isEmpty() ? "Origen: " + dec(field(trip, 4)) + "\\n" : "", dist, wait / 60000, fare);
            return "TICKETRES,OK," + b64(t);
        }

        void close() {
            if (conns.remove(this)) System.out.println("-- app disconnected");
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- Stops, fleet control, fleet map, panic tracking: data files next to the users file ----

    /** Each app's last position (degrees, from its POS lines) and the vehicle in panic it follows. */
    final Map<Conn, double[]> positions = new ConcurrentHashMap<>();
    final Map<Conn, String> following = new ConcurrentHashMap<>();

    /** POS keeps the app's position; REQ STOPS|STOPINFO|STOP|FLEETCNT|VEH|VEHR|FLEETMAP|PANICLIST|PANICTRACK are answered. */
    void fleet(Conn c, String[] f) {
        if (field(f, 2).equals("POS")) {
            if (!field(f, 3).matches("-?[1-9][0-9]*")) return;
            positions.put(c, new double[]{Long.parseLong(field(f, 3)) / 1e6, Long.parseLong(field(f, 4)) / 1e6});
            return;
        }
        String arg = field(f, 4);
        switch (field(f, 3)) {
            case "STOPS": {
                List<String> items = new ArrayList<>();
                for (String[] r : rows("stops.txt", 5)) {
                    String[] v = r[4].isBlank() ? new String[0] : r[4].trim().split("\\s+");
                    items.add(b64(r[0]) + "&" + Math.round(distance(c, r[1], r[2])) + "&"
                            + (v.length == 0 ? "-" : v[0].replace("*", "")) + "&" + b64(r[3]));
                }
                c.write("STOPS," + String.join("|", items));
                break;
            }
            case "STOPINFO":
                c.write("SET,ipAddress," + b64(positions.containsKey(c) ? "Distancias desde su última posición informada."
                        : "<b>Sin posición informada:</b> distancias no disponibles."));
                break;
            case "STOP": {
                String name = dec(arg);
                List<String> items = new ArrayList<>();
                for (String[] r : rows("stops.txt", 5)) {
                    if (!r[0].toLowerCase().contains(name.toLowerCase().trim())) continue;
                    name = r[0];
                    for (String v : r[4].isBlank() ? new String[0] : r[4].trim().split("\\s+")) {
                        items.add(b64("Móvil " + v.replace("*", "")) + "&" + (v.endsWith("*") ? 1 : 0));
                    }
                    break;
                }
                c.write("STOP," + b64(name) + "," + String.join("|", items));
                break;
            }
            case "FLEETCNT": {
                int service = 0, free = 0, busy = 0, street = 0;
                for (String[] r : rows("vehicles.txt", 12)) {
                    if (r[6].equals("0")) continue;
                    service++;
                    if (r[4].equals("1")) free++;
                    else if (r[4].equals("2") && r[5].equals("0")) street++;
                    else busy++;
                }
                c.write("FLEETCNT," + service + "," + free + "," + busy + "," + street);
                break;
            }
            case "VEH":
            case "VEHR": {
                String[] v = null;
                for (String[] r : rows("vehicles.txt", 12)) if (num(r[0]).equals(num(arg))) v = r;
                if (v == null) {
                    c.write("VEHICLE," + arg + ",,,,0,0,0,2,0,0,0,0,");
                    break;
                }
                String photo = "";
                try {
                    if (!v[11].isBlank()) photo = Base64.getEncoder().encodeToString(Files.readAllBytes(usersFile.resolveSibling(v[11].trim())));
                } catch (IOException e) {
                    System.out.println("-- cannot read photo " + v[11] + ": " + e);
                }
                c.write(String.join(",", "VEHICLE", v[0], b64(v[1]), v[2], b64(v[3]), v[4], v[5], v[6], "0", v[7],
                        String.valueOf(System.currentTimeMillis()), raw(v[8]), raw(v[9]), photo));
                break;
            }
            case "FLEETMAP": {
                List<String> mov = new ArrayList<>();
                for (String[] r : rows("vehicles.txt", 12)) {
                    mov.add("{\"id\":\"" + r[0] + "\",\"la\":" + raw(r[8]) + ",\"lo\":" + raw(r[9]) + ",\"leyenda\":\""
                            + b64("Móvil " + r[0] + ": " + r[1] + " (" + r[2] + ")<br>" + r[3]) + "\",\"tipo\":" + r[10] + "}");
                }
                c.write("JSON,movflota," + b64("{\"mov\":[" + String.join(",", mov) + "]}"));
                break;
            }
            case "PANICLIST": {
                String was = following.remove(c);
                if (was != null) System.out.println("-- the app stopped following " + was);
                List<String> mv = new ArrayList<>();
                for (String[] r : rows("panics.txt", 6)) {
                    mv.add("{\"id\":\"" + r[0] + "\",\"sm\":\"" + r[1] + "\",\"la\":" + raw(r[2]) + ",\"lo\":" + raw(r[3])
                            + ",\"leyenda\":\"" + b64(r[1] + "<br>" + r[5]) + "\",\"tipo\":" + r[4] + "}");
                }
                c.write("JSON,movpan.l," + b64("{\"mv\":[" + String.join(",", mv) + "]}"));
                break;
            }
            case "PANICTRACK": {
                boolean first = !arg.equals(following.put(c, arg));
                for (String[] r : rows("panics.txt", 6)) {
                    if (!r[0].equals(arg)) continue;
                    String data = "<b>" + r[1] + "</b><br>" + r[5] + "<br>A " + Math.round(distance(c, r[2], r[3])) + " m de usted";
                    c.write("JSON,movpan.d," + b64("{\"s\":1,\"id\":\"" + r[0] + "\",\"sm\":\"Siguiendo a " + r[1] + "\",\"la\":"
                            + raw(r[2]) + ",\"lo\":" + raw(r[3]) + ",\"leyenda\":\"" + b64(r[1] + "<br>" + r[5]) + "\",\"data\":\""
                            + b64(data) + "\",\"tts\":\"" + b64(first ? r[1] + " en pánico. " + r[5] : "") + "\",\"tipo\":" + r[4] + "}"));
                    return;
                }
                following.remove(c);
                c.write("JSON,movpan.d," + b64("{\"s\":0,\"id\":\"" + arg + "\",\"fst\":\"Fin del seguimiento\","
                        + "\"fsm\":\"El móvil ya no está en pánico. Desde ya muchas gracias por su colaboración.\"}"));
                break;
            }
            default: break;
        }
    }

    /** Rows of a data file next to the users file: ';'-separated, '#' lines are comments, at least n fields. */
    List<String[]> rows(String file, int n) {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(usersFile.resolveSibling(file), StandardCharsets.UTF_8)) {
                String[] r = line.split(";", -1);
                if (!line.startsWith("#") && r.length >= n) rows.add(r);
            }
        } catch (IOException e) {
            System.out.println("-- cannot read " + file + ": " + e);
        }
        return rows;
    }

    /** Metres from the app's last POS to the point (degrees as text); 0 while the app sent no position. */
    double distance(Conn c, String lat, String lon) {
        double[] p = positions.get(c);
        if (p == null) return 0;
        double la1 = Math.toRadians(p[0]), la2 = Math.toRadians(Double.parseDouble(lat.trim()));
        double dLa = la2 - la1, dLo = Math.toRadians(Double.parseDouble(lon.trim()) - p[1]);
        double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Degrees as text to micro-degrees. */
    static String raw(String deg) {
        return String.valueOf(Math.round(Double.parseDouble(deg.trim()) * 1e6));
    }

    public static void main(String[] args) throws Exception {
        DispatchServer s = new DispatchServer(args.length > 0 ? Integer.parseInt(args[0]) : 7100,
                Path.of(args.length > 1 ? args[1] : "stubs/server/users.txt"));
        s.start();
        s.startUpdateServer(args.length > 2 ? Integer.parseInt(args[2]) : 7180, s.usersFile.toAbsolutePath().getParent());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("UPDATE ")) {
                s.announceUpdate(line.substring(7).strip());
                continue;
            }
            line = line.startsWith("BOARD ") ? board(line.substring(6).strip())
                    : QUOTED.matcher(JSON.matcher(line.strip()).replaceAll(m -> b64(m.group()))).replaceAll(m -> b64(m.group(1)));
            if (line.isEmpty()) continue;
            if (s.conns.isEmpty()) System.out.println("-- no app connected");
            s.send(line);
        }
        System.out.println("-- stdin closed; Ctrl-C stops the server");
        Thread.currentThread().join();
    }
}
