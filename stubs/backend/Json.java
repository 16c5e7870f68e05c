// A stand-in for running the app here: the small JSON reader/writer of the local replacement
// servers (the app's backend, MapQuest, geocoding, GeoNames). Plain Java, no android.* or org.json,
// so it works whichever class loader (plain JVM or Robolectric sandbox) loads it.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses request bodies and writes responses, moving one cursor, i, through the text. parse reads
 * a single value and rejects any trailing text. object turns any parse failure into an empty map.
 * The str, lng, num, dbl and bool readers accept a value sent either as a number or as a string.
 */
final class Json {

    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Parses JSON text: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double, null null. */
    static Object parse(String text) {
        Json p = new Json(text);
        p.ws();
        Object v = p.value();
        p.ws();
        if (p.i != p.s.length())
            throw p.error("trailing text");
        return v;
    }

    /** The JSON object in text, or an empty map when the text is not a JSON object. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(String text) {
        try {
            Object v = parse(text);
            if (v instanceof Map)
                return (Map<String, Object>) v;
        } catch (RuntimeException e) {
            // not JSON: treated as an empty body
        }
        return new LinkedHashMap<String, Object>();
    }

    private RuntimeException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + i);
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            i++;
    }

    private Object value() {
        if (i >= s.length())
            throw error("end of text");
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            i++;
            ws();
            if (s.charAt(i) == '}') {
                i++;
                return m;
            }
            while (true) {
                ws();
                String k = string();
                ws();
                if (s.charAt(i++) != ':')
                    throw error("':' expected");
                ws();
                m.put(k, value());
                ws();
                char d = s.charAt(i++);
                if (d == '}')
                    return m;
                if (d != ',')
                    throw error("',' expected");
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<Object>();
            i++;
            ws();
            if (s.charAt(i) == ']') {
                i++;
                return l;
            }
            while (true) {
                ws();
                l.add(value());
                ws();
                char d = s.charAt(i++);
                if (d == ']')
                    return l;
                if (d != ',')
                    throw error("',' expected");
            }
        }
        if (c == '"')
            return string();
        if (s.startsWith("true", i)) {
            i += 4;
            return Boolean.TRUE;
        }
        if (s.startsWith("false", i)) {
            i += 5;
            return Boolean.FALSE;
        }
        if (s.startsWith("null", i)) {
            i += 4;
            return null;
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
            i++;
        String n = s.substring(start, i);
        if (n.isEmpty())
            throw error("value expected");
        if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) {
            try {
                return Long.valueOf(n);
            } catch (NumberFormatException e) {
                // too long for a long: read as a double below
            }
        }
        return Double.valueOf(n);
    }

    private String string() {
        if (s.charAt(i) != '"')
            throw error("string expected");
        i++;
        StringBuilder b = new StringBuilder();
        while (true) {
            char c = s.charAt(i++);
            if (c == '"')
                return b.toString();
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = s.charAt(i++);
            switch (e) {
            case 'n': b.append('\n'); break;
            case 't': b.append('\t'); break;
            case 'r': b.append('\r'); break;
            case 'b': b.append('\b'); break;
            case 'f': b.append('\f'); break;
            case 'u':
                b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                i += 4;
                break;
            // An unknown escape such as \q is kept as its bare character, whereas standard JSON
            // rejects it.
            default: b.append(e);
            }
        }
    }

    /** Writes maps, lists, strings, numbers, booleans and null as JSON text. */
    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first)
                    b.append(',');
                first = false;
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first)
                    b.append(',');
                first = false;
                write(b, o);
            }
            b.append(']');
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // NaN and infinities cannot be expressed in standard JSON, so they are written as 0.
            b.append(Double.isNaN(d) || Double.isInfinite(d) ? "0" : Double.toString(d));
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v.toString());
        } else {
            quote(b, v.toString());
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
            case '"': b.append("\\\""); break;
            case '\\': b.append("\\\\"); break;
            case '\n': b.append("\\n"); break;
            case '\r': b.append("\\r"); break;
            case '\t': b.append("\\t"); break;
            default:
                if (c < 0x20)
                    b.append(String.format("\\u%04x", (int) c));
                else
                    b.append(c);
            }
        }
        b.append('"');
    }

    /** A JSON object built in order: Json.obj("a", 1, "b", "x"). */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int k = 0; k + 1 < kv.length; k += 2)
            m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    // Readers of request values: the app sends most values as strings ("12"), some as numbers.

    static String str(Object v) {
        if (v == null)
            return null;
        if (v instanceof Double) {
            double d = (Double) v;
            if (d == Math.rint(d) && Math.abs(d) < 1e15)
                return Long.toString((long) d);
        }
        return v.toString();
    }

    static long lng(Object v, long def) {
        if (v instanceof Number)
            return ((Number) v).longValue();
        try {
            return Long.parseLong(str(v).trim());
        } catch (Exception e) {
            try {
                return (long) Double.parseDouble(str(v).trim());
            } catch (Exception e2) {
                return def;
            }
        }
    }

    static int num(Object v, int def) {
        return (int) lng(v, def);
    }

    static double dbl(Object v, double def) {
        if (v instanceof Number)
            return ((Number) v).doubleValue();
        try {
            return Double.parseDouble(str(v).trim());
        } catch (Exception e) {
            return def;
        }
    }

    static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(str(v));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object v) {
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object v) {
        return v instanceof List ? (List<Object>) v : new ArrayList<Object>();
    }
}
