/*
 * Drives the REST routes over HTTP and checks the JSON replies: header formats and response rows
 * for hist, at_time, snapshot, bulk and list requests, and error headers with status 472 or 400.
 * It also checks that a request left waiting when the historical connection drops gets status 474.
 * JUnit's OrderAnnotation puts unannotated methods between Order 1 and Integer.MAX_VALUE. The
 * disconnect test therefore runs first, and the shutdown test runs last because it ends the
 * process that every other test queries.
 */
package net.jalrotro.terminal.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.jalrotro.stubs.StandIns;
import net.jalrotro.terminal.RunningTerminal;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RESTServerTest extends RunningTerminal {

    /**
     * Asserts the expected status, using the body as the failure message, then parses the body as
     * a JSON object. Error replies also carry a JSON body with a header.
     */
    static JsonObject json(String path, int status) throws Exception {
        HttpResponse<String> r = t.get(path);
        assertEquals(status, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    @Test
    void histQuotesAndTradesOverTwoDaysInBothFamilies() throws Exception {
        // Two days of AAPL quotes give six rows, 20241001 first and 20241002 last. Prices come
        // back as decimals such as 226.5, and date is the last column.
        JsonObject q = json("/v2/hist/stock/quote?root=AAPL&start_date=20241001&end_date=20241002", 200);
        assertEquals("[\"ms_of_day\",\"bid_size\",\"bid_exchange\",\"bid\",\"bid_condition\",\"ask_size\","
                + "\"ask_exchange\",\"ask\",\"ask_condition\",\"date\"]", q.getAsJsonObject("header").get("format").toString());
        assertEquals(6, q.getAsJsonArray("response").size());
        assertEquals("[34200000,300,3,226.5,0,100,1,226.55,0,20241001]", q.getAsJsonArray("response").get(0).toString());
        assertEquals("[36000000,900,1,226.32,0,500,3,226.34,0,20241002]", q.getAsJsonArray("response").get(5).toString());

        // The option route without /v2 takes exp, strike and right besides root. Its second row
        // must show sequence 1070 at price 5.08.
        JsonObject tr = json("/hist/option/trade?root=AAPL&exp=20241018&strike=230000&right=C&start_date=20241001&end_date=20241002", 200);
        assertEquals(6, tr.getAsJsonArray("response").size());
        assertEquals("[34260500,1070,500,0,5.08,3,20241001]", tr.getAsJsonArray("response").get(1).toString());
    }

    @Test
    void atTimeSnapshotBulkAndLists() throws Exception {
        // at_time gives one row per date, each at ms_of_day 34260500, which is not later than the
        // requested 34300000.
        assertEquals("[[34260500,1065,300,0,420.26,7,20241001],[34260500,1128,500,0,419.97,3,20241002]]",
                json("/v2/at_time/stock/trade?root=MSFT&start_date=20241001&end_date=20241002&ms_of_day=34300000", 200).get("response").toString());
        // The snapshot holds one row, the same as the last row of the two-day history above.
        assertEquals("[[36000000,900,1,226.32,0,500,3,226.34,0,20241002]]",
                json("/snapshot/stock/quote?root=AAPL", 200).get("response").toString());
        // A bulk reply holds one object per contract, each with a contract description and its
        // ticks. The second AAPL contract is the 220000 put, with three ticks.
        JsonObject bulk = json("/v2/bulk_hist/option/quote?root=AAPL&exp=20241018&start_date=20241001", 200);
        assertEquals(2, bulk.getAsJsonArray("response").size());
        assertEquals("{\"root\":\"AAPL\",\"expiration\":20241018,\"strike\":220000,\"right\":\"P\"}",
                bulk.getAsJsonArray("response").get(1).getAsJsonObject().get("contract").toString());
        assertEquals(3, bulk.getAsJsonArray("response").get(1).getAsJsonObject().getAsJsonArray("ticks").size());
        assertEquals("[[36000500,1135,300,0,8.31,7,20241002]]", json("/bulk_snapshot/option/trade?root=SPY", 200)
                .getAsJsonArray("response").get(0).getAsJsonObject().get("ticks").toString());
        assertEquals(2, json("/v2/list/contracts/option/trade?root=AAPL&start_date=20241001", 200).getAsJsonArray("response").size());
        assertEquals("[\"AAPL\",\"MSFT\"]", json("/list/roots/stock", 200).get("response").toString());
        assertEquals("[20241001,20241002]", json("/v2/list/dates/option/quote?root=AAPL&exp=20241018&strike=220000&right=P", 200).get("response").toString());
        assertEquals("[20241001,20241002]", json("/v2/bulk_list/dates/option/quote?root=AAPL&exp=20241018", 200).get("response").toString());
        assertEquals("[20241018]", json("/v2/list/expirations/option?root=SPY", 200).get("response").toString());
        assertEquals("[220000,230000]", json("/list/strikes/option?root=AAPL&exp=20241018", 200).get("response").toString());
    }

    @Test
    void errorsAreAnsweredNeverLeftWaiting() throws Exception {
        // A range without data answers 472 with error_type NO_DATA and a fixed error_msg, with or
        // without end_date.
        JsonObject none = json("/v2/hist/stock/quote?root=AAPL&start_date=20241005&end_date=20241006", 472);
        assertEquals("NO_DATA", none.getAsJsonObject("header").get("error_type").getAsString());
        assertEquals("No data for the request.", none.getAsJsonObject("header").get("error_msg").getAsString());
        assertEquals("NO_DATA", json("/hist/stock/quote?root=AAPL&start_date=20241005", 472)
                .getAsJsonObject("header").get("error_type").getAsString());
        // Missing or wrong arguments answer 400. A route needing a contract says root is required,
        // and an option route names exp, strike and right together. An unknown request type or
        // parameter is named in the message.
        assertEquals("The parameter root is required.", json("/v2/hist/stock/quote?start_date=20241001", 400)
                .getAsJsonObject("header").get("error_msg").getAsString());
        assertEquals("The parameter root is required.", json("/v2/list/dates/stock/quote", 400)
                .getAsJsonObject("header").get("error_msg").getAsString());
        assertTrue(json("/v2/hist/option/quote?root=AAPL&start_date=20241001", 400)
                .getAsJsonObject("header").get("error_msg").getAsString().contains("exp, strike and right"));
        assertEquals("Unknown request type: foo", json("/v2/hist/stock/foo?root=AAPL", 400)
                .getAsJsonObject("header").get("error_msg").getAsString());
        assertEquals("Unknown parameter: bogus", json("/v2/hist/stock/quote?root=AAPL&bogus=1", 400)
                .getAsJsonObject("header").get("error_msg").getAsString());
        // An unknown route also answers 400, with error_type INVALID_PARAMS.
        assertEquals("INVALID_PARAMS", json("/v2/nothing/stock", 400).getAsJsonObject("header").get("error_type").getAsString());
    }

    @Test
    @Order(1)
    void aLostConnectionAnswersWaitingRequestsAndTheTerminalLogsInAgain() throws Exception {
        // With hold set, the list request below stays pending, so stopping the connection tests
        // the answer to a request in flight.
        t.mdds.hold = true;
        CompletableFuture<HttpResponse<String>> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return t.get("/v2/list/roots/stock");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The sleep gives the request time to be sent before the stop. Without it, the request
        // could go out after the connection is already gone.
        Thread.sleep(500);
        t.mdds.stop();
        // The pending request must be answered with 474 and DISCONNECTED within ten seconds rather
        // than hang.
        HttpResponse<String> r = waiting.get(10, TimeUnit.SECONDS);
        assertEquals(474, r.statusCode());
        assertTrue(r.body().contains("DISCONNECTED"), r.body());
        t.mdds = StandIns.historical(t.mddsPort);
        t.await("[MDDS] CONNECTED", 2);
        assertEquals("[\"AAPL\",\"MSFT\"]", json("/v2/list/roots/stock", 200).get("response").toString());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void shutdownRouteEndsTheTerminal() throws Exception {
        // The shutdown route replies with the body TBD, and the process must then exit within ten
        // seconds.
        assertEquals("TBD", t.get("/v2/system/terminal/shutdown").body());
        assertTrue(t.proc.waitFor(10, TimeUnit.SECONDS));
    }
}
