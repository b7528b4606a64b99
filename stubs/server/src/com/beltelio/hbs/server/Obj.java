/* A JSON object / table row of the backend stand-in: ordered string keys, values String, Obj or List. */
package com.beltelio.hbs.server;

import java.util.LinkedHashMap;

final class Obj extends LinkedHashMap<String, Object> {
    String s(String k) {
        Object v = get(k);
        return v == null ? "" : v.toString();
    }

    double d(String k) {
        try {
            return Double.parseDouble(s(k).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    Obj o(String k) {
        return get(k) instanceof Obj o ? o : new Obj();
    }

    boolean is(String k, String... vals) {
        for (String v : vals) if (v.equals(s(k))) return true;
        return false;
    }

    Obj with(Object... kv) {
        for (int i = 0; i < kv.length; i += 2) put((String) kv[i], kv[i + 1]);
        return this;
    }

    /** The listed keys (comma-separated), "" where absent. */
    Obj copy(String keys) {
        Obj o = new Obj();
        for (String k : keys.split(",")) o.put(k, s(k));
        return o;
    }
}
