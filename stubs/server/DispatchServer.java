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
 * INTERMEDIO with STATUS, RATE with CHCAL, CHAT with CHATST, TICKET with TICKETRES. Everything
 * else is only logged. It logs each line received ("<< line") and sent (">> line") to stdout and
 * sends each line typed on stdin to the connected app(s); a typed line that starts with its KIND
 * gets the "seq,movil," header added, and a "quoted text" field is sent as its Base64.
 *
 * Run:   java stubs/server/DispatchServer.java [port] [usersFile]
 *        (defaults 7100, the app's server_port setting, and stubs/server/users.txt)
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

    final int port;
    final Path usersFile;
    final List<String> received = new ArrayList<>();
    final List<Conn> conns = new CopyOnWriteArrayList<>();
    final Map<String, String> ratings = new ConcurrentHashMap<>();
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

    /** Closes the server socket and every app connection. */
    public void stop() {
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
        switch (field(f, 2)) {
            case "LOGIN": login(c, f); break;
            case "LOGOUT": c.write("BYE," + field(f, 3)); c.movil = ""; break;
            case "PING": c.write("PING"); break;
            case "STATE": c.free = field(f, 3); c.noDisp = field(f, 4); c.status("0", "0"); break;
            case "CLAIM": c.claim = "1"; c.status("0", "0"); break;
            case "POS":
                if (field(f, 8).equals("1")) c.status("0", "1");
                if (field(f, 8).equals("2")) { c.panic = "1"; c.status("0", "0"); }
                break;
            case "TRIPEVT": if (field(f, 4).equals("INTERMEDIO")) c.status("1", "0"); break;
            case "RATE": rate(c, dec(field(f, 3))); break;
            case "CHAT": c.write("CHATST," + field(f, 3) + "," + field(f, 4) + ",1"); break;
            case "TICKET": c.write(ticket(field(f, 3), dec(field(f, 4)))); break;
            default: break;
        }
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
            c.write(String.join(",", "LOGIN_OK", u[3], u[4], u[5], b64(u[6]), b64(u[7]),
                    u[8].isEmpty() ? movil : u[8], b64(u[9]), b64(u[10]), u[11], u[12]));
            return;
        }
        c.write("LOGIN_ERR," + b64("Usuario o contraseña incorrectos"));
    }

    /** Rows of the users file: user;password;movil;driverCode;userCode;driverId;name;firstName;mvLabel;rowLabel;model;plate;loginToken */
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
        volatile String movil = "";
        String free = "1", noDisp = "0", claim = "0", panic = "0";

        Conn(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            System.out.println("-- app connected from " + socket.getRemoteSocketAddress());
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                write("HELLO,1");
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
        }

        void close() {
            if (conns.remove(this)) System.out.println("-- app disconnected");
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        DispatchServer s = new DispatchServer(args.length > 0 ? Integer.parseInt(args[0]) : 7100,
                Path.of(args.length > 1 ? args[1] : "stubs/server/users.txt"));
        s.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = QUOTED.matcher(line.strip()).replaceAll(m -> b64(m.group(1)));
            if (line.isEmpty()) continue;
            if (s.conns.isEmpty()) System.out.println("-- no app connected");
            s.send(line);
        }
        System.out.println("-- stdin closed; Ctrl-C stops the server");
        Thread.currentThread().join();
    }
}
