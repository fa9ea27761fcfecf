package net.jalrotro.terminal.types;

import java.util.concurrent.ConcurrentHashMap;

/** The Python client's requests by id, kept for the debug output of a reply that fails to parse. */
public class CallbackCache {

    private static final ConcurrentHashMap<Long, DataRequest> reqs = new ConcurrentHashMap<>();

    public static void putReq(long id, DataRequest req) {
        reqs.put(id, req);
    }

    public static DataRequest getReq(long id) {
        return reqs.get(id);
    }
}
