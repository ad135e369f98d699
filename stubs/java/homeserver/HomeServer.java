/*
 * A stand-in for the app's home and service server, written for this project. JDK only
 * (com.sun.net.httpserver), on 127.0.0.1. It serves the service catalogue, a folder of definition
 * files (file name = service id), and computes every reply from the request, the catalogue and
 * what it has been sent (kept in memory, logged to standard output):
 *   /s/c sync, /s/sd definitions, /x/l transaction log, /s/o pages for an _O page, /s/u upload,
 *   /s/d download, /s/dir directory, /s/fb feedback, /s/rp report, /svc/<name> catalogue services.
 * Definitions name no fixed address: "$MSE" in them becomes this server's host:port (Host header).
 * Start: java homeserver.HomeServer PORT [CATALOGUE_DIR]   (default stubs/catalogue)
 */
package homeserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HomeServer implements HttpHandler {

    private final HttpServer server;
    private final File catalogue;
    private int counter = 0;                                    // transaction ids, entry numbers
    private List<String> clientIndex = new ArrayList<String>(); // index lines last posted to /s/c
    private final List<Map<String, String>> log = new ArrayList<Map<String, String>>(); // /x/l
    private final Map<String, List<String[]>> uploads = new HashMap<String, List<String[]>>();
    private final Map<String, List<String>> notes = new HashMap<String, List<String>>(); // by kind

    public HomeServer(int port, String catalogueDir) throws IOException {
        catalogue = new File(catalogueDir);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
    }

    public void start() { server.start(); }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        HomeServer s = new HomeServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/catalogue");
        s.start();
        System.out.println("HomeServer on 127.0.0.1:" + s.getPort() + ", catalogue " + s.catalogue);
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "P#Only POST is served");
                return;
            }
            Map<String, String> p = parseForm(read(ex.getRequestBody()));
            Headers h = ex.getRequestHeaders();
            String host = h.getFirst("Host") != null ? h.getFirst("Host") : "127.0.0.1:" + getPort();
            String path = ex.getRequestURI().getPath();
            if (path.equals("/s/c")) sync(ex, p);
            else if (path.equals("/s/sd")) definitions(ex, p, host);
            else if (path.equals("/x/l")) transaction(ex, p, h);
            else if (path.equals("/s/o")) pages(ex, p);
            else if (path.equals("/s/u")) upload(ex, p);
            else if (path.equals("/s/d")) download(ex, p, host);
            else if (path.equals("/s/dir")) directory(ex);
            else if (path.equals("/s/fb")) note(ex, "feedback", "P#You wrote: " + clean(p.get("text")));
            else if (path.equals("/s/rp")) note(ex, "report", "P#About " + clean(p.get("name")) + " (" + clean(p.get("suid"))
                    + (services().containsKey(p.get("suid")) ? "), a catalogue service" : "), not in the catalogue")
                    + "\nP#You wrote: " + clean(p.get("text")));
            else if (path.equals("/svc/taxi")) taxi(ex, p);
            else if (path.equals("/svc/horoscope")) horoscope(ex, p);
            else if (path.equals("/svc/cinema")) cinema(ex, p);
            else reply(ex, 404, "P#No such address: " + path);
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "P#Server error: " + clean(e.toString()));
        }
    }

    // ---- home server endpoints ----

    /** Remembers the client's index and answers with the catalogue's index and stamp; a missing
     *  index, or an IOTA-Last-Update that is no stamp this server gives, is refused with 400. */
    private void sync(HttpExchange ex, Map<String, String> p) throws IOException {
        int n;
        String last = ex.getRequestHeaders().getFirst("IOTA-Last-Update");
        try {
            n = Integer.parseInt(p.get("index").trim());
        } catch (Exception e) {
            reply(ex, 400, "P#index missing");
            return;
        }
        if (last != null && !last.trim().matches("[0-9]*")) {
            reply(ex, 400, "P#Not an update stamp of this server: " + clean(last));
            return;
        }
        List<String> lines = new ArrayList<String>();
        for (int i = 1; i <= n; i++) {
            String line = p.get("param" + i);
            if (line != null && line.trim().length() > 0) lines.add(line.trim());
        }
        clientIndex = lines;
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> s : services().entrySet()) {
            body.append(s.getKey()).append('#').append(summary(s.getValue(), "N", s.getKey())).append('#')
                .append(summary(s.getValue(), "T", "0")).append("#\n");
        }
        System.out.println("sync: client holds " + lines.size() + ", catalogue has " + services().size());
        ex.getResponseHeaders().set("IOTA-Last-Update", Long.toString(stamp()));
        reply(ex, 200, body.toString());
    }

    /** Each definition asked for, followed by a line "##"; 404 when one is unknown. */
    private void definitions(HttpExchange ex, Map<String, String> p, String host) throws IOException {
        Map<String, String> all = services();
        StringBuilder body = new StringBuilder();
        for (String id : (p.get("SUID") == null ? "" : p.get("SUID")).split(",")) {
            if (id.trim().length() == 0) continue;
            String def = all.get(id.trim());
            if (def == null) {
                reply(ex, 404, "P#Unknown service " + clean(id));
                return;
            }
            body.append(def.replace("$MSE", host).trim()).append("\n##\n");
        }
        if (body.length() == 0) reply(ex, 404, "P#No service asked for");
        else reply(ex, 200, body.toString());
    }

    /** The transaction log; see the rules in order below. */
    private void transaction(HttpExchange ex, Map<String, String> p, Headers h) throws IOException {
        String service = h.getFirst("IOTA-SERVICE-ID"), status = h.getFirst("IOTA-Status");
        String last = h.getFirst("IOTA-Last-Update"), cost = h.getFirst("IOTA-Cost");
        String no = p.get("_no") == null ? null : p.get("_no").trim();
        String text = p.get("_body") == null ? null : p.get("_body").trim();
        if (last != null && older(last.trim())) ex.getResponseHeaders().set("IOTA-Require-Update", "true");
        int code = 200;
        String body = "P#Logged";
        if (cost != null) {
            code = 402;
            body = "P#Not paid: " + clean(cost);
        } else if (no != null && !no.matches("\\+?[0-9]+")) {
            code = 412;
            body = "P#Not a phone number: " + clean(no);
        } else if (no != null && sentBefore(no, text)) {
            code = 202;
            body = "B#Already sent\nP#Already sent to " + clean(no) + ": " + clean(text);
        } else if (status != null && !status.trim().equals("200")) {
            String name = summary(services().get(service), "N", service);
            ex.getResponseHeaders().set("iOTA-Message", name + " failed");
            body = "B#" + clean(name) + "\nP#" + clean(name) + " (" + clean(service) + ") answered status "
                + clean(status) + (h.getFirst("IOTA-TXN-ID") == null ? "" : " for " + clean(h.getFirst("IOTA-TXN-ID")));
        }
        Map<String, String> entry = new LinkedHashMap<String, String>(p);
        entry.put("service", service);
        entry.put("txn", h.getFirst("IOTA-TXN-ID"));
        entry.put("status", status);
        entry.put("reply", Integer.toString(code));
        log.add(entry);
        System.out.println("x/l: " + entry);
        reply(ex, code, body);
    }

    /** Pages for an _O page, by OUID: "slots" gives the showings of a film on a day. */
    private void pages(HttpExchange ex, Map<String, String> p) throws IOException {
        String ouid = p.get("OUID");
        if (!"slots".equals(ouid)) {
            reply(ex, 202, "B#No pages\nP#The server has no pages for " + clean(ouid));
            return;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(date(p.get("day")));
        int weekday = day.get(Calendar.DAY_OF_WEEK);
        boolean weekend = weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY;
        String times = (weekend ? "13:30#13:30#16:00#16:00#" : "") + "18:00#18:00#20:45#20:45";
        reply(ex, 200, "S#Cinema#Showings of " + clean(p.get("film")) + " on "
            + new SimpleDateFormat("EEE dd/MM/yyyy").format(day.getTime()) + "#show#E#" + times
            + "\nI#Cinema#How many seats (at most 8)#seats#N#U#2\n");
    }

    private void upload(HttpExchange ex, Map<String, String> p) throws IOException {
        int n = p.get("index") == null ? 0 : Integer.parseInt(p.get("index").trim());
        if (p.get("name") == null) {
            reply(ex, 400, "P#name missing");
            return;
        }
        List<String[]> records = new ArrayList<String[]>();
        for (int i = 1; i <= n; i++) {
            String line = p.get("param" + i), value = p.get("value" + i);
            if (line != null) records.add(new String[] {line.trim(), value == null ? "" : value});
        }
        uploads.put(p.get("name"), records);
        System.out.println("upload: " + p.get("name") + ", " + records.size() + " items");
        reply(ex, 200, "P#Uploaded " + records.size() + " items");
    }

    /** index##v1##v2##: an upload as it came, or ServiceIndex from the last sync's index lines. */
    private void download(HttpExchange ex, Map<String, String> p, String host) throws IOException {
        String name = p.get("name");
        List<String[]> records = uploads.get(name);
        if (records == null && "ServiceIndex".equals(name)) {
            records = new ArrayList<String[]>();
            Map<String, String> all = services();
            for (String line : clientIndex) {
                String def = all.get(line.split("#")[0].trim());
                if (def != null) records.add(new String[] {line, def.replace("$MSE", host).trim()});
            }
        }
        if (records == null || records.isEmpty()) {
            reply(ex, 404, "P#Nothing stored under " + clean(name));
            return;
        }
        StringBuilder index = new StringBuilder(), values = new StringBuilder();
        for (String[] r : records) {
            index.append(r[0]).append('\n');
            values.append(r[1]).append("\n##\n");
        }
        reply(ex, 200, index + "##\n" + values);
    }

    /** The catalogue as subscribe links. */
    private void directory(HttpExchange ex) throws IOException {
        Map<String, String> all = services();
        StringBuilder body = new StringBuilder("B#Service directory\nP#" + all.size() + " services\nL#\n");
        for (Map.Entry<String, String> s : all.entrySet()) {
            body.append("A#").append(summary(s.getValue(), "N", s.getKey())).append('#').append(s.getKey()).append("#S\n");
        }
        reply(ex, 200, body.toString());
    }

    /** Feedback and reports: kept, printed, and answered with what was got. */
    private void note(HttpExchange ex, String kind, String got) throws IOException {
        if (!notes.containsKey(kind)) notes.put(kind, new ArrayList<String>());
        notes.get(kind).add(got);
        int n = notes.get(kind).size();
        System.out.println(kind + " " + n + ": " + got.replace('\n', ' '));
        reply(ex, 200, "B#Thank you\nP#Your " + kind + " is number " + n + "\n" + got);
    }

    // ---- catalogue services ----

    /** City Taxi: same pick-up and destination, or 5-8 without a minibus: 202; 5-8 at once: 503. */
    private void taxi(HttpExchange ex, Map<String, String> p) throws IOException {
        String from = clean(p.get("from")), to = clean(p.get("to"));
        boolean big = "8".equals(p.get("pax"));
        if (from.trim().equalsIgnoreCase(to.trim())) {
            reply(ex, 202, "B#Same address\nP#Pick-up and destination are both " + from
                + "\nP#Please book again with another destination");
        } else if (big && "no".equals(p.get("minibus"))) {
            reply(ex, 202, "B#Minibus needed\nP#5 to 8 passengers only fit in a minibus\nP#Please book again and take the minibus");
        } else if (big && "now".equals(p.get("when"))) {
            reply(ex, 503, "P#No minibus is free right now; please book one for later");
        } else {
            int txn = txn(ex);
            reply(ex, 200, "B#Taxi booked\nP#From " + from + " to " + to
                + "\nP#Pick-up: " + ("later".equals(p.get("when")) ? format(p.get("at"), "dd/MM/yyyy HH:mm") : "as soon as possible")
                + "\nP#Car: " + (big ? "minibus" : "saloon")
                + ("yes".equals(p.get("ret")) ? "\nP#Return: " + format(p.get("retday"), "dd/MM/yyyy") + " "
                    + format(p.get("rettime"), "HH:mm") : "")
                + "\nP#Booked through " + clean(p.get("app")) + "\nL#\nP#Booking number " + txn);
        }
    }

    private static final String[] STARS = {
        "A quiet day: finish what you started.", "Someone far away thinks of you.",
        "Money comes in through a side door.", "Say yes to the first invitation.",
        "Rest early; tomorrow asks a lot.", "An old friend has news for you."};

    /** Daily Horoscope: a reading picked from the sign and the day. */
    private void horoscope(HttpExchange ex, Map<String, String> p) throws IOException {
        String day = format(p.get("day"), "dd/MM/yyyy"), sign = clean(p.get("sign"));
        int txn = txn(ex);
        reply(ex, 200, "B#" + sign + ", " + day + "\nP#" + STARS[Math.abs((sign + day).hashCode()) % STARS.length]
            + "\nP#Reading " + txn);
    }

    /** Cinema Tickets: 1 to 8 seats are booked, other counts get 202. */
    private void cinema(HttpExchange ex, Map<String, String> p) throws IOException {
        int seats;
        try {
            seats = Integer.parseInt(p.get("seats").trim());
        } catch (Exception e) {
            seats = 0;
        }
        if (seats < 1 || seats > 8) {
            reply(ex, 202, "B#Seats\nP#A booking takes 1 to 8 seats, not " + clean(p.get("seats")) + "\nP#Please book again");
            return;
        }
        int txn = txn(ex);
        reply(ex, 200, "B#Tickets booked\nP#" + seats + " seats for " + clean(p.get("film")) + "\nP#"
            + format(p.get("day"), "EEE dd/MM/yyyy") + " at " + clean(p.get("show")) + "\nP#Booking number " + txn);
    }

    // ---- helpers ----

    /** The catalogue: service id (file name) to definition text, sorted by id. */
    private Map<String, String> services() throws IOException {
        Map<String, String> all = new TreeMap<String, String>();
        File[] files = catalogue.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && !files[i].getName().startsWith(".")) {
                all.put(files[i].getName(), new String(Files.readAllBytes(files[i].toPath()), "UTF-8"));
            }
        }
        return all;
    }

    /** The catalogue's stamp: its newest file time in millis. */
    private long stamp() {
        long newest = 0;
        File[] files = catalogue.listFiles();
        for (int i = 0; files != null && i < files.length; i++) newest = Math.max(newest, files[i].lastModified());
        return newest;
    }

    private boolean older(String clientStamp) {
        try {
            return Long.parseLong(clientStamp) < stamp();
        } catch (NumberFormatException e) {
            return true; // empty or not a stamp
        }
    }

    /** Field 1 of the #S record with the given code, or the fallback. */
    private static String summary(String def, String code, String fallback) {
        boolean inSummary = false;
        for (String line : (def == null ? "" : def).split("\n")) {
            line = line.trim();
            if (line.startsWith("#")) inSummary = line.startsWith("#S");
            else if (inSummary) {
                List<String> f = new ArrayList<String>();
                for (String s : line.split("#")) if (s.trim().length() > 0) f.add(s.trim());
                if (f.size() > 1 && f.get(0).equals(code)) return f.get(1);
            }
        }
        return fallback;
    }

    private boolean sentBefore(String no, String text) {
        for (Map<String, String> e : log) {
            if (no.equals(trim(e.get("_no"))) && String.valueOf(text).equals(trim(e.get("_body")))) return true;
        }
        return false;
    }

    private int txn(HttpExchange ex) {
        ex.getResponseHeaders().set("IOTA-TXN-ID", Integer.toString(++counter));
        return counter;
    }

    /** A date page value ("now", "today" or millis) as a Date; now when missing. */
    private static Date date(String value) {
        try {
            return new Date(Long.parseLong(value.trim()));
        } catch (Exception e) {
            return new Date();
        }
    }

    private static String format(String value, String pattern) {
        if (value == null) return "-";
        return new SimpleDateFormat(pattern).format(date(value));
    }

    /** Text safe inside one markup field. */
    private static String clean(String s) {
        return s == null ? "-" : s.replace('#', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    private static String trim(String s) { return s == null ? null : s.trim(); }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return p;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), "UTF-8");
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
