/*
 * WebSocket endpoint that pushes stream events (trades, quotes, OHLC bars, status pings, request
 * responses and state) to the client as JSON, and turns client JSON messages into stream
 * subscription calls. One JsonObject tree is reused for every outgoing message. Each sender
 * removes the sections that don't fit its type, adds its own, sets the header type, then calls
 * flush to send it as text. Changes to the tree happen under mutex so that concurrent senders
 * don't mix sections. On connect the endpoint registers itself with App and starts one shared
 * timer that sends a status message each second.
 */
package net.jalrotro.terminal.http;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Timer;
import java.util.TimerTask;

import net.jalrotro.Tick;
import net.jalrotro.enums.ReqType;
import net.jalrotro.enums.SecType;
import net.jalrotro.enums.StreamResponseType;
import net.jalrotro.terminal.App;
import net.jalrotro.terminal.Contract;
import net.jalrotro.terminal.api.types.TradeRef;
import net.jalrotro.terminal.api.utils.PriceCalc;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

public class WSEvents extends WebSocketAdapter {

    /**
     * Null before connect and after close; handleTrade and readOHLC then return true without
     * sending.
     */
    private Session session;
    /**
     * Reused for every price, so it must be reset before each one is formatted.
     */
    private final StringBuilder priceBuilder = new StringBuilder();
    /**
     * Reusable views; the initial 7- and 11-field ticks are replaced by read on each event.
     */
    private final TradeRef tRef = new TradeRef(new Tick(7));
    private final QuoteRef qRef = new QuoteRef(new Tick(11));
    /**
     * One timer shared by all instances; it is set and cleared only under the WSEvents.class lock.
     */
    private static volatile Timer pinger;
    /**
     * Guards obj and its child objects, which all senders share.
     */
    private final Object mutex = new Object();
    private final JsonObject pingHeaderObj = new JsonObject();
    private final JsonObject pingObj = new JsonObject();
    private final JsonObject obj = new JsonObject();
    private final JsonObject headerObj = new JsonObject();
    private final JsonObject tradeObj = new JsonObject();
    private final JsonObject quoteObj = new JsonObject();
    private final JsonObject ohlcObj = new JsonObject();
    private final JsonObject conObject = new JsonObject();

    /**
     * The initial tree is a STATUS/CONNECTED message with every section attached.
     */
    public WSEvents() {
        obj.add("header", headerObj);
        headerObj.addProperty("type", "STATUS");
        headerObj.addProperty("status", "CONNECTED");
        obj.add("contract", conObject);
        obj.add("quote", quoteObj);
        obj.add("trade", tradeObj);
        obj.add("ohlc", ohlcObj);
    }

    /**
     * Returns true when there is no session and false after sending.
     */
    public boolean handleTrade(Contract c, Tick t) {
        if (session == null) {
            return true;
        }
        synchronized (mutex) {
            tRef.read(t);
            this.readContract(c);
            // Re-added because the status, response and state messages detach the contract
            // section.
            obj.add("contract", conObject);
            priceBuilder.setLength(0);
            obj.remove("quote");
            obj.remove("ohlc");
            obj.add("trade", tradeObj);
            headerObj.addProperty("type", "TRADE");
            tradeObj.addProperty("ms_of_day", tRef.getMsOfDay());
            tradeObj.addProperty("sequence", tRef.getSeq());
            tradeObj.addProperty("size", tRef.getSize());
            tradeObj.addProperty("condition", tRef.getCondition());

            // The raw price is scaled by its price type, formatted to that type's PLACES decimals
            // and parsed back, so the JSON holds a rounded number rather than a string.
            PriceCalc.fmtPrice(priceBuilder, PriceCalc.getPriceDouble(tRef.getPrice(), tRef.getPriceType()),
                    PriceCalc.PLACES[tRef.getPriceType()]);

            tradeObj.addProperty("price", Double.valueOf(priceBuilder.toString()));
            tradeObj.addProperty("exchange", tRef.getExchange());
            tradeObj.addProperty("date", tRef.getDate());
            flush();
        }
        return false;
    }

    /**
     * Status is DISCONNECTED when there is no stream client or it is not connected, UNVERIFIED
     * when it is connected but not verified, and CONNECTED otherwise. Any exception leaves it at
     * ERROR. The status key stays in the header afterwards, so later data messages carry it too.
     */
    private void handlePingAndFlush() {
        synchronized (mutex) {
            String status = "ERROR";
            try {
                if (App.getStreamClient() != null && App.getStreamClient().isConnected()) {
                    if (!App.getStreamClient().isVerified()) {
                        status = "UNVERIFIED";
                    } else {
                        status = "CONNECTED";
                    }
                } else {
                    status = "DISCONNECTED";
                }
            } catch (Exception e) {
            }
            // Strips the data sections so that a ping carries only the header.
            obj.remove("trade");
            obj.remove("ohlc");
            obj.remove("quote");
            obj.remove("contract");
            obj.add("header", headerObj);
            headerObj.addProperty("type", "STATUS");
            headerObj.addProperty("status", status);
            flush();
        }
    }

    /**
     * A null type is reported as ERROR.
     */
    public void reqResponse(int id, StreamResponseType type) {
        synchronized (mutex) {
            obj.remove("trade");
            obj.remove("ohlc");
            obj.remove("quote");
            obj.remove("contract");
            obj.add("header", headerObj);
            headerObj.addProperty("type", "REQ_RESPONSE");
            headerObj.addProperty("response", type == null ? StreamResponseType.ERROR.name() : type.name());
            headerObj.addProperty("req_id", id);
            flush();
            //should do better job of cleaning up these headers
            headerObj.remove("req_id");
            headerObj.remove("response");
        }
    }

    public void state(String state) {
        synchronized (mutex) {
            obj.remove("trade");
            obj.remove("ohlc");
            obj.remove("quote");
            obj.remove("contract");
            obj.add("header", headerObj);
            headerObj.addProperty("type", "STATE");
            headerObj.addProperty("state", state);
            flush();
            //should do better job of cleaning up these headers
            headerObj.remove("state");
        }
    }

    /**
     * The tick layout is 0 time of day, 1 to 4 open, high, low and close, 5 volume, 6 count, 7
     * price type and 8 date, and all four prices use the price type at 7. Returns true when there
     * is no session.
     */
    public boolean readOHLC(Contract c, Tick t, boolean clearChildren) {
        if (session == null) {
            return true;
        }
        synchronized (mutex) {
            int[] data = t.data();
            this.readContract(c);
            obj.add("contract", conObject);
            priceBuilder.setLength(0);
            obj.remove("quote");
            obj.remove("trade");
            obj.add("ohlc", ohlcObj);
            headerObj.addProperty("type", "OHLC");
            ohlcObj.addProperty("ms_of_day", data[0]);

            PriceCalc.fmtPrice(priceBuilder, PriceCalc.getPriceDouble(data[1], data[7]), PriceCalc.PLACES[data[7]]);
            ohlcObj.addProperty("open", Double.valueOf(priceBuilder.toString()));
            // Reset after each price so the next value doesn't append to it.
            priceBuilder.setLength(0);

            PriceCalc.fmtPrice(priceBuilder, PriceCalc.getPriceDouble(data[2], data[7]), PriceCalc.PLACES[data[7]]);
            ohlcObj.addProperty("high", Double.valueOf(priceBuilder.toString()));
            priceBuilder.setLength(0);
            PriceCalc.fmtPrice(priceBuilder, PriceCalc.getPriceDouble(data[3], data[7]), PriceCalc.PLACES[data[7]]);
            ohlcObj.addProperty("low", Double.valueOf(priceBuilder.toString()));
            priceBuilder.setLength(0);
            PriceCalc.fmtPrice(priceBuilder, PriceCalc.getPriceDouble(data[4], data[7]), PriceCalc.PLACES[data[7]]);
            ohlcObj.addProperty("close", Double.valueOf(priceBuilder.toString()));
            priceBuilder.setLength(0);
            ohlcObj.addProperty("volume", data[5]);
            ohlcObj.addProperty("count", data[6]);
            ohlcObj.addProperty("date", data[8]);
            flush();
        }
        return false;
    }


    /**
     * Locks the instance, not mutex. Any send failure is swallowed, including the exception thrown
     * when there is no session.
     */
    public synchronized void flush() {
        try {
            session.getRemote().sendString(obj.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Fills the quote section from the fixed field positions that QuoteRef exposes, scaling both
     * the bid and the ask by the tick's single price type.
     */
    public boolean readQuote(Contract c, Tick t) {
        synchronized (mutex) {
            qRef.read(t);
            this.readContract(c);
            obj.add("contract", conObject);
            priceBuilder.setLength(0);
            obj.remove("trade");
            obj.remove("ohlc");
            obj.add("quote", quoteObj);
            headerObj.addProperty("type", "QUOTE");
            quoteObj.addProperty("ms_of_day", qRef.getMsOfDay());
            quoteObj.addProperty("bid_size", qRef.bidSize());
            quoteObj.addProperty("bid_exchange", qRef.bidExg());

            PriceCalc.fmtPrice(priceBuilder, PriceCalc.getPriceDouble(qRef.bidPrice(), qRef.priceType()),
                    PriceCalc.PLACES[qRef.priceType()]);
            quoteObj.addProperty("bid", Double.valueOf(priceBuilder.toString()));
            priceBuilder.setLength(0);
            quoteObj.addProperty("bid_condition", qRef.bidCondition());
            quoteObj.addProperty("ask_size", qRef.askSize());
            quoteObj.addProperty("ask_exchange", qRef.askExg());
            PriceCalc.fmtPrice(priceBuilder, PriceCalc.getPriceDouble(qRef.askPrice(), qRef.priceType()),
                    PriceCalc.PLACES[qRef.priceType()]);
            quoteObj.addProperty("ask", Double.valueOf(priceBuilder.toString()));
            priceBuilder.setLength(0);
            quoteObj.addProperty("ask_condition", qRef.askCondition());
            quoteObj.addProperty("date", qRef.getDate());
            flush();
        }

        return false;
    }

    /**
     * For non-option contracts the option keys are removed so they don't linger from an earlier
     * option message; mutex is re-entrant, so callers that already hold it are fine.
     */
    private void readContract(Contract c) {
        synchronized (mutex) {
            if (c.sec == SecType.OPTION) {
                conObject.addProperty("security_type", c.sec.toString());
                conObject.addProperty("root", c.root);
                conObject.addProperty("expiration", c.getExp());
                conObject.addProperty("strike", c.getStrike());
                conObject.addProperty("right", c.isCall() ? "C" : "P");
            } else {
                conObject.addProperty("security_type", c.sec.toString());
                conObject.addProperty("root", c.root);
                conObject.remove("expiration");
                conObject.remove("strike");
                conObject.remove("right");
            }
        }
    }

    /**
     * The check and the set happen under the class lock, so only one timer runs across all
     * connections. The local timer lets the task cancel its own timer. The timer runs every second
     * after a one-second delay.
     */
    private void startPinging() {
        final Timer timer;
        synchronized (WSEvents.class) {
            if (pinger != null) {
                return;
            }
            timer = pinger = new Timer();
        }
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                try {
                    // Watches the session of the instance that started the timer. Once that
                    // connection closes, the timer stops and clears pinger, so the next connect
                    // can start a new one.
                    if (session == null) {
                        synchronized (WSEvents.class) {
                            timer.cancel();
                            pinger = null;
                        }
                        return;
                    }
                    handlePingAndFlush();
                } catch (Exception e) {
                    e.printStackTrace();
                    App.logger.debug("err", e);
                    synchronized (WSEvents.class) {
                        timer.cancel();
                        pinger = null;
                    }
                }
            }
        }, 1000, 1000);
    }

    @Override
    public void onWebSocketConnect(Session session) {
        super.onWebSocketConnect(session);
        this.session = session;
        // The most recent connection becomes the one App sends events through.
        App.setWSEvents(this);
        startPinging();
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        App.logger.debug("WS Closed: {} {}", statusCode, reason);
        // Clearing the session stops the data sends and lets the ping timer shut itself down on
        // its next run.
        this.session = null;
        super.onWebSocketClose(statusCode, reason);
    }

    /**
     * A message holds msg_type (STOP stops the stream), add, sec_type, req_type, id and, for
     * single contracts, contract with root, expiration, strike and right. For example,
     * {"msg_type":"STREAM_BULK","add":true,"sec_type":"stock","req_type":"trade","id":5} calls
     * requestFullTradeWS(STOCK, 5, false). A missing field or an unknown enum name throws and is
     * logged.
     */
    @Override
    public void onWebSocketText(String message) {
        try {
            super.onWebSocketText(message);
            JsonObject obj = JsonParser.parseString(message).getAsJsonObject();
            if (obj.get("msg_type").getAsString().equalsIgnoreCase("STOP")) {
                App.getStreamClient().requestStop();
                return;
            }
            boolean isBulk = obj.get("msg_type").getAsString().toUpperCase().contains("BULK");
            boolean isAdd = obj.get("add").getAsBoolean();
            SecType sec = SecType.valueOf(obj.get("sec_type").getAsString().toUpperCase());
            ReqType req = ReqType.valueOf(obj.get("req_type").getAsString().toUpperCase());
            int id = obj.get("id").getAsInt();

            // Only trades have a bulk form; a bulk quote request falls through to the
            // single-contract quote branch and needs a contract.
            if (isBulk && req == ReqType.TRADE) {
                App.getStreamClient().requestFullTradeWS(sec, id, !isAdd);
            } else if (req == ReqType.QUOTE) {
                Contract c = new Contract();
                JsonObject conObj = obj.getAsJsonObject("contract");
                if (sec == SecType.OPTION) {
                    // Only a right starting with 'C' is a call; any other first letter is read as
                    // a put.
                    c.read(conObj.get("root").getAsString(), conObj.get("expiration").getAsInt(),
                            conObj.get("strike").getAsInt(), conObj.get("right").getAsString().charAt(0) == 'C');
                } else {
                    c.read(conObj.get("root").getAsString(), sec);
                }
                App.getStreamClient().requestQuote(c, id, !isAdd);
            } else if (req == ReqType.TRADE) {
                Contract c = new Contract();
                JsonObject conObj = obj.getAsJsonObject("contract");
                if (sec == SecType.OPTION) {
                    c.read(conObj.get("root").getAsString(), conObj.get("expiration").getAsInt(),
                            conObj.get("strike").getAsInt(), conObj.get("right").getAsString().charAt(0) == 'C');
                } else {
                    c.read(conObj.get("root").getAsString(), sec);
                }
                App.getStreamClient().requestTrade(c, id, !isAdd);
            }

        } catch (Exception e) {
            App.logger.error("Invalid WebSocket Message Received: ");
            App.logger.error(message);
            App.logger.error(e);
        }
    }

}
