// Replacements for the outside web APIs the app calls, for running the app here (served by
// backend.Backend on 127.0.0.1):
// - MapQuest directions (/mapquest/directions/v2/route and /alternateroutes): the route is the
//   straight legs through the from= and to= points; distance by haversine (km, or miles with unit=m),
//   time at 80 km/h, no toll roads; alternateroutes with 2 points and maxRoutes >= 2 adds one
//   alternate: a detour through the midpoint moved sideways by 15 % of the direct distance.
// - Google geocoding (/geocode/json): address= -> the place of stubs/backend/places.csv whose name
//   (or postal code, else province, else region) best matches the text, case- and accent-insensitive;
//   latlng= -> the nearest place (within 100 km, else ZERO_RESULTS).
// - GeoNames (/geonames/postalCodeLookupJSON, /geonames/countryInfoJSON): the places with that postal
//   code (else those of the same 3-digit postal district, answered under the code asked), and the
//   Spanish names of the country codes listed in places.csv.
package backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor loads the places and country names of places.csv once. It then answers the
 * directions, geocoding and GeoNames requests that Backend passes on with their raw query, each as
 * JSON text built by Json. After construction the three services share only those two tables,
 * which nothing here changes.
 */
final class Outside {

    static final double SPEED_KMH = 80;
    static final double DETOUR = 0.15;
    static final double REVERSE_MAX_KM = 100;

    static final class Place {
        String name, province, region, postalCode, country;
        double lat, lng;
    }

    private final List<Place> places = new ArrayList<Place>();
    private final Map<String, String> countries = new LinkedHashMap<String, String>();

    Outside() {
        for (String[] f : Backend.readData("places.csv")) {
            if (f.length == 2) {
                countries.put(f[0], f[1]);
            } else {
                Place p = new Place();
                p.name = f[0];
                p.province = f[1];
                p.region = f[2];
                p.postalCode = f[3];
                p.lat = Double.parseDouble(f[4]);
                p.lng = Double.parseDouble(f[5]);
                p.country = f[6];
                places.add(p);
            }
        }
    }

    /** The query's parameters in order, several values per name kept. */
    static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<String, List<String>>();
        if (raw == null)
            return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            v = URLDecoder.decode(v.replace("+", "%2B"), StandardCharsets.UTF_8);
            if (!q.containsKey(k))
                q.put(k, new ArrayList<String>());
            q.get(k).add(v);
        }
        return q;
    }

    private static String first(Map<String, List<String>> q, String k) {
        return q.containsKey(k) ? q.get(k).get(0) : null;
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) };
    }

    // ---------------------------------------------------------------- MapQuest directions

    String directions(String kind, String rawQuery) {
        // The key parameter is never read here, whereas the real MapQuest service refuses requests
        // that lack a valid key.
        Map<String, List<String>> q = query(rawQuery);
        List<double[]> pts = new ArrayList<double[]>();
        try {
            if (first(q, "from") != null)
                pts.add(latLng(first(q, "from")));
            if (q.containsKey("to"))
                for (String to : q.get("to"))
                    pts.add(latLng(to));
        } catch (RuntimeException e) {
            pts.clear();
        }
        if (pts.size() < 2 || !(kind.equals("route") || kind.equals("alternateroutes")))
            return Json.write(Json.obj("route", Json.obj("routeError", Json.obj("errorCode", 2)), "info",
                    Json.obj("statuscode", 400, "messages", list("At least two valid locations are required"))));
        // Kilometres are the default here, unlike MapQuest, whose directions API uses miles unless
        // unit=k is sent.
        boolean miles = "m".equalsIgnoreCase(first(q, "unit"));
        Map<String, Object> main = route(pts, "Ruta directa", miles);
        int max = first(q, "maxRoutes") == null ? 3 : Json.num(first(q, "maxRoutes"), 1);
        double[] a = pts.get(0), b = pts.get(1);
        if (kind.equals("alternateroutes") && pts.size() == 2 && max >= 2 && Backend.km(a[0], a[1], b[0], b[1]) > 0) {
            double k = Math.cos(Math.toRadians((a[0] + b[0]) / 2));
            double dy = b[0] - a[0], dx = (b[1] - a[1]) * k;
            double[] mid = { (a[0] + b[0]) / 2 - dx * DETOUR, (a[1] + b[1]) / 2 + dy * DETOUR / k };
            List<double[]> detour = new ArrayList<double[]>();
            detour.add(a);
            detour.add(mid);
            detour.add(b);
            Map<String, Object> alt = route(detour, "Ruta alternativa", miles);
            main.put("alternateRoutes", list(Json.obj("route", alt)));
        }
        return Json.write(Json.obj("route", main, "info", Json.obj("statuscode", 0, "messages", list())));
    }

    private static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<Object>();
        for (Object o : items)
            l.add(o);
        return l;
    }

    private static String hms(long s) {
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static double round3(double v) {
        return Math.round(v * 1000) / 1000.0;
    }

    private static Map<String, Object> route(List<double[]> pts, String name, boolean miles) {
        double unit = miles ? 1 / 1.609344 : 1;
        List<Object> legs = new ArrayList<Object>(), shape = new ArrayList<Object>(), locations = new ArrayList<Object>();
        double total = 0;
        long time = 0;
        for (int i = 0; i < pts.size(); i++) {
            double[] p = pts.get(i);
            shape.add(p[0]);
            shape.add(p[1]);
            locations.add(Json.obj("latLng", Json.obj("lat", p[0], "lng", p[1])));
            if (i + 1 == pts.size())
                break;
            double[] n = pts.get(i + 1);
            double km = Backend.km(p[0], p[1], n[0], n[1]);
            long secs = Math.round(km / SPEED_KMH * 3600);
            List<Object> maneuvers = list(Json.obj("index", 0, "startPoint", Json.obj("lat", p[0], "lng", p[1]), "distance",
                    round3(km * unit), "time", secs, "narrative", "Siga recto"));
            if (i + 2 == pts.size())
                maneuvers.add(Json.obj("index", 1, "startPoint", Json.obj("lat", n[0], "lng", n[1]), "distance", 0.0, "time", 0,
                        "narrative", "Ha llegado a su destino"));
            legs.add(Json.obj("index", i, "distance", round3(km * unit), "time", secs, "formattedTime", hms(secs),
                    "hasTollRoad", false, "maneuvers", maneuvers));
            total += km;
            time += secs;
        }
        return Json.obj("name", name, "distance", round3(total * unit), "time", time, "formattedTime", hms(time), "hasTollRoad",
                false, "shape", Json.obj("shapePoints", shape), "legs", legs, "locations", locations);
    }

    // ---------------------------------------------------------------- geocoding

    private String country(String code) {
        return countries.containsKey(code) ? countries.get(code) : code;
    }

    private Place nearest(double lat, double lng) {
        Place best = null;
        double bestKm = REVERSE_MAX_KM;
        for (Place p : places) {
            double km = Backend.km(lat, lng, p.lat, p.lng);
            if (km <= bestKm) {
                best = p;
                bestKm = km;
            }
        }
        return best;
    }

    /** The place the text names best: a place name (longest wins), its postal code, else a province or region. */
    Place match(String text) {
        String t = " " + Backend.norm(text) + " ";
        Place best = null;
        double score = 0;
        for (Place p : places) {
            double s = 0;
            if (t.contains(" " + Backend.norm(p.name) + " "))
                s = 1000 + p.name.length();
            else if (t.contains(" " + p.postalCode + " "))
                s = 900;
            else if (t.contains(" " + Backend.norm(p.province) + " "))
                s = 100 + p.province.length() + (p.name.equals(p.province) ? 0.5 : 0);
            else if (t.contains(" " + Backend.norm(p.region) + " "))
                s = 10 + p.region.length() + (p.name.equals(p.province) ? 0.5 : 0);
            if (s > score) {
                best = p;
                score = s;
            }
        }
        return best;
    }

    String geocode(String rawQuery) {
        // The key and language parameters are ignored and at most one result is returned. Google's
        // geocoding service, by contrast, requires a key (answering REQUEST_DENIED without one)
        // and can return several results.
        Map<String, List<String>> q = query(rawQuery);
        Place p;
        double[] at;
        String street = null, number = null;
        if (first(q, "latlng") != null) {
            try {
                at = latLng(first(q, "latlng"));
            } catch (RuntimeException e) {
                return Json.write(Json.obj("results", list(), "status", "INVALID_REQUEST"));
            }
            p = nearest(at[0], at[1]);
        } else {
            String text = first(q, "address") == null ? "" : first(q, "address");
            p = match(text);
            at = p == null ? null : new double[] { p.lat, p.lng };
            // A first part of the text that is not the place itself is taken as the street (and number).
            String part = text.split(",")[0].trim();
            if (p != null && text.contains(",") && part.matches(".*\\p{L}.*") && !Backend.norm(part).equals(Backend.norm(p.name))) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.*?)[\\s,]+(\\d+\\w?)$").matcher(part);
                street = m.matches() ? m.group(1) : part;
                number = m.matches() ? m.group(2) : null;
            }
        }
        if (p == null)
            return Json.write(Json.obj("results", list(), "status", "ZERO_RESULTS"));
        List<Object> comps = new ArrayList<Object>();
        if (street != null)
            comps.add(component(street, street, "route"));
        if (number != null)
            comps.add(component(number, number, "street_number"));
        comps.add(component(p.name, p.name, "locality", "political"));
        comps.add(component(p.province, p.province, "administrative_area_level_2", "political"));
        comps.add(component(p.region, p.region, "administrative_area_level_1", "political"));
        comps.add(component(country(p.country), p.country, "country", "political"));
        comps.add(component(p.postalCode, p.postalCode, "postal_code"));
        String formatted = (street == null ? "" : street + (number == null ? "" : " " + number) + ", ") + p.postalCode + " "
                + p.name + ", " + country(p.country);
        // location_type is always APPROXIMATE here, whereas Google also reports ROOFTOP,
        // RANGE_INTERPOLATED or GEOMETRIC_CENTER depending on the match.
        Map<String, Object> result = Json.obj("address_components", comps, "formatted_address", formatted, "geometry",
                Json.obj("location", Json.obj("lat", at[0], "lng", at[1]), "location_type", "APPROXIMATE"), "types",
                list(street == null ? "locality" : "route", "political"));
        return Json.write(Json.obj("results", list(result), "status", "OK"));
    }

    private static Map<String, Object> component(String longName, String shortName, String... types) {
        return Json.obj("long_name", longName, "short_name", shortName, "types", list((Object[]) types));
    }

    // ---------------------------------------------------------------- GeoNames

    String geonames(String service, String rawQuery) {
        // The username parameter that GeoNames requires on every call is not read here.
        Map<String, List<String>> q = query(rawQuery);
        if (service.equals("postalCodeLookupJSON")) {
            String code = first(q, "postalcode") == null ? "" : first(q, "postalcode").trim();
            List<Place> found = new ArrayList<Place>();
            for (Place p : places)
                if (p.postalCode.equals(code))
                    found.add(p);
            boolean exact = !found.isEmpty();
            for (Place p : places)
                if (!exact && code.length() == 5 && p.postalCode.startsWith(code.substring(0, 3)))
                    found.add(p);
            List<Object> l = new ArrayList<Object>();
            for (Place p : found)
                l.add(Json.obj("adminName1", p.region, "adminName2", p.province, "placeName", p.name, "postalcode", code,
                        "countryCode", p.country, "lat", p.lat, "lng", p.lng));
            return Json.write(Json.obj("postalcodes", l));
        }
        if (service.equals("countryInfoJSON")) {
            List<Object> l = new ArrayList<Object>();
            // With no country parameter this gives an empty list, whereas GeoNames' countryInfo
            // lists every country. Each entry here also carries only its code and name.
            String codes = first(q, "country") == null ? "" : first(q, "country");
            for (String c : codes.split(","))
                if (countries.containsKey(c.trim()))
                    l.add(Json.obj("countryCode", c.trim(), "countryName", countries.get(c.trim())));
            return Json.write(Json.obj("geonames", l));
        }
        return Json.write(Json.obj("status", Json.obj("message", "unknown service", "value", 11)));
    }
}
