/*
 * Turns each HTTP request into a DataRequest with a fresh id, registers a Pending entry holding a
 * future, sends the request upstream and blocks the Jetty thread on that future. The send methods,
 * called with an upstream reply's id, decode its payload into JSON and pass it to answer, which
 * removes the Pending entry and completes the future, so handle can write the status and body.
 * Parse errors, a missing connection and a lost connection travel the same path through sendError.
 * Tick payloads are unpacked by Interp3 into ints and laid out by the format for the request's
 * type, with prices turned into decimals.
 */
package net.jalrotro.terminal.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jalrotro.enums.DataType;
import net.jalrotro.enums.ReqArg;
import net.jalrotro.enums.ReqType;
import net.jalrotro.enums.SecType;
import net.jalrotro.terminal.App;
import net.jalrotro.terminal.api.types.MessageType;
import net.jalrotro.terminal.api.utils.PriceCalc;
import net.jalrotro.terminal.flatfiles.FileBuilder;
import net.jalrotro.terminal.fpss.Interp3;
import net.jalrotro.terminal.types.DataRequest;
import net.jalrotro.terminal.types.ErrorMsg;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Serves historical requests over HTTP. A path is [/v2]/ROUTE/SECURITY[/REQ_TYPE], with the
 * query parameters as the request's ReqArgs in lower case: /v2/hist/stock/quote?root=AAPL&amp;
 * start_date=20241001&amp;end_date=20241002. Requests under /v2 go upstream through
 * MDDSClient.writeV2 and are answered by the ...V2 methods, the others through write. Each answer
 * is JSON: {"header":{"id","format","error_type","error_msg"},"response":[...]}.
 */
public class RESTServer extends AbstractHandler {

    /**
     * Keys are the route that follows the optional v2 segment; the list and bulk_list routes take
     * two segments, so list/dates is one key and dates alone is not a route.
     */
    private static final Map<String, MessageType> ROUTES = Map.ofEntries(
            Map.entry("hist", MessageType.HIST), Map.entry("at_time", MessageType.AT_TIME),
            Map.entry("snapshot", MessageType.LAST), Map.entry("bulk_hist", MessageType.HIST_BULK),
            Map.entry("bulk_snapshot", MessageType.LAST_BULK),
            Map.entry("list/contracts", MessageType.CONTRACT_BULK),
            Map.entry("list/roots", MessageType.ALL_ROOTS), Map.entry("list/dates", MessageType.ALL_DATES),
            Map.entry("bulk_list/dates", MessageType.ALL_DATES_BULK),
            Map.entry("list/expirations", MessageType.ALL_EXPIRATIONS),
            Map.entry("list/strikes", MessageType.ALL_STRIKES), Map.entry("file", MessageType.FLAT_FILE));

    /** The fields of a tick by request type, as the upstream sends them. */
    private static final Map<ReqType, DataType[]> FORMATS = Map.of(
            ReqType.QUOTE, new DataType[]{DataType.MS_OF_DAY, DataType.BID_SIZE, DataType.BID_EXCHANGE,
                    DataType.BID, DataType.BID_CONDITION, DataType.ASK_SIZE, DataType.ASK_EXCHANGE,
                    DataType.ASK, DataType.ASK_CONDITION, DataType.PRICE_TYPE, DataType.DATE},
            ReqType.TRADE, new DataType[]{DataType.MS_OF_DAY, DataType.SEQUENCE, DataType.SIZE,
                    DataType.CONDITION, DataType.PRICE, DataType.EXCHANGE, DataType.PRICE_TYPE, DataType.DATE});

    /** Far above the ids that a Python client gives its requests. */
    private final AtomicLong ids = new AtomicLong(1L << 40);
    /**
     * Requests waiting for their answer, keyed by id; an entry lives from handle's put until
     * answer removes it, and the reply methods read the request's type and security from it.
     */
    private final ConcurrentHashMap<Long, Pending> pending = new ConcurrentHashMap<>();
    private final Server server;

    /**
     * req is null when the path failed before a DataRequest was built; such an entry is answered
     * at once by the catch block in handle.
     */
    private record Pending(DataRequest req, CompletableFuture<Answer> answer) {
    }

    /**
     * What the waiting handle call writes back: the HTTP status and the JSON text.
     */
    private record Answer(int status, String body) {
    }

    public RESTServer(String host, int port, int threads) throws Exception {
        // The connector's acceptor and selector take two threads of the pool.
        server = new Server(new QueuedThreadPool(threads + 2));
        ServerConnector connector = new ServerConnector(server, 1, 1);
        connector.setHost(host);
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(this);
        // Listening starts here, so requests can arrive as soon as the constructor returns.
        server.start();
        App.logger.info("REST server listening on port {}", port);
    }

    public void shutdown() {
        try {
            server.stop();
        } catch (Exception e) {
            App.logger.debug("Error stopping the REST server", e);
        }
    }

    @Override
    public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Every target is marked handled, unknown paths too; those get an INVALID_PARAMS answer
        // below rather than passing to another handler.
        base.setHandled(true);
        if (target.equals("/v2/system/terminal/shutdown")) {
            // Asks the caller to wait while this terminal ends.
            response.getWriter().write("TBD");
            // Flushing first sends the reply before the exit starts on its own thread.
            response.flushBuffer();
            new Thread(() -> System.exit(0)).start();
            return;
        }
        // Ids start just above 2^40: the first request gets 2^40 + 1.
        long id = ids.incrementAndGet();
        CompletableFuture<Answer> answer = new CompletableFuture<>();
        DataRequest req = null;
        try {
            // Example: /v2/list/dates/option/quote splits to v2, list, dates, option, quote; i
            // starts at 1, the list route joins dates and moves i to 2, so option is the security
            // and quote the request type.
            String[] seg = target.substring(1).split("/");
            int i = seg[0].equals("v2") ? 1 : 0;
            boolean v2 = i == 1;
            // A segment ending in list is joined with the next one only when one exists; a lone
            // list stays list, which is not a route.
            String route = seg[i].endsWith("list") && seg.length > i + 1 ? seg[i] + "/" + seg[++i] : seg[i];
            MessageType msg = ROUTES.get(route);
            // A route with no security segment after it is rejected here, before seg[i + 1] is
            // read.
            if (msg == null || seg.length <= i + 1) {
                throw new IllegalArgumentException("Unknown route: " + target);
            }
            // The path's keys come after the query's, so that a query parameter can't replace them.
            StringBuilder text = new StringBuilder();
            // Only the first value of a repeated query parameter is kept.
            request.getParameterMap().forEach((k, v) -> text.append(k).append('=').append(v[0]).append('&'));
            // SEC is written as the constant's name and REQ below as its code; an unknown security
            // name makes SecType.valueOf throw IllegalArgumentException, which the catch turns
            // into an INVALID_PARAMS answer.
            text.append("MSG_CODE=" + msg.code() + "&ID=" + id + "&SEC=" + SecType.valueOf(seg[i + 1].toUpperCase()));
            if (seg.length > i + 2) {
                try {
                    text.append("&REQ=").append(ReqType.valueOf(seg[i + 2].toUpperCase()).code());
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Unknown request type: " + seg[i + 2]);
                }
            }
            req = new DataRequest(text.toString(), true);
            // Only the single-contract routes build a contract here; buildContract gives an error
            // text or null. Every route but ALL_ROOTS and FLAT_FILE then needs a root.
            String err = msg == MessageType.HIST || msg == MessageType.AT_TIME || msg == MessageType.LAST
                    ? req.buildContract() : null;
            if (err == null && !req.hasArg(ReqArg.ROOT) && msg != MessageType.ALL_ROOTS && msg != MessageType.FLAT_FILE) {
                err = "The parameter root is required.";
            }
            if (err != null) {
                throw new IllegalArgumentException(err);
            }
            // The entry is stored before the request goes upstream, so a reply that comes back at
            // once finds it; answer drops a reply whose id has no entry.
            pending.put(id, new Pending(req, answer));
            if (App.getMdds() == null || !App.getMdds().isConnected()) {
                // sendError completes the future here, so the join below returns at once.
                sendError(ErrorMsg.DISCONNECTED, id, "The terminal is not connected to the historical server.");
            } else {
                if (msg == MessageType.FLAT_FILE) {
                    // FileBuilder gets the request under its id before the request is sent.
                    FileBuilder.putRequestInfo(id, req);
                }
                // The path's v2 prefix alone picks writeV2 over write.
                if (v2) {
                    App.getMdds().writeV2(req, true);
                } else {
                    App.getMdds().write(req, true);
                }
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            // The entry must exist before sendError, or answer would drop the error and the join
            // below would never return; req is still null when parsing failed before the
            // DataRequest was built.
            pending.put(id, new Pending(req, answer));
            sendError(ErrorMsg.INVALID_PARAMS, id, e.getMessage());
        }
        // Blocks this pool thread until answer completes the future, from sendError above or from
        // a reply method on another thread.
        Answer a = answer.join();
        response.setStatus(a.status);
        response.setContentType("application/json");
        response.getWriter().write(a.body);
    }

    /** Answers every waiting request with an error: the historical connection is lost. */
    public void handleConnectionLost() {
        // ConcurrentHashMap's key set tolerates the removals that sendError makes through answer
        // while this loop runs.
        for (Long id : pending.keySet()) {
            sendError(ErrorMsg.DISCONNECTED, id, "The connection to the historical server was lost.");
        }
    }

    public void sendError(ErrorMsg err, long id, String msg) {
        // An error answer carries the ErrorMsg's name as error_type and an empty response array.
        answer(id, err.httpCode(), null, err.name(), msg, new JsonArray());
    }

    public void sendErrorV2(ErrorMsg err, long id, String msg) {
        sendError(err, id, msg);
    }

    public void sendMsgTxt(MessageType msg, long id, String s) {
        JsonArray out = new JsonArray();
        // The text goes out as the response array's only element.
        out.add(s);
        answer(id, 200, null, null, null, out);
    }

    /**
     * The bulk replies (CONTRACT_BULK, HIST_BULK, LAST_BULK) are FIT ticks of one field count, the
     * first absolute and the others changes to the one before. Each tick starts with its contract:
     * the root's ASCII bytes in ROOT_INTS big-endian ints (zero-padded to 16 chars), then, for an
     * option, its expiration, strike and right (1 a call, 0 a put). The tick's own fields follow,
     * as in a HIST reply; a CONTRACT_BULK tick is the contract alone. A contract's ticks are
     * consecutive.
     */
    private static final int ROOT_INTS = 4;

    public void sendContractBulkV2(long id, byte[] data) {
        // Seven ints per contract for an option (four root ints, expiration, strike, right), four
        // otherwise.
        int conLen = contractLen(id);
        JsonArray out = new JsonArray();
        for (int[] t : ints(data)) {
            // A CONTRACT_BULK tick holds only its contract, so each tick becomes one contract
            // object.
            out.add(contract(t, conLen));
        }
        answer(id, 200, null, null, null, out);
    }

    public void sendContractBulk(MessageType msg, long id, byte[] data) {
        sendContractBulkV2(id, data);
    }

    /** Groups the bulk ticks by contract; see ROOT_INTS for their form. */
    public void sendMsgBulkHistV2(long id, byte[] data, boolean isHist) {
        // Both lookups read the Pending entry, so they must run before answer removes it.
        DataType[] fmt = format(id);
        int conLen = contractLen(id);
        JsonArray out = new JsonArray();
        int[] last = null;
        JsonArray ticks = null;
        for (int[] t : ints(data)) {
            // A new group starts whenever the contract ints differ from the previous tick's: ticks
            // for A, A, B, A give three groups, since grouping relies on a contract's ticks being
            // consecutive.
            if (last == null || !Arrays.equals(t, 0, conLen, last, 0, conLen)) {
                JsonObject o = new JsonObject();
                o.add("contract", contract(t, conLen));
                o.add("ticks", ticks = new JsonArray());
                out.add(o);
            }
            // The tick's own fields start after its conLen contract ints.
            ticks.add(row(fmt, t, conLen));
            last = t;
        }
        answer(id, 200, fmt, null, null, out);
    }

    public void sendMsgBulkHist(MessageType msg, long id, byte[] data) {
        sendMsgBulkHistV2(id, data, true);
    }

    public void sendMsgBulk(MessageType msg, long id, byte[] data) {
        sendMsgBulkHistV2(id, data, false);
    }

    public void sendMsgV2(MessageType msg, long id, String[] list) {
        JsonArray out = new JsonArray();
        for (String s : list) {
            // Whole numbers, with an optional minus sign, become JSON numbers and the rest stay
            // strings: 20241001 becomes a number, AAPL a string.
            out.add(s.matches("-?\\d+") ? new JsonPrimitive(Long.parseLong(s)) : new JsonPrimitive(s));
        }
        answer(id, 200, null, null, null, out);
    }

    public void sendMsg(MessageType msg, long id, String[] list) {
        sendMsgV2(msg, id, list);
    }

    /** The data is FIT-encoded ticks, the first absolute and the others changes to the one before. */
    public void sendMsgV2(long id, byte[] data, boolean isHist) {
        // format must run before answer removes the Pending entry.
        DataType[] fmt = format(id);
        answer(id, 200, fmt, null, null, ticks(fmt, data));
    }

    public void sendMsg(MessageType msg, long id, byte[] data) {
        sendMsgV2(id, data, msg != MessageType.LAST);
    }

    private DataType[] format(long id) {
        Pending p = pending.get(id);
        // Null when the id has no waiting request, and also for a request type that FORMATS has no
        // entry for.
        return p == null ? null : FORMATS.get(p.req.getType());
    }

    private int contractLen(long id) {
        Pending p = pending.get(id);
        // Three ints for an option's expiration, strike and right follow the four root ints.
        return ROOT_INTS + (p != null && p.req.getSecType() == SecType.OPTION ? 3 : 0);
    }

    /** The FIT-encoded ticks, each as its ints. */
    private static List<int[]> ints(byte[] data) {
        ByteBuffer buf = ByteBuffer.allocate(data.length * 4);
        // addTicks writes the decoded ints and returns the count of ints per tick, which slices
        // the buffer below.
        int size = Interp3.addTicks(buf, data);
        // flip limits the view to the ints written; the int view reads them big-endian,
        // ByteBuffer's default order.
        IntBuffer in = buf.flip().asIntBuffer();
        List<int[]> out = new ArrayList<>();
        while (in.hasRemaining()) {
            // Each tick gets its own array, since the list keeps every one.
            int[] t = new int[size];
            in.get(t);
            out.add(t);
        }
        return out;
    }

    private static JsonArray ticks(DataType[] fmt, byte[] data) {
        JsonArray rows = new JsonArray();
        for (int[] t : ints(data)) {
            // Single-contract ticks have no contract prefix, so their fields start at index 0.
            rows.add(row(fmt, t, 0));
        }
        return rows;
    }

    /** The tick that starts at from in t, as the format's fields, prices as decimals and the price type left out. */
    private static JsonArray row(DataType[] fmt, int[] t, int from) {
        // The price type's index in t, shifted by from: with the QUOTE format and from 0 it is 9,
        // the slot after ASK_CONDITION; for an option's bulk tick, with from 7, it is 16.
        int pType = from + Arrays.asList(fmt).indexOf(DataType.PRICE_TYPE);
        JsonArray row = new JsonArray();
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < t.length; i++) {
            if (i == pType) {
                // The price type column is left out of the row, as answer leaves PRICE_TYPE out of
                // the header's format.
                continue;
            }
            // fmt lists only the tick's own fields, hence the index i - from.
            if (fmt[i - from].isPrice()) {
                sb.setLength(0);
                // A bid of 17125 with price type 8 gives 17125 × 10^-2 = 171.25, rounded half up
                // to PLACES[8] = 2 places.
                PriceCalc.fmtPrice(sb, PriceCalc.getPriceDouble(t[i], t[pType]), PriceCalc.PLACES[t[pType]]);
                // Going through the rounded text drops the stray digits a double product can carry
                // before the value goes into the JSON.
                row.add(Double.valueOf(sb.toString()));
            } else {
                row.add(t[i]);
            }
        }
        return row;
    }

    private static JsonObject contract(int[] t, int conLen) {
        // The four root ints go back into 16 big-endian bytes; trim strips the zero padding, since
        // it removes every char up to the space, so AAPL followed by twelve zero bytes gives AAPL.
        ByteBuffer root = ByteBuffer.allocate(ROOT_INTS * 4);
        root.asIntBuffer().put(t, 0, ROOT_INTS);
        JsonObject o = new JsonObject();
        o.addProperty("root", new String(root.array(), StandardCharsets.US_ASCII).trim());
        if (conLen > ROOT_INTS) {
            o.addProperty("expiration", t[ROOT_INTS]);
            o.addProperty("strike", t[ROOT_INTS + 1]);
            // Only 1 is a call; any other value is reported as a put.
            o.addProperty("right", t[ROOT_INTS + 2] == 1 ? "C" : "P");
        }
        return o;
    }

    private void answer(long id, int status, DataType[] fmt, String errType, String errMsg, JsonElement response) {
        // Removing the entry answers each id at most once; a later reply for the same id is logged
        // and dropped.
        Pending p = pending.remove(id);
        if (p == null) {
            App.logger.debug("No waiting REST request for id {}", id);
            return;
        }
        JsonObject header = new JsonObject();
        header.addProperty("id", id);
        JsonArray names = new JsonArray();
        if (fmt != null) {
            for (DataType d : fmt) {
                // PRICE_TYPE is left out, matching the rows, which skip that column.
                if (d != DataType.PRICE_TYPE) {
                    names.add(d.toString());
                }
            }
        }
        header.add("format", names);
        // Missing error fields are written as JSON null rather than left out.
        header.add("error_type", errType == null ? JsonNull.INSTANCE : new JsonPrimitive(errType));
        header.add("error_msg", errMsg == null ? JsonNull.INSTANCE : new JsonPrimitive(errMsg));
        JsonObject out = new JsonObject();
        out.add("header", header);
        out.add("response", response);
        // Completing the future releases the handle call blocked in join for this id.
        p.answer.complete(new Answer(status, out.toString()));
    }
}
