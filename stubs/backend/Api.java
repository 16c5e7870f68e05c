// A replacement for the app's own backend (service/RESTManager's 69 endpoints under .../rest), for
// running the app here. All data lives in memory; every answer is computed from what was stored and
// what the request sent, in the envelope {"error": code, "object": payload} and the JSON shapes that
// MapperManager and the model classes read.
//
// The server's own rules:
// - Price of a seat = 0.06 EUR/km x route distance (km) + the route's toll (EUR), rounded to cents; it
//   is fixed when the trip is published (trip/price answers the same rule). Commission = 10 % of the
//   price; the driver's profit per seat = price - commission (a driver's own view shows the profit of
//   all confirmed seats). account/comission answers 10 % of the amount sent, whatever the type.
// - Credit: a new user has credit 0. A card top-up (sermepa/create) or a PayPal operation
//   (account/paypal) only records a pending operation; the credit rises when the operation is marked
//   paid through Backend.markPaid (no payment page can be reached here). A seat request needs
//   credit - (prices of the user's other pending requests) >= price, else -22. When the driver
//   confirms a seat the passenger pays the price and the driver gets the profit; annulling a confirmed
//   seat by the driver (request cancel, trip cancel) or an approved passenger cancellation refunds both
//   (the driver needs the credit to give the profit back, else -21). account/takeMoney withdraws up to
//   the credit (else -20).
// - Search (trip/search): a dated trip matches when it is open (not cancelled, not full, departure in
//   the future), its departure is within the search margin + the trip's own margin of the wanted
//   time, a stop lies within originDistance metres of the origin and a later stop within
//   destinationDistance metres of the destination (haversine; the nearest such stops give startIndex,
//   endIndex, distanceOrigin and distanceTarget in km), it has a free seat and room for the luggage.
//   When trips fail only on luggage the answer is -49 with the largest free luggage as object. A
//   logged-in search that finds nothing is kept as a wish: a later trip that matches it announces
//   push 10 (wish id, read by trip/search/old); a trip whose route passes within 5 km of both wish
//   points (in order) but has no stop near them makes a coincidence (push 25 to the driver, 26 to the
//   passenger once the driver adds the stops). trip/search/position: open trips leaving within 24 h
//   with a stop within 5 km of the origin (and a later one within 5 km of the destination, if sent).
// - Trip status: 4 cancelled; before departure - 30 min: 0 open, 1 open with confirmed seats, 2 full;
//   from departure - 30 min until arrival (departure + route time) + 30 min: 3 on the way; after that
//   5 finished if anyone confirmed the position, else 6. Position confirmation needs status 3, a
//   driver or confirmed passenger, and to be within 2 km of the first stop. Ratings need status 5.
//   Dates must be in the future (-45), at most 90 days ahead (-53) and not within 60 min of another
//   trip of the same driver (-48). passengerStatus -99 = the viewer has no request; 99 = a request
//   left unanswered on a trip that is no longer open.
// - Faults: cancelling a confirmed seat (passenger) or a trip with confirmed seats (driver) adds a
//   low fault; every third low fault adds a high fault; 3 high faults ban the login (-31).
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Api {

    static final double PRICE_PER_KM = 0.06;
    static final double COMMISSION = 0.10;
    static final long MIN = 60000L;
    static final long BOARDING = 30 * MIN;
    static final long SAME_TIME = 60 * MIN;
    static final long MAX_AHEAD = 90L * 24 * 60 * MIN;
    static final long NEAR_WINDOW = 24 * 60 * MIN;
    static final double NEAR_KM = 5.0;
    static final double POSITION_KM = 2.0;
    static final int NONE = -99;

    static final String[] ADDRESS_KEYS = { "alias", "latitude", "longitude", "city", "country", "street", "number", "postalCode" };

    static final class User {
        int id, type, high, low;
        String email = "", password, name = "", phone = "", city = "", country = "", postalCode = "", skype = "", facebook, fbToken;
        long birthday;
        Pic picture;
        double credit;
        boolean removed;
        List<Integer> disabled = new ArrayList<Integer>();
        Set<Integer> favourites = new LinkedHashSet<Integer>(), friends = new LinkedHashSet<Integer>();
    }

    static final class Pic {
        int id;
        byte[] bytes;
        String contentType;
    }

    static final class Vehicle {
        int id, userId, typeId;
        String name, plate, year;
        boolean old, removed;
        List<Pic> pics = new ArrayList<Pic>();
    }

    static final class Kind {
        int id, parent, seats, luggage;
        String name, motor;
    }

    static final class Address {
        int id, userId;
        Map<String, Object> data = new LinkedHashMap<String, Object>();
    }

    /** A published trip (reqId): its dates are Dated trips (id). */
    static final class Trip {
        int reqId, driverId, vehId, luggage, passengers, urban, road;
        String name;
        long margin;
        double price;
        List<Map<String, Object>> stops = new ArrayList<Map<String, Object>>();
        Map<String, Object> route;
    }

    static final class Dated {
        int id;
        Trip t;
        long departure;
        boolean cancelled;
        Set<Integer> positions = new LinkedHashSet<Integer>();
        List<Req> reqs = new ArrayList<Req>();
    }

    static final class Req {
        int userId, status, luggage, start, end;
        boolean charged, refundPending;
    }

    static final class Rating {
        int raterId, targetId, rdId;
        boolean ofDriver;
        int[] q;
        String comments;
        long date;
    }

    static final class Op {
        String ref;
        int userId;
        double amount;
        boolean paid;
    }

    static final class Wish {
        int id, userId, luggage, passengers;
        long departure, margin;
        double originMeters, destinationMeters;
        Map<String, Object> origin, destination;
    }

    static final class Coincidence {
        int id;
        Wish w;
        Dated d;
        boolean accepted;
    }

    private final Backend backend;
    private final List<Kind> brands = new ArrayList<Kind>(), models = new ArrayList<Kind>(), types = new ArrayList<Kind>();

    private final Map<String, Integer> seq = new HashMap<String, Integer>();
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<Integer, Vehicle> vehicles = new LinkedHashMap<Integer, Vehicle>();
    private final Map<Integer, Pic> pics = new HashMap<Integer, Pic>();
    private final Map<Integer, Address> addresses = new LinkedHashMap<Integer, Address>();
    private final Map<Integer, Trip> trips = new LinkedHashMap<Integer, Trip>();
    private final Map<Integer, Dated> dated = new LinkedHashMap<Integer, Dated>();
    private final List<Rating> ratings = new ArrayList<Rating>();
    private final List<Map<String, Object>> movements = new ArrayList<Map<String, Object>>();
    private final Map<String, Op> ops = new LinkedHashMap<String, Op>();
    private final Map<Integer, Wish> wishes = new LinkedHashMap<Integer, Wish>();
    private final Map<Integer, Coincidence> coincidences = new LinkedHashMap<Integer, Coincidence>();
    private final Map<String, Integer> pushTokens = new HashMap<String, Integer>();
    private final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
    private final Map<Integer, List<int[]>> pushes = new HashMap<Integer, List<int[]>>();
    private long clockOffset;

    Api(Backend backend) {
        this.backend = backend;
        for (String[] f : Backend.readData("vehicles.csv")) {
            Kind brand = kind(brands, f[0], 0);
            Kind model = kind(models, f[1], brand.id);
            Kind type = kind(types, f[2], model.id);
            type.motor = f[3];
            type.seats = Integer.parseInt(f[4]);
            type.luggage = Integer.parseInt(f[5]);
        }
    }

    private static Kind kind(List<Kind> list, String name, int parent) {
        for (Kind k : list)
            if (k.name.equals(name) && k.parent == parent)
                return k;
        Kind k = new Kind();
        k.id = list.size() + 1;
        k.name = name;
        k.parent = parent;
        list.add(k);
        return k;
    }

    // ---------------------------------------------------------------- hooks for the entry class

    synchronized void reset() {
        seq.clear();
        users.clear();
        vehicles.clear();
        pics.clear();
        addresses.clear();
        trips.clear();
        dated.clear();
        ratings.clear();
        movements.clear();
        ops.clear();
        wishes.clear();
        coincidences.clear();
        pushTokens.clear();
        feedback.clear();
        pushes.clear();
        clockOffset = 0;
    }

    synchronized boolean markPaid(String ref) {
        Op op = ops.get(ref);
        User u = op == null ? null : users.get(op.userId);
        if (u == null || op.paid)
            return false;
        op.paid = true;
        move(u, op.amount, "Recarga de saldo", false);
        return true;
    }

    synchronized List<String> feedback(int userId) {
        List<String> l = new ArrayList<String>();
        for (Map<String, Object> f : feedback)
            if (f.get("userId").equals(userId))
                l.add(f.get("type") + " " + f.get("comment"));
        return l;
    }

    synchronized List<int[]> pushes(int userId) {
        List<int[]> l = pushes.get(userId);
        return l == null ? new ArrayList<int[]>() : new ArrayList<int[]>(l);
    }

    synchronized Integer pushDeviceUser(String device) {
        return pushTokens.get(device);
    }

    synchronized void befriend(int a, int b) {
        if (users.containsKey(a) && users.containsKey(b)) {
            users.get(a).friends.add(b);
            users.get(b).friends.add(a);
        }
    }

    synchronized void shiftClock(long ms) {
        clockOffset += ms;
    }

    synchronized Pic picture(int id) {
        return pics.get(id);
    }

    long now() {
        return java.time.Clock.systemUTC().millis() + clockOffset;
    }

    private int next(String kind) {
        Integer n = seq.get(kind);
        n = n == null ? 1 : n + 1;
        seq.put(kind, n);
        return n;
    }

    // ---------------------------------------------------------------- envelope

    private static String reply(int error, Object object) {
        return Json.write(Json.obj("error", error, "object", object));
    }

    private static String ok(Object object) {
        return reply(0, object);
    }

    private static String err(int code) {
        return reply(code, 0);
    }

    // ---------------------------------------------------------------- dispatch

    /** Answers one call: page is the path after /rest/, b the JSON body or the multipart fields. */
    synchronized String handle(String page, Map<String, Object> b) {
        String arg = null;
        for (String p : new String[] { "vehicle/models/", "vehicle/types/", "account/credit/", "coincidence/get/" }) {
            if (page.startsWith(p)) {
                arg = page.substring(p.length());
                page = p.substring(0, p.length() - 1);
            }
        }
        User u = users.get(Json.num(b.get("userId"), -1));
        if (u != null && u.removed)
            u = null;
        switch (page) {
        case "user/login": return login(b);
        case "user/loginFB": return loginFacebook(b);
        case "user/register": return register(b);
        case "user/recover/password": return byEmail(s(b, "email")) == null ? err(-6) : ok(0);
        case "vehicle/brands": return ok(keyValues(brands, 0));
        case "vehicle/models": return ok(keyValues(models, Json.num(arg, -1)));
        case "vehicle/types": return ok(keyValues(types, Json.num(arg, -1)));
        case "account/comission": return ok(round2(Json.dbl(b.get("amount"), 0) * COMMISSION));
        case "account/credit": {
            User c = users.get(Json.num(arg, -1));
            return c == null || c.removed ? err(-6) : ok(round2(c.credit));
        }
        case "trip/price": return price(b);
        case "trip/add": return addTrip(b);
        case "trip/search": return search(b);
        case "trip/search/position": return searchPosition(b, u);
        case "trip/route": {
            Trip t = trips.get(Json.num(b.get("tripId"), -1));
            return t == null ? err(-10) : ok(route(t));
        }
        case "trip/dates": return tripDates(b);
        case "coincidence/get": return coincidence(Json.num(arg, -1));
        case "coincidence/addStops": return coincidenceAddStops(b);
        case "user/token": return token(b);
        case "trip/passenger/confirm": return confirmRequest(b);
        case "vehicle/upload": return uploadVehiclePicture(b);
        case "user/commonFriends": return commonFriends(b);
        case "trip/request/cancel": return cancelRequest(b);
        default:
            break;
        }
        if (u == null)
            return err(-6);
        switch (page) {
        case "user/updateFB": return updateFacebook(u, b);
        case "user/update": return updateUser(u, b);
        case "user/upload": return upload(u, b);
        case "user/remove": return removeUser(u, b);
        case "user/options/update": return options(u, b);
        case "user/faults/get": return ok(Json.obj("highFaults", u.high, "lowFaults", u.low));
        case "feedback/send": return sendFeedback(u, b);
        case "vehicle/get": {
            List<Object> l = new ArrayList<Object>();
            for (Vehicle v : vehicles.values())
                if (v.userId == u.id && !v.removed)
                    l.add(vehicleJson(v));
            return ok(l);
        }
        case "vehicle/getById": {
            Vehicle v = vehicle(u, b.get("vehId"));
            return v == null ? err(-9) : ok(vehicleJson(v));
        }
        case "vehicle/add": return addVehicle(u, b);
        case "vehicle/update": return updateVehicle(u, b);
        case "vehicle/remove": return removeVehicle(u, b);
        case "vehicle/pic/remove": return removeVehiclePicture(u, b);
        case "address/get": {
            List<Object> l = new ArrayList<Object>();
            for (Address a : addresses.values())
                if (a.userId == u.id)
                    l.add(addressJson(a));
            return ok(l);
        }
        case "address/add":
        case "address/update": return saveAddress(u, b, page.endsWith("add"));
        case "address/remove": {
            Address a = addresses.get(Json.num(b.get("addressId"), -1));
            if (a == null || a.userId != u.id)
                return err(-19);
            addresses.remove(a.id);
            return ok(0);
        }
        case "trip/user": return userTrips(u, false);
        case "trip/user/history": return userTrips(u, true);
        case "trip/get":
        case "trip/get/confirmed": return getTrip(u, b, page.endsWith("confirmed"));
        case "trip/cancel": return cancelTrip(u, b);
        case "trip/add/dates": return addDates(u, b);
        case "trip/dates/detail": {
            Trip t = trips.get(Json.num(b.get("tripId"), -1));
            if (t == null)
                return err(-10);
            List<Object> l = new ArrayList<Object>();
            for (Dated d : datesOf(t))
                if (d.departure > now() && !d.cancelled)
                    l.add(tripJson(d, u, true, null));
            return ok(l);
        }
        case "trip/requests": return requests(u, b, false);
        case "trip/passengers": return requests(u, b, true);
        case "trip/passenger/request": return passengerRequest(u, b);
        case "trip/passenger/request/dates": return passengerRequestDates(u, b);
        case "trip/passenger/cancel": return passengerCancel(u, b);
        case "trip/passenger/cancel/approve": return approveCancel(u, b);
        case "trip/position/confirm": return confirmPosition(u, b);
        case "trip/position/cancel": return cancelPosition(u, b);
        case "trip/search/old": {
            Wish w = wishes.get(Json.num(b.get("tripId"), -1));
            return w == null ? err(-10) : ok(find(w, null, u, new int[] { -1 }));
        }
        case "coincidence/search": return coincidenceSearch(u, b);
        case "driver/get": {
            List<Object> l = new ArrayList<Object>();
            for (int id : u.favourites)
                if (!users.get(id).removed)
                    l.add(driverJson(users.get(id), u, null));
            return ok(l);
        }
        case "driver/search": return searchDrivers(u, b);
        case "driver/trips": {
            List<Object> l = new ArrayList<Object>();
            int driverId = Json.num(b.get("driverId"), -1);
            for (Dated d : dated.values())
                if (d.t.driverId == driverId && open(d))
                    l.add(tripJson(d, u, true, null));
            return ok(l);
        }
        case "driver/add": {
            User drv = users.get(Json.num(b.get("driverId"), -1));
            if (drv == null || drv.removed || drv == u)
                return err(-40);
            if (!u.favourites.add(drv.id))
                return err(-16);
            return ok(0);
        }
        case "driver/remove": return u.favourites.remove(Json.num(b.get("driverId"), -1)) ? ok(0) : err(-40);
        case "qualify/driver":
        case "qualify/user": return qualify(u, b, page.endsWith("driver"));
        case "qualify/get/driver":
        case "qualify/get/user": return qualifications(Json.num(b.get("targetId"), -1), page.endsWith("driver"));
        case "account/movements": return movements(u, b);
        case "sermepa/create": return cardOperation(u, b);
        case "account/takeMoney": {
            double amount = Json.dbl(b.get("amount"), 0);
            if (amount <= 0 || amount > u.credit + 1e-9)
                return err(-20);
            move(u, -amount, "Retirada de saldo a " + ("1".equals(s(b, "accountType")) ? "PayPal" : "cuenta bancaria"), false);
            return ok(0);
        }
        case "account/paypal": {
            double amount = Json.dbl(b.get("amount"), 0);
            String ref = s(b, "operationId");
            if (ref == null || ops.containsKey(ref) || amount <= 0)
                return err(-1);
            op(u, ref, amount);
            return ok(0);
        }
        default:
            return err(-1);
        }
    }

    private static String s(Map<String, Object> b, String k) {
        return Json.str(b.get(k));
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    // ---------------------------------------------------------------- users

    private User byEmail(String email) {
        if (email == null || email.isEmpty())
            return null;
        for (User u : users.values())
            if (!u.removed && email.equalsIgnoreCase(u.email))
                return u;
        return null;
    }

    private User newUser() {
        User u = new User();
        u.id = next("user");
        users.put(u.id, u);
        return u;
    }

    private String login(Map<String, Object> b) {
        User u = byEmail(s(b, "email"));
        if (u == null)
            return err(-6);
        if (u.password == null || !u.password.equals(s(b, "password")))
            return err(-2);
        if (u.high >= 3)
            return err(-31);
        return ok(userJson(u, true));
    }

    private String register(Map<String, Object> b) {
        String email = s(b, "email"), password = s(b, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty())
            return err(-6);
        if (byEmail(email) != null)
            return err(-5);
        User u = newUser();
        u.email = email;
        u.password = password;
        u.name = s(b, "name") == null ? "" : s(b, "name");
        return ok(userJson(u, true));
    }

    /** The stand-in's Facebook: a token names one Facebook account, whose profile URL derives from it. */
    private static String facebookUrl(String token) {
        // Real Facebook account ids are not derived from access tokens. Here the id is the token's
        // String.hashCode read as unsigned, so two different tokens with equal hash codes name the
        // same account and log in the same user.
        return "http://www.facebook.com/profile.php?id=" + (token.hashCode() & 0xffffffffL);
    }

    /** The Facebook account id in a facebookUrl. */
    private static String facebookId(String url) {
        return url.substring(url.indexOf("id=") + 3);
    }

    /** The stand-in's Facebook profile picture of an account: its user's uploaded picture, if any. */
    synchronized Pic facebookPicture(String facebookId) {
        for (User u : users.values())
            if (u.facebook != null && facebookId(u.facebook).equals(facebookId))
                return u.picture;
        return null;
    }

    private String loginFacebook(Map<String, Object> b) {
        String token = s(b, "token");
        if (token == null || token.isEmpty())
            return err(-2);
        User u = null;
        for (User x : users.values())
            if (!x.removed && (token.equals(x.fbToken) || facebookUrl(token).equals(x.facebook)))
                u = x;
        int code = 0;
        if (u == null) {
            u = newUser();
            u.type = 1;
            u.name = "Usuario " + u.id;
            code = 1;
        }
        if (u.high >= 3)
            return err(-31);
        u.fbToken = token;
        u.facebook = facebookUrl(token);
        return reply(code, userJson(u, true));
    }

    private String updateFacebook(User u, Map<String, Object> b) {
        String token = s(b, "token");
        if (token == null || token.isEmpty())
            return err(-2);
        for (User x : users.values())
            if (x != u && !x.removed && (token.equals(x.fbToken) || facebookUrl(token).equals(x.facebook)))
                return err(-17);
        u.fbToken = token;
        u.facebook = facebookUrl(token);
        return ok(userJson(u, true));
    }

    private String updateUser(User u, Map<String, Object> b) {
        String email = s(b, "email");
        if (email != null && !email.isEmpty() && !email.equalsIgnoreCase(u.email) && byEmail(email) != null)
            return err(-5);
        String birthday = s(b, "birthday");
        long born = birthday == null || birthday.isEmpty() ? u.birthday : Json.lng(birthday, u.birthday);
        if (born != 0) {
            java.time.LocalDate day = java.time.Instant.ofEpochMilli(born).atZone(java.time.ZoneOffset.UTC).toLocalDate();
            java.time.LocalDate today = java.time.Instant.ofEpochMilli(now()).atZone(java.time.ZoneOffset.UTC).toLocalDate();
            if (day.plusYears(18).isAfter(today))
                return err(-50);
        }
        u.birthday = born;
        if (email != null && !email.isEmpty())
            u.email = email;
        if (s(b, "password") != null && !s(b, "password").isEmpty())
            u.password = s(b, "password");
        if (s(b, "name") != null)
            u.name = s(b, "name");
        if (s(b, "phone") != null)
            u.phone = s(b, "phone");
        if (s(b, "postalCode") != null)
            u.postalCode = s(b, "postalCode");
        if (s(b, "country") != null)
            u.country = s(b, "country");
        if (s(b, "city") != null)
            u.city = s(b, "city");
        if (s(b, "skype") != null)
            u.skype = s(b, "skype");
        return ok(0);
    }

    private Pic newPicture(Map<String, Object> b) {
        Pic p = new Pic();
        p.id = next("picture");
        p.bytes = (byte[]) b.get("file");
        p.contentType = b.get("file.contentType") == null ? "application/octet-stream" : (String) b.get("file.contentType");
        pics.put(p.id, p);
        return p;
    }

    private String upload(User u, Map<String, Object> b) {
        if (!(b.get("file") instanceof byte[]))
            return err(-1);
        u.picture = newPicture(b);
        return reply(u.picture.id, backend.fileUrl(u.picture.id));
    }

    private String removeUser(User u, Map<String, Object> b) {
        for (Dated d : dated.values()) {
            int st = status(d);
            if (st >= 4)
                continue;
            if (d.t.driverId == u.id)
                return err(-44);
            Req r = req(d, u.id);
            if (r != null && r.status == 1)
                return err(-44);
        }
        if (u.credit < 0)
            return err(-52);
        if (u.credit > 0) {
            if (s(b, "account") == null)
                return err(-51);
            move(u, -u.credit, "Devolución del saldo a " + ("1".equals(s(b, "accType")) ? "PayPal" : "cuenta bancaria"), false);
        }
        u.removed = true;
        return ok(0);
    }

    private String options(User u, Map<String, Object> b) {
        List<Integer> disabled = new ArrayList<Integer>();
        for (Object o : Json.list(b.get("options"))) {
            Map<String, Object> m = Json.map(o);
            if (m != null && !Json.bool(m.get("enabled")))
                disabled.add(Json.num(m.get("option"), -1));
        }
        Collections.sort(disabled);
        u.disabled = disabled;
        return ok(0);
    }

    private String token(Map<String, Object> b) {
        String device = s(b, "deviceId");
        int id = Json.num(b.get("userId"), -1);
        if (id == -1) {
            pushTokens.remove(device);
            return ok(0);
        }
        if (!users.containsKey(id))
            return err(-6);
        pushTokens.put(device, id);
        return ok(0);
    }

    private String sendFeedback(User u, Map<String, Object> b) {
        int type = Json.num(b.get("type"), -1);
        if (type < 0)
            return err(-7);
        feedback.add(Json.obj("userId", u.id, "type", type, "comment", s(b, "comment"), "date", now()));
        return ok(0);
    }

    private Set<Integer> common(User a, User b) {
        Set<Integer> c = new LinkedHashSet<Integer>(a.friends);
        c.retainAll(b.friends);
        return c;
    }

    private String commonFriends(Map<String, Object> b) {
        User u = users.get(Json.num(b.get("userId1"), -1)), other = users.get(Json.num(b.get("userId2"), -1));
        if (u == null || other == null)
            return err(-6);
        // Each friend with the Facebook profile picture URL (.../{facebook id}/picture, the form the
        // app's friend list keys its picture cache on; a user who never linked an account has id 0).
        List<Object> l = new ArrayList<Object>();
        for (int id : common(u, other)) {
            User f = users.get(id);
            l.add(Json.obj("imageURL", backend.facebookPictureUrl(f.facebook == null ? "0" : facebookId(f.facebook)),
                    "facebook", f.facebook == null ? "" : f.facebook, "name", f.name));
        }
        return ok(l);
    }

    private void fault(User u) {
        u.low++;
        if (u.low % 3 == 0)
            u.high++;
    }

    private void push(int userId, int... message) {
        List<int[]> l = pushes.get(userId);
        if (l == null)
            pushes.put(userId, l = new ArrayList<int[]>());
        l.add(message);
    }

    // ---------------------------------------------------------------- JSON of the models

    Map<String, Object> userJson(User u, boolean self) {
        Map<String, Object> m = Json.obj("id", u.id, "name", u.name, "email", u.email, "phone", u.phone, "city", u.city,
                "country", u.country, "postalCode", u.postalCode, "birthday", u.birthday, "type", u.type);
        if (u.picture != null)
            m.put("picture", Json.obj("id", u.picture.id, "url", backend.fileUrl(u.picture.id)));
        if (u.facebook != null)
            m.put("facebook", u.facebook);
        m.put("highFaults", u.high);
        m.put("lowFaults", u.low);
        List<Object> fav = new ArrayList<Object>();
        if (self)
            for (Address a : addresses.values())
                if (a.userId == u.id)
                    fav.add(addressJson(a));
        m.put("addressesFav", fav);
        m.put("disabledOptions", new ArrayList<Object>(u.disabled));
        return m;
    }

    private static Map<String, Object> addressJson(Address a) {
        Map<String, Object> m = Json.obj("id", a.id);
        m.putAll(a.data);
        return m;
    }

    private Map<String, Object> vehicleJson(Vehicle v) {
        Kind type = types.get(v.typeId - 1), model = models.get(type.parent - 1), brand = brands.get(model.parent - 1);
        List<Object> pl = new ArrayList<Object>();
        for (Pic p : v.pics)
            pl.add(Json.obj("id", p.id, "url", backend.fileUrl(p.id)));
        return Json.obj("id", v.id, "name", v.name, "brand", brand.name, "model", model.name, "type", type.name, "motor",
                type.motor, "plate", v.plate, "year", v.year, "luggage", type.luggage, "passengers", type.seats, "picList", pl);
    }

    private static List<Object> keyValues(List<Kind> list, int parent) {
        List<Object> l = new ArrayList<Object>();
        for (Kind k : list)
            if (k.parent == parent)
                l.add(Json.obj("id", k.id, "name", k.name));
        return l;
    }

    private Rating rating(int raterId, int targetId, int rdId, boolean ofDriver) {
        for (Rating r : ratings)
            if (r.raterId == raterId && r.targetId == targetId && r.rdId == rdId && r.ofDriver == ofDriver)
                return r;
        return null;
    }

    /** {average score 0..10, number of ratings} received by a user as driver or as passenger. */
    private double[] score(int userId, boolean asDriver) {
        double sum = 0;
        int n = 0;
        for (Rating r : ratings) {
            if (r.targetId != userId || r.ofDriver != asDriver)
                continue;
            double s = 0;
            for (int q : r.q)
                s += q;
            sum += s / r.q.length;
            n++;
        }
        return new double[] { n == 0 ? 0 : Math.round(sum / n * 10) / 10.0, n };
    }

    private Map<String, Object> driverJson(User u, User viewer, Dated d) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        Rating r = viewer == null || d == null ? null : rating(viewer.id, u.id, d.id, true);
        if (r != null)
            m.put("qData", Json.obj("qualif1", r.q[0], "qualif2", r.q[1], "qualif3", r.q[2], "qualif4", r.q[3], "comments", r.comments));
        double[] sc = score(u.id, true);
        m.put("id", u.id);
        m.put("qualification", sc[0]);
        m.put("numComments", (int) sc[1]);
        m.put("friendsInCommon", viewer == null ? 0 : common(viewer, u).size());
        m.put("highFaults", u.high);
        m.put("lowFaults", u.low);
        m.put("favourite", viewer != null && viewer.favourites.contains(u.id));
        m.put("birthday", u.birthday);
        m.put("name", u.name);
        if (u.picture != null)
            m.put("url", backend.fileUrl(u.picture.id));
        if (u.facebook != null)
            m.put("facebook", u.facebook);
        m.put("phone", u.phone);
        m.put("city", u.city);
        return m;
    }

    private Map<String, Object> passengerJson(Dated d, Req r, User viewer, boolean extended) {
        User p = users.get(r.userId);
        double[] sc = score(p.id, false);
        Map<String, Object> m = Json.obj("user", userJson(p, false), "status", r.status, "luggage", r.luggage,
                "qualification", (int) Math.round(sc[0]), "numComments", (int) sc[1], "friendsInCommon",
                viewer == null ? 0 : common(viewer, p).size(), "startIndex", r.start, "endIndex", r.end);
        Rating q = extended && viewer != null ? rating(viewer.id, p.id, d.id, false) : null;
        if (q != null)
            m.put("qData", Json.obj("userId", q.raterId, "targetId", q.targetId, "rdId", q.rdId, "qualif1", q.q[0],
                    "qualif2", q.q[1], "qualif3", q.q[2], "comments", q.comments));
        return m;
    }

    /** A dated trip as MMTrip / MMTripExtended from one viewer's side; match = {start, end, km to origin, km to target}. */
    private Map<String, Object> tripJson(Dated d, User viewer, boolean extended, double[] match) {
        Trip t = d.t;
        User driver = users.get(t.driverId);
        Req r = viewer == null ? null : req(d, viewer.id);
        boolean isDriver = viewer != null && viewer.id == t.driverId;
        int st = status(d), confirmed = confirmed(d), lug = 0, pending = 0;
        for (Req x : d.reqs) {
            if (x.status == 1)
                lug += x.luggage;
            if (x.status == 0)
                pending++;
        }
        double com = round2(t.price * COMMISSION), profit = round2(t.price - com);
        int last = t.stops.size() - 1;
        int start = match != null ? (int) match[0] : r != null ? r.start : 0;
        int end = match != null ? (int) match[1] : r != null ? r.end : last;
        int passengerStatus = r == null ? NONE : (r.status == 0 && st > 2 ? 99 : r.status);
        int confirmId = viewer != null && d.positions.contains(viewer.id) ? viewer.id
                : d.positions.isEmpty() ? 0 : d.positions.iterator().next();
        Map<String, Object> route = route(t);
        int count = 0;
        for (Dated x : datesOf(t))
            if (!x.cancelled)
                count++;
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("driver", driverJson(driver, viewer, d));
        m.put("vehicle", vehicleJson(vehicles.get(t.vehId)));
        m.put("userId", t.driverId);
        m.put("reqId", t.reqId);
        m.put("id", d.id);
        m.put("name", t.name);
        m.put("price", t.price);
        m.put("profit", isDriver ? round2(profit * confirmed) : profit);
        m.put("comission", isDriver ? round2(com * confirmed) : com);
        m.put("multipleDate", count > 1);
        m.put("luggage", t.luggage);
        m.put("passengers", t.passengers);
        m.put("requests", pending);
        m.put("confirmedPassengers", confirmed);
        m.put("confirmedLuggage", lug);
        m.put("urban", t.urban);
        m.put("road", t.road);
        m.put("tripStatus", st);
        m.put("passengerStatus", passengerStatus);
        m.put("timeInSeconds", Json.num(route.get("timeInSeconds"), 0));
        m.put("distance", (int) Math.round(Json.dbl(route.get("distance"), 0)));
        m.put("startIndex", start);
        m.put("endIndex", end);
        m.put("userConfirmId", confirmId);
        m.put("departureTime", d.departure);
        m.put("departureMarginTime", t.margin);
        if (extended) {
            m.put("distanceOrigin", match == null ? 0.0 : round2(match[2]));
            m.put("distanceTarget", match == null ? 0.0 : round2(match[3]));
        }
        m.put("stops", new ArrayList<Object>(t.stops));
        return m;
    }

    // ---------------------------------------------------------------- vehicles and addresses

    private Vehicle vehicle(User u, Object id) {
        Vehicle v = vehicles.get(Json.num(id, -1));
        return v == null || v.removed || v.userId != u.id ? null : v;
    }

    private boolean plateTaken(String plate, Vehicle except) {
        for (Vehicle v : vehicles.values())
            if (v != except && !v.removed && v.plate.equalsIgnoreCase(plate))
                return true;
        return false;
    }

    private String addVehicle(User u, Map<String, Object> b) {
        int type = Json.num(b.get("modelType"), -1);
        if (type < 1 || type > types.size())
            return err(-7);
        String plate = s(b, "plate") == null ? "" : s(b, "plate").replace(" ", "").toUpperCase();
        if (plate.isEmpty() || plateTaken(plate, null))
            return err(-46);
        Vehicle v = new Vehicle();
        v.id = next("vehicle");
        v.userId = u.id;
        v.typeId = type;
        v.name = s(b, "name") == null ? "" : s(b, "name");
        v.plate = plate;
        v.old = Json.bool(b.get("old"));
        v.year = s(b, "year") == null ? "" : s(b, "year");
        vehicles.put(v.id, v);
        return reply(v.id, 0);
    }

    private String updateVehicle(User u, Map<String, Object> b) {
        Vehicle v = vehicle(u, b.get("id"));
        if (v == null)
            return err(-9);
        String plate = s(b, "plate") == null ? v.plate : s(b, "plate").replace(" ", "").toUpperCase();
        if (plateTaken(plate, v))
            return err(-46);
        v.plate = plate;
        if (s(b, "name") != null)
            v.name = s(b, "name");
        return ok(0);
    }

    private String removeVehicle(User u, Map<String, Object> b) {
        Vehicle v = vehicle(u, b.get("vehId"));
        if (v == null)
            return err(-9);
        for (Dated d : dated.values())
            if (d.t.vehId == v.id && status(d) <= 3)
                return err(-15);
        v.removed = true;
        return ok(0);
    }

    private String uploadVehiclePicture(Map<String, Object> b) {
        Vehicle v = vehicles.get(Json.num(b.get("vehId"), -1));
        if (v == null || v.removed)
            return err(-9);
        if (!(b.get("file") instanceof byte[]))
            return err(-1);
        Pic p = newPicture(b);
        v.pics.add(p);
        return reply(p.id, backend.fileUrl(p.id));
    }

    private String removeVehiclePicture(User u, Map<String, Object> b) {
        int id = Json.num(b.get("pictureId"), -1);
        for (Vehicle v : vehicles.values()) {
            if (v.userId != u.id || v.removed)
                continue;
            for (Pic p : v.pics) {
                if (p.id == id) {
                    v.pics.remove(p);
                    pics.remove(id);
                    return ok(0);
                }
            }
        }
        return err(-9);
    }

    private String saveAddress(User u, Map<String, Object> b, boolean add) {
        // The address comes nested under its object name, or as the whole body.
        Map<String, Object> in = b;
        for (Object v : b.values()) {
            Map<String, Object> m = Json.map(v);
            if (m != null && (m.containsKey("latitude") || m.containsKey("alias")))
                in = m;
        }
        Address a;
        if (add) {
            a = new Address();
            a.id = next("address");
            a.userId = u.id;
        } else {
            a = addresses.get(Json.num(in.get("id"), -1));
            if (a == null || a.userId != u.id)
                return err(-19);
        }
        for (String k : ADDRESS_KEYS)
            if (in.containsKey(k))
                a.data.put(k, k.startsWith("l") ? (Object) Json.dbl(in.get(k), 0) : Json.str(in.get(k)));
        addresses.put(a.id, a);
        return reply(add ? a.id : 0, 0);
    }

    // ---------------------------------------------------------------- trips

    private static double[] point(Map<String, Object> p) {
        return new double[] { Json.dbl(p.get("latitude"), 0), Json.dbl(p.get("longitude"), 0) };
    }

    /** The stored route of a trip, or else straight legs through its stops at 80 km/h. */
    private Map<String, Object> route(Trip t) {
        if (t.route != null)
            return t.route;
        List<Object> pts = new ArrayList<Object>();
        double km = 0;
        double[] prev = null;
        for (Map<String, Object> s : t.stops) {
            double[] p = point(s);
            if (prev != null)
                km += Backend.km(prev[0], prev[1], p[0], p[1]);
            pts.add(Json.obj("latitude", p[0], "longitude", p[1]));
            prev = p;
        }
        return Json.obj("distance", round2(km), "timeInSeconds", (int) Math.round(km / Outside.SPEED_KMH * 3600), "hasToll", false,
                "tollPrice", 0.0, "points", pts);
    }

    private static double priceOf(double km, double toll) {
        return round2(PRICE_PER_KM * km + toll);
    }

    private String price(Map<String, Object> b) {
        double km = Json.dbl(b.get("distance"), Double.NaN);
        if (Double.isNaN(km))
            return err(-1);
        Vehicle v = vehicles.get(Json.num(b.get("vehId"), -1));
        if (v == null || v.removed)
            return err(-9);
        return ok(priceOf(km, Json.dbl(b.get("toll"), 0)));
    }

    private List<Dated> datesOf(Trip t) {
        List<Dated> l = new ArrayList<Dated>();
        for (Dated d : dated.values())
            if (d.t == t)
                l.add(d);
        return l;
    }

    private Req req(Dated d, int userId) {
        for (Req r : d.reqs)
            if (r.userId == userId)
                return r;
        return null;
    }

    private int confirmed(Dated d) {
        int n = 0;
        for (Req r : d.reqs)
            if (r.status == 1)
                n++;
        return n;
    }

    int status(Dated d) {
        if (d.cancelled)
            return 4;
        long now = now();
        if (now < d.departure - BOARDING) {
            int c = confirmed(d);
            return c >= d.t.passengers ? 2 : c > 0 ? 1 : 0;
        }
        if (now < d.departure + Json.lng(route(d.t).get("timeInSeconds"), 0) * 1000 + BOARDING)
            return 3;
        return d.positions.isEmpty() ? 6 : 5;
    }

    private boolean open(Dated d) {
        int st = status(d);
        return st == 0 || st == 1;
    }

    /** 0 when the dates are acceptable for the driver, else the error code. */
    private int checkDates(User u, List<Object> dates) {
        if (dates.isEmpty())
            return -1;
        long now = now();
        for (Object o : dates) {
            long date = Json.lng(o, 0);
            if (date < now)
                return -45;
            if (date > now + MAX_AHEAD)
                return -53;
            for (Dated d : dated.values())
                if (d.t.driverId == u.id && !d.cancelled && Math.abs(d.departure - date) < SAME_TIME)
                    return -48;
        }
        return 0;
    }

    private List<Dated> addDated(Trip t, List<Object> dates) {
        List<Dated> l = new ArrayList<Dated>();
        for (Object o : dates) {
            Dated d = new Dated();
            d.id = next("dated");
            d.t = t;
            d.departure = Json.lng(o, 0);
            dated.put(d.id, d);
            l.add(d);
        }
        announce(l);
        return l;
    }

    private String addTrip(Map<String, Object> b) {
        User u = users.get(Json.num(b.get("userId"), -1));
        if (u == null || u.removed)
            return err(-6);
        Vehicle v = vehicle(u, b.get("vehId"));
        if (v == null)
            return err(-9);
        List<Object> stops = Json.list(b.get("stops"));
        if (stops.size() < 2)
            return err(-1);
        List<Object> dates = Json.list(b.get("dates"));
        int check = checkDates(u, dates);
        if (check < 0)
            return err(check);
        Trip t = new Trip();
        t.reqId = next("trip");
        t.driverId = u.id;
        t.vehId = v.id;
        t.name = s(b, "name") == null ? "" : s(b, "name");
        t.margin = Json.lng(b.get("departureMarginTime"), 0);
        t.luggage = Json.num(b.get("luggage"), 0);
        t.passengers = Json.num(b.get("passengers"), 1);
        t.urban = Json.num(b.get("urban"), 0);
        t.road = Json.num(b.get("road"), 100 - t.urban);
        for (Object s : stops)
            t.stops.add(Json.map(s));
        t.route = Json.map(b.get("route"));
        Map<String, Object> r = route(t);
        t.price = priceOf(Json.dbl(r.get("distance"), 0), Json.dbl(r.get("tollPrice"), 0));
        trips.put(t.reqId, t);
        addDated(t, dates);
        return reply(t.reqId, 0);
    }

    private String addDates(User u, Map<String, Object> b) {
        Trip t = trips.get(Json.num(b.get("id"), -1));
        if (t == null)
            return err(-10);
        if (t.driverId != u.id)
            return err(-6);
        List<Object> dates = Json.list(b.get("dates"));
        int check = checkDates(u, dates);
        if (check < 0)
            return err(check);
        return reply(addDated(t, dates).size(), 0);
    }

    private String tripDates(Map<String, Object> b) {
        Trip t = trips.get(Json.num(b.get("tripId"), -1));
        if (t == null)
            return err(-10);
        List<Object> l = new ArrayList<Object>();
        for (Dated d : datesOf(t))
            if (!d.cancelled && d.departure > now())
                l.add(Json.obj("id", d.id, "date", d.departure));
        return ok(l);
    }

    private String getTrip(User u, Map<String, Object> b, boolean confirmedOnly) {
        Dated d = dated.get(Json.num(b.get("tripId"), -1));
        if (d == null)
            return err(-10);
        Req r = req(d, u.id);
        if (confirmedOnly && d.t.driverId != u.id && (r == null || r.status != 1))
            return err(-28);
        return ok(tripJson(d, u, false, null));
    }

    private String userTrips(User u, boolean history) {
        List<Dated> sorted = new ArrayList<Dated>(dated.values());
        Collections.sort(sorted, new Comparator<Dated>() {
            public int compare(Dated a, Dated b) {
                return Long.compare(a.departure, b.departure);
            }
        });
        List<Object> asPassenger = new ArrayList<Object>(), asDriver = new ArrayList<Object>();
        for (Dated d : sorted) {
            if ((status(d) >= 4) != history)
                continue;
            if (d.t.driverId == u.id)
                asDriver.add(tripJson(d, u, false, null));
            else if (req(d, u.id) != null)
                asPassenger.add(tripJson(d, u, false, null));
        }
        return ok(Json.obj("passengerTrips", asPassenger, "driverTrips", asDriver));
    }

    private void move(User u, double amount, String description, boolean fine) {
        u.credit = round2(u.credit + amount);
        movements.add(Json.obj("userId", u.id, "date", now(), "amount", round2(Math.abs(amount)), "credit", u.credit,
                "description", description, "fine", fine, "creditIn", amount > 0));
    }

    /** Gives a confirmed seat's money back; false when the driver lacks the credit. */
    private boolean refund(Dated d, Req r) {
        if (!r.charged)
            return true;
        User driver = users.get(d.t.driverId), p = users.get(r.userId);
        double profit = round2(d.t.price - round2(d.t.price * COMMISSION));
        if (driver.credit < profit)
            return false;
        move(driver, -profit, "Devolución de plaza en " + d.t.name, false);
        move(p, d.t.price, "Devolución de plaza en " + d.t.name, false);
        r.charged = false;
        return true;
    }

    private String cancelTrip(User u, Map<String, Object> b) {
        Dated d = dated.get(Json.num(b.get("tripId"), -1));
        if (d == null)
            return err(-10);
        if (d.t.driverId != u.id)
            return err(-6);
        if (status(d) >= 3)
            return err(-23);
        double profits = 0;
        for (Req r : d.reqs)
            if (r.charged)
                profits += round2(d.t.price - round2(d.t.price * COMMISSION));
        if (u.credit < profits - 1e-9)
            return err(-21);
        boolean hadConfirmed = confirmed(d) > 0;
        for (Req r : d.reqs) {
            if (r.status == 0 || r.status == 1) {
                refund(d, r);
                r.status = -3;
                push(r.userId, 6, d.id);
            }
        }
        d.cancelled = true;
        if (hadConfirmed)
            fault(u);
        return ok(0);
    }

    private String requests(User u, Map<String, Object> b, boolean confirmedOnly) {
        Dated d = dated.get(Json.num(b.get("tripId"), -1));
        if (d == null)
            return err(-10);
        if (!confirmedOnly && d.t.driverId != u.id)
            return err(-6);
        List<Object> l = new ArrayList<Object>();
        for (Req r : d.reqs)
            if (!confirmedOnly || r.status == 1)
                l.add(passengerJson(d, r, u, confirmedOnly));
        return ok(l);
    }

    private List<Object> requestList(Dated d) {
        List<Object> l = new ArrayList<Object>();
        for (Req r : d.reqs)
            l.add(passengerJson(d, r, users.get(d.t.driverId), false));
        return l;
    }

    private String confirmRequest(Map<String, Object> b) {
        Dated d = dated.get(Json.num(b.get("tripId"), -1));
        if (d == null)
            return err(-10);
        Req r = req(d, Json.num(b.get("userId"), -1));
        if (r == null)
            return err(-14);
        if (r.status == 1)
            return err(-34);
        if (r.status != 0)
            return err(-35);
        if (status(d) >= 3)
            return err(-23);
        int lug = 0;
        for (Req x : d.reqs)
            if (x.status == 1)
                lug += x.luggage;
        if (confirmed(d) >= d.t.passengers || lug + r.luggage > d.t.luggage)
            return err(-47);
        User p = users.get(r.userId), driver = users.get(d.t.driverId);
        if (p.credit < d.t.price)
            return err(-22);
        move(p, -d.t.price, "Plaza en " + d.t.name, false);
        move(driver, round2(d.t.price - round2(d.t.price * COMMISSION)), "Pasajero en " + d.t.name, false);
        r.charged = true;
        r.status = 1;
        push(p.id, 1, d.id);
        return ok(requestList(d));
    }

    private String cancelRequest(Map<String, Object> b) {
        Dated d = dated.get(Json.num(b.get("tripId"), -1));
        if (d == null)
            return err(-10);
        Req r = req(d, Json.num(b.get("userId"), -1));
        if (r == null)
            return err(-14);
        if (r.status == 0) {
            r.status = -2;
        } else if (r.status == 1) {
            if (!refund(d, r))
                return err(-21);
            r.status = -3;
        } else {
            return err(-35);
        }
        push(r.userId, 3, d.id);
        return ok(requestList(d));
    }

    private double pendingPrices(User u, Dated except) {
        double sum = 0;
        for (Dated d : dated.values()) {
            Req r = req(d, u.id);
            if (d != except && r != null && r.status == 0 && open(d))
                sum += d.t.price;
        }
        return sum;
    }

    private int request(User u, Dated d, int luggage, int start, int end) {
        if (d == null)
            return -10;
        if (d.t.driverId == u.id)
            return -18;
        int st = status(d);
        if (st == 2)
            return -13;
        if (st > 2)
            return -23;
        Req r = req(d, u.id);
        if (r != null && (r.status == 0 || r.status == 1 || r.status == -2))
            return -12;
        if (luggage < 0)
            luggage = r == null ? 0 : r.luggage;
        int lug = 0;
        for (Req x : d.reqs)
            if (x.status == 1)
                lug += x.luggage;
        if (lug + luggage > d.t.luggage)
            return -42;
        if (u.credit - pendingPrices(u, d) < d.t.price)
            return -22;
        int last = d.t.stops.size() - 1;
        if (start < 0 || end > last || start >= end) {
            start = 0;
            end = last;
        }
        if (r == null) {
            r = new Req();
            r.userId = u.id;
            d.reqs.add(r);
        }
        r.status = 0;
        r.luggage = luggage;
        r.start = start;
        r.end = end;
        push(d.t.driverId, 0, d.id);
        return 0;
    }

    private String passengerRequest(User u, Map<String, Object> b) {
        return err(request(u, dated.get(Json.num(b.get("tripId"), -1)), Json.num(b.get("luggage"), 0),
                Json.num(b.get("startIndex"), 0), Json.num(b.get("endIndex"), -1)));
    }

    private String passengerRequestDates(User u, Map<String, Object> b) {
        double total = 0;
        List<Dated> list = new ArrayList<Dated>();
        for (Object o : Json.list(b.get("tripIds"))) {
            Dated d = dated.get(Json.num(o, -1));
            if (d != null && !list.contains(d)) {
                list.add(d);
                total += d.t.price;
            }
        }
        if (list.isEmpty())
            return err(-10);
        if (u.credit - pendingPrices(u, null) < total)
            return err(-22);
        int done = 0, first = 0;
        for (Dated d : list) {
            int code = request(u, d, Json.num(b.get("luggage"), 0), Json.num(b.get("startIndex"), 0), Json.num(b.get("endIndex"), -1));
            if (code == 0)
                done++;
            else if (first == 0)
                first = code;
        }
        return done > 0 ? reply(done, 0) : err(first);
    }

    private String passengerCancel(User u, Map<String, Object> b) {
        Dated d = dated.get(Json.num(b.get("tripId"), -1));
        if (d == null)
            return err(-10);
        Req r = req(d, u.id);
        if (r == null)
            return err(-14);
        if (r.status != 0 && r.status != 1)
            return err(-35);
        int st = status(d);
        if (st == 3)
            return err(-24);
        if (st > 3)
            return err(-23);
        if (r.status == 0) {
            push(d.t.driverId, 4, d.id);
        } else {
            r.refundPending = true;
            fault(u);
            push(d.t.driverId, 2, d.id, u.id);
        }
        r.status = -1;
        return ok(0);
    }

    private String approveCancel(User u, Map<String, Object> b) {
        Dated d = dated.get(Json.num(b.get("tripId"), -1));
        if (d == null)
            return err(-10);
        if (d.t.driverId != u.id)
            return err(-6);
        Req r = req(d, Json.num(b.get("userCancelId"), -1));
        if (r == null || !r.refundPending)
            return err(-41);
        boolean approved = Json.bool(b.get("aproved"));
        if (approved && !refund(d, r))
            return err(-21);
        r.refundPending = false;
        push(r.userId, approved ? 15 : 14, d.id);
        return ok(0);
    }

    private String confirmPosition(User u, Map<String, Object> b) {
        Dated d = dated.get(Json.num(b.get("tripId"), -1));
        if (d == null)
            return err(-10);
        int st = status(d);
        if (st < 3)
            return err(-25);
        if (st > 3)
            return err(-23);
        Req r = req(d, u.id);
        if (d.t.driverId != u.id && (r == null || r.status != 1))
            return err(-14);
        if (d.positions.contains(u.id))
            return err(-27);
        double[] first = point(d.t.stops.get(0));
        if (Backend.km(first[0], first[1], Json.dbl(b.get("latitude"), 0), Json.dbl(b.get("longitude"), 0)) > POSITION_KM)
            return err(-26);
        d.positions.add(u.id);
        return ok(0);
    }

    private String cancelPosition(User u, Map<String, Object> b) {
        Dated d = dated.get(Json.num(b.get("tripId"), -1));
        if (d == null)
            return err(-10);
        if (status(d) != 3)
            return err(-29);
        if (!d.positions.remove(u.id))
            return err(-41);
        return ok(0);
    }

    private String qualify(User u, Map<String, Object> b, boolean ofDriver) {
        Dated d = dated.get(Json.num(b.get("rdId"), -1));
        if (d == null)
            return err(-10);
        int target = Json.num(b.get("targetId"), -1);
        Req r = req(d, ofDriver ? u.id : target);
        if (ofDriver ? d.t.driverId != target : d.t.driverId != u.id)
            return err(-40);
        if (r == null || r.status != 1)
            return err(-14);
        if (status(d) != 5)
            return err(-33);
        if (rating(u.id, target, d.id, ofDriver) != null)
            return err(-32);
        Rating q = new Rating();
        q.raterId = u.id;
        q.targetId = target;
        q.rdId = d.id;
        q.ofDriver = ofDriver;
        q.q = new int[ofDriver ? 4 : 3];
        for (int i = 0; i < q.q.length; i++)
            q.q[i] = Json.num(b.get("qualif" + (i + 1)), 0);
        q.comments = s(b, "comments") == null ? "" : s(b, "comments");
        q.date = now();
        ratings.add(q);
        return ok(0);
    }

    private String qualifications(int target, boolean ofDriver) {
        List<Object> l = new ArrayList<Object>();
        for (int i = ratings.size() - 1; i >= 0; i--) {
            Rating q = ratings.get(i);
            if (q.targetId != target || q.ofDriver != ofDriver)
                continue;
            User rater = users.get(q.raterId);
            double sum = 0;
            for (int v : q.q)
                sum += v;
            l.add(Json.obj("name", rater.name, "comments", q.comments, "date", q.date, "picURL",
                    rater.picture == null ? "" : backend.fileUrl(rater.picture.id), "qualification", round2(sum / q.q.length)));
        }
        return ok(l);
    }

    private String searchDrivers(User u, Map<String, Object> b) {
        String query = Backend.norm(s(b, "query") == null ? "" : s(b, "query"));
        List<Object> l = new ArrayList<Object>();
        for (User x : users.values()) {
            if (x == u || x.removed || !Backend.norm(x.name).contains(query))
                continue;
            for (Trip t : trips.values()) {
                if (t.driverId == x.id) {
                    l.add(driverJson(x, u, null));
                    break;
                }
            }
        }
        return ok(l);
    }

    // ---------------------------------------------------------------- search, wishes, coincidences

    private Wish wish(Map<String, Object> b) {
        Wish w = new Wish();
        w.userId = Json.num(b.get("userId"), -1);
        w.departure = Json.lng(b.get("departureTime"), 0);
        w.margin = Json.lng(b.get("departureMarginTime"), 0);
        w.luggage = Json.num(b.get("luggage"), 0);
        w.passengers = Json.num(b.get("passengers"), 0);
        w.originMeters = Json.dbl(b.get("originDistance"), 0);
        w.destinationMeters = Json.dbl(b.get("destinationDistance"), 0);
        w.origin = Json.map(b.get("origin"));
        w.destination = Json.map(b.get("destination"));
        return w;
    }

    /** {start, end, km to origin, km to destination} of the nearest stops within the radii (destination may be null). */
    private double[] near(Trip t, double[] o, double[] dest, double originKm, double destinationKm) {
        double[] best = null;
        int n = t.stops.size();
        for (int i = 0; i < n - 1; i++) {
            double[] si = point(t.stops.get(i));
            double a = Backend.km(o[0], o[1], si[0], si[1]);
            if (a > originKm)
                continue;
            for (int j = i + 1; j < n; j++) {
                double[] sj = point(t.stops.get(j));
                double c = dest == null ? 0 : Backend.km(dest[0], dest[1], sj[0], sj[1]);
                if ((dest == null && j != n - 1) || c > destinationKm)
                    continue;
                if (best == null || a + c < best[2] + best[3])
                    best = new double[] { i, j, a, c };
            }
        }
        return best;
    }

    private boolean onTime(Wish w, Dated d) {
        return Math.abs(d.departure - w.departure) <= w.margin + d.t.margin;
    }

    /** The wish's search over the open dated trips (of one trip only, when given). */
    private List<Object> find(Wish w, Trip only, User viewer, int[] lessLuggage) {
        List<Object> l = new ArrayList<Object>();
        if (w.origin == null || w.destination == null)
            return l;
        for (Dated d : sortedDated()) {
            if ((only != null && d.t != only) || !open(d) || d.departure <= now() || (only == null && !onTime(w, d)))
                continue;
            double radius = only == null ? w.originMeters / 1000 : Double.MAX_VALUE;
            double radiusD = only == null ? w.destinationMeters / 1000 : Double.MAX_VALUE;
            double[] m = near(d.t, point(w.origin), point(w.destination), radius, radiusD);
            if (m == null || d.t.passengers - confirmed(d) < Math.max(1, w.passengers))
                continue;
            int lug = 0;
            for (Req x : d.reqs)
                if (x.status == 1)
                    lug += x.luggage;
            if (lug + w.luggage > d.t.luggage) {
                lessLuggage[0] = Math.max(lessLuggage[0], d.t.luggage - lug);
                continue;
            }
            l.add(tripJson(d, viewer, true, m));
        }
        return l;
    }

    private List<Dated> sortedDated() {
        List<Dated> l = new ArrayList<Dated>(dated.values());
        Collections.sort(l, new Comparator<Dated>() {
            public int compare(Dated a, Dated b) {
                return Long.compare(a.departure, b.departure);
            }
        });
        return l;
    }

    private String search(Map<String, Object> b) {
        Wish w = wish(b);
        User u = users.get(w.userId);
        int[] lessLuggage = { -1 };
        List<Object> l = find(w, null, u, lessLuggage);
        if (l.isEmpty() && lessLuggage[0] >= 0)
            return reply(-49, lessLuggage[0]);
        if (l.isEmpty() && u != null && !u.removed && w.origin != null && w.destination != null)
            keepWish(w);
        return ok(l);
    }

    private String searchPosition(Map<String, Object> b, User viewer) {
        Map<String, Object> o = Json.map(b.get("origin")), dest = Json.map(b.get("destination"));
        if (o == null)
            return err(-1);
        List<Object> l = new ArrayList<Object>();
        long now = now();
        for (Dated d : sortedDated()) {
            if (!open(d) || d.departure <= now || d.departure > now + NEAR_WINDOW)
                continue;
            double[] m = near(d.t, point(o), dest == null ? null : point(dest), NEAR_KM, NEAR_KM);
            if (m != null)
                l.add(tripJson(d, viewer, true, m));
        }
        return ok(l);
    }

    private void keepWish(Wish w) {
        for (Wish x : wishes.values()) {
            if (x.userId == w.userId && x.departure == w.departure && Backend.km(point(x.origin)[0], point(x.origin)[1],
                    point(w.origin)[0], point(w.origin)[1]) < 0.1 && Backend.km(point(x.destination)[0],
                    point(x.destination)[1], point(w.destination)[0], point(w.destination)[1]) < 0.1) {
                w.id = x.id;
            }
        }
        if (w.id == 0)
            w.id = next("wish");
        wishes.put(w.id, w);
        for (Dated d : sortedDated())
            if (open(d) && d.departure > now())
                coincide(w, d);
    }

    /** New dates: wishes they now answer get push 10; wishes their route passes by make coincidences. */
    private void announce(List<Dated> news) {
        for (Wish w : wishes.values()) {
            for (Dated d : news) {
                if (d.t.driverId == w.userId)
                    continue;
                if (onTime(w, d) && near(d.t, point(w.origin), point(w.destination), w.originMeters / 1000,
                        w.destinationMeters / 1000) != null) {
                    push(w.userId, 10, w.id);
                    break;
                }
                coincide(w, d);
            }
        }
    }

    /** Position along the trip's route of the route point nearest to p: {km away, segment + fraction}. */
    private double[] along(Trip t, double[] p) {
        List<Object> pts = Json.list(route(t).get("points"));
        double[] best = { Double.MAX_VALUE, 0 };
        for (int i = 0; i + 1 < pts.size(); i++) {
            double[] a = point(Json.map(pts.get(i))), c = point(Json.map(pts.get(i + 1)));
            double k = Math.cos(Math.toRadians(p[0]));
            double ax = (a[1] - p[1]) * k, ay = a[0] - p[0], cx = (c[1] - p[1]) * k, cy = c[0] - p[0];
            double dx = cx - ax, dy = cy - ay, len = dx * dx + dy * dy;
            double f = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
            double lat = a[0] + (c[0] - a[0]) * f, lng = a[1] + (c[1] - a[1]) * f;
            double dist = Backend.km(p[0], p[1], lat, lng);
            if (dist < best[0])
                best = new double[] { dist, i + f };
        }
        return best;
    }

    private void coincide(Wish w, Dated d) {
        if (d.t.driverId == w.userId || !onTime(w, d))
            return;
        if (near(d.t, point(w.origin), point(w.destination), w.originMeters / 1000, w.destinationMeters / 1000) != null)
            return;
        for (Coincidence c : coincidences.values())
            if (c.w == w && c.d.t == d.t)
                return;
        double[] o = along(d.t, point(w.origin)), dest = along(d.t, point(w.destination));
        if (o[0] > NEAR_KM || dest[0] > NEAR_KM || o[1] >= dest[1])
            return;
        Coincidence c = new Coincidence();
        c.id = next("coincidence");
        c.w = w;
        c.d = d;
        coincidences.put(c.id, c);
        push(d.t.driverId, 25, c.id);
    }

    private String coincidence(int id) {
        Coincidence c = coincidences.get(id);
        if (c == null)
            return err(-10);
        // The points to add between the trip's origin and destination: its own intermediate stops
        // and the passenger's origin and destination, in their order along the route.
        final Map<Map<String, Object>, Double> at = new HashMap<Map<String, Object>, Double>();
        List<Map<String, Object>> pts = new ArrayList<Map<String, Object>>();
        for (int i = 1; i < c.d.t.stops.size() - 1; i++)
            pts.add(c.d.t.stops.get(i));
        pts.add(c.w.origin);
        pts.add(c.w.destination);
        for (Map<String, Object> p : pts)
            at.put(p, along(c.d.t, point(p))[1]);
        Collections.sort(pts, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Double.compare(at.get(a), at.get(b));
            }
        });
        return ok(Json.obj("trip", tripJson(c.d, null, false, null), "caducated", c.d.departure < now(), "points",
                new ArrayList<Object>(pts)));
    }

    private String coincidenceAddStops(Map<String, Object> b) {
        Coincidence c = coincidences.get(Json.num(b.get("id"), -1));
        if (c == null)
            return err(-10);
        Dated d = dated.get(Json.num(b.get("reqId"), -1));
        Trip t = d == null ? c.d.t : d.t;
        List<Object> stops = Json.list(b.get("stops"));
        if (stops.size() < 2)
            return err(-1);
        t.stops.clear();
        for (Object s : stops)
            t.stops.add(Json.map(s));
        if (Json.map(b.get("route")) != null)
            t.route = Json.map(b.get("route"));
        Map<String, Object> r = route(t);
        t.price = priceOf(Json.dbl(r.get("distance"), 0), Json.dbl(r.get("tollPrice"), 0));
        c.accepted = true;
        push(c.w.userId, 26, c.id);
        return ok(0);
    }

    private String coincidenceSearch(User u, Map<String, Object> b) {
        Coincidence c = coincidences.get(Json.num(b.get("id"), -1));
        if (c == null)
            return err(-10);
        return ok(find(c.w, c.d.t, u, new int[] { -1 }));
    }

    // ---------------------------------------------------------------- account

    private String movements(User u, Map<String, Object> b) {
        long from = Json.lng(b.get("from"), 0), to = Json.lng(b.get("to"), Long.MAX_VALUE);
        int max = Json.num(b.get("numberOfMovements"), Integer.MAX_VALUE);
        List<Object> l = new ArrayList<Object>();
        for (int i = movements.size() - 1; i >= 0 && l.size() < max; i--) {
            Map<String, Object> m = movements.get(i);
            long date = (Long) m.get("date");
            if ((Integer) m.get("userId") == u.id && date >= from && date <= to) {
                Map<String, Object> x = new LinkedHashMap<String, Object>(m);
                x.remove("userId");
                l.add(x);
            }
        }
        return ok(l);
    }

    private Op op(User u, String ref, double amount) {
        Op op = new Op();
        op.ref = ref;
        op.userId = u.id;
        op.amount = round2(amount);
        ops.put(ref, op);
        return op;
    }

    private String cardOperation(User u, Map<String, Object> b) {
        double amount = Json.dbl(b.get("amount"), 0);
        if (amount <= 0)
            return err(-1);
        Op op = op(u, String.valueOf(next("operation")), amount);
        String order = String.format("%012d", Integer.parseInt(op.ref));
        String params = Base64.getEncoder().encodeToString(Json.write(Json.obj("DS_MERCHANT_AMOUNT",
                String.valueOf(Math.round(op.amount * 100)), "DS_MERCHANT_ORDER", order, "DS_MERCHANT_CURRENCY", "978",
                "DS_MERCHANT_TRANSACTIONTYPE", "0")).getBytes(StandardCharsets.UTF_8));
        String signature;
        try {
            // The signature is a plain SHA-256 digest of the order followed by the parameters,
            // with no merchant key. A card gateway signs its request parameters with an HMAC keyed
            // by the merchant's secret, so a real payment page would not accept this one. Credit
            // rises only through markPaid.
            signature = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest((order + params).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            signature = "";
        }
        return ok(Json.obj("opId", Integer.parseInt(op.ref), "order", order, "amount", String.format(java.util.Locale.ROOT,
                "%.2f", op.amount), "description", "Recarga de saldo", "params", params, "signature", signature));
    }
}
