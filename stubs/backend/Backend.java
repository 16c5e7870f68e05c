// A replacement, for running the app here, for the app's backend (http://api2.carshare.example/rest)
// and the outside web APIs it calls (MapQuest directions, Google geocoding, GeoNames), none of which
// can be reached from here. One in-process HTTP server on 127.0.0.1 at a free port serves:
//   /rest/...                      the backend (Api), /rest/files/{id} the uploaded pictures
//   /mapquest/directions/v2/...    MapQuest directions (Outside)
//   /geocode/json                  Google geocoding (Outside)
//   /geonames/...                  GeoNames (Outside)
//   /facebook/{id}/picture         a Facebook account's profile picture (its user's uploaded picture)
// Entry for the start and the tests: Backend.startAndPointApp() starts it once per class loader and
// points the app at it through the system properties mokmok.api.url, mokmok.geonames.url,
// mokmok.geocode.url (read by AppConstants) and mapquest.url (MapquestLib.MAPQUEST_URL); call it
// before those classes are first loaded. Plain JDK only: no android.*, no org.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Backend {

    private static Backend instance;

    private final HttpServer server;
    private final String root;
    private final Api api;
    private final Outside outside;

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        root = "http://127.0.0.1:" + server.getAddress().getPort();
        api = new Api(this);
        outside = new Outside();
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        // Started from a daemon thread so that the server's dispatcher thread (which inherits it)
        // never keeps the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the server once (idempotent), points the app at it and returns it. */
    public static synchronized Backend startAndPointApp() {
        if (instance == null) {
            try {
                instance = new Backend();
            } catch (IOException e) {
                throw new IllegalStateException("backend stand-in could not start", e);
            }
        }
        System.setProperty("mokmok.api.url", instance.root + "/rest");
        System.setProperty("mokmok.geonames.url", instance.root + "/geonames");
        System.setProperty("mokmok.geocode.url", instance.root + "/geocode/json");
        System.setProperty("mapquest.url", instance.root + "/mapquest/directions/v2");
        return instance;
    }

    /** Clears all stored data (users, vehicles, trips, money, ...) and the clock shift. */
    public void reset() {
        api.reset();
    }

    /**
     * The card payment page and PayPal can't be reached here: a top-up stays pending until a test
     * marks it paid. operation = the opId of sermepa/create's answer, or the operationId sent to
     * account/paypal. Returns true when the user's credit rose by the operation's amount.
     */
    public boolean markPaid(String operation) {
        return api.markPaid(operation);
    }

    /**
     * The push messages the server would have sent to a user, in order, as {type, id[, userCancelId]}:
     * 0 seat request (to the driver, id = dated trip), 1 confirmed, 3 denied/annulled by the driver,
     * 4 pending request cancelled and 2 confirmed seat cancelled (to the driver, + the passenger's id),
     * 14/15 cancellation refund denied/approved, 6 trip cancelled, 10 a new trip for a kept search
     * (id = wish id for trip/search/old), 25 coincidence for the driver, 26 for the passenger
     * (id = coincidence id).
     */
    public List<int[]> pushes(int userId) {
        return api.pushes(userId);
    }

    /** The user a device (the deviceId the app sends to user/token) gets pushes for, or null when none. */
    public Integer pushDeviceUser(String deviceId) {
        return api.pushDeviceUser(deviceId);
    }

    /** The feedback a user sent (feedback/send), in order, each as "type comment". */
    public List<String> feedback(int userId) {
        return api.feedback(userId);
    }

    /** Makes two users Facebook friends (the stand-in for the Facebook friend graph). */
    public void befriend(int userA, int userB) {
        api.befriend(userA, userB);
    }

    /** Moves the server's clock (trip states, date checks) forward by ms; reset() puts it back. */
    public void shiftClock(long ms) {
        api.shiftClock(ms);
    }

    /** http://127.0.0.1:PORT */
    public String url() {
        return root;
    }

    String fileUrl(int pictureId) {
        return root + "/rest/files/" + pictureId;
    }

    /** The stand-in for a Facebook account's profile picture (Graph's form .../{id}/picture). */
    String facebookPictureUrl(String facebookId) {
        return root + "/facebook/" + facebookId + "/picture";
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=UTF-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            String text = null;
            out = null;
            if (path.startsWith("/rest/files/") || path.startsWith("/facebook/")) {
                Api.Pic p = path.startsWith("/facebook/") ? api.facebookPicture(path.replaceAll("^/facebook/([^/]*)/picture$", "$1"))
                        : api.picture(Json.num(path.substring(12), -1));
                if (p != null) {
                    out = p.bytes;
                    type = p.contentType;
                } else {
                    code = 404;
                    text = Json.write(Json.obj("error", -1, "object", 0));
                }
            } else if (path.startsWith("/rest/")) {
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                Map<String, Object> fields = ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")
                        ? multipart(body, ct) : Json.object(new String(body, StandardCharsets.UTF_8));
                text = api.handle(path.substring(6), fields);
            } else if (path.startsWith("/mapquest/directions/v2/")) {
                text = outside.directions(path.substring(24), query);
            } else if (path.equals("/geocode/json")) {
                text = outside.geocode(query);
            } else if (path.startsWith("/geonames/")) {
                text = outside.geonames(path.substring(10), query);
            } else {
                code = 404;
                text = Json.write(Json.obj("error", -1, "object", 0));
            }
            if (text != null)
                out = text.getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            out = Json.write(Json.obj("error", -1, "object", 0)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The fields of a multipart/form-data body: text parts as String, file parts as byte[] (+ name.contentType). */
    static Map<String, Object> multipart(byte[] body, String contentType) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        String boundary = contentType.replaceAll("(?i)^.*boundary=\"?([^\";]+)\"?.*$", "$1");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-'))
                break;
            int headEnd = indexOf(body, blank, start);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0)
                break;
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = head.replaceAll("(?is)^.*\\bname=\"([^\"]*)\".*$", "$1");
            if (head.toLowerCase(Locale.ROOT).contains("filename=")) {
                m.put(name, content);
                String ct = head.replaceAll("(?is)^.*content-type:\\s*([^\\r\\n;]+).*$", "$1");
                m.put(name + ".contentType", ct.equals(head) ? "application/octet-stream" : ct.trim());
            } else {
                m.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return m;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- shared helpers

    /**
     * The rows (';'-separated, '#' comments skipped) of a data file shipped beside this class in
     * stubs/backend/: from the class path when it was copied there, else from the source tree found
     * from the working directory (Maven runs with the project directory as working directory).
     */
    static List<String[]> readData(String name) {
        List<String[]> rows = new ArrayList<String[]>();
        try {
            InputStream in = Backend.class.getResourceAsStream(name);
            for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); in == null && dir != null; dir = dir.getParentFile()) {
                File f = new File(dir, "stubs/backend/" + name);
                if (f.isFile())
                    in = new FileInputStream(f);
            }
            if (in == null)
                throw new IllegalStateException("backend stand-in data file not found: stubs/backend/" + name);
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null;) {
                    if (line.trim().isEmpty() || line.startsWith("#"))
                        continue;
                    String[] f = line.split(";");
                    for (int i = 0; i < f.length; i++)
                        f[i] = f[i].trim();
                    rows.add(f);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /** Great-circle distance in km (haversine, earth radius 6371 km). */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Lower case, accents and punctuation removed, single spaces: for case/accent-insensitive matching. */
    static String norm(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ").trim();
    }
}
