/*
 * Checks the flat-file routes end to end: each request's JSON reply names one CSV file under the
 * downloads folder, whose lines are then read and compared row by row. A day without data must
 * answer 472 with NO_DATA and leave the temp folder empty or absent.
 */
package net.jalrotro.terminal.flatfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.jalrotro.terminal.RunningTerminal;

import org.junit.jupiter.api.Test;

class FileBuilderTest extends RunningTerminal {

    /**
     * Fails on any status but 200, showing the body. Otherwise it takes the first string of the
     * reply's response array as the file path, requires its parent to be
     * JalroTro/ThetaTerminal/downloads under t.home, and returns every line, header included.
     */
    static List<String> download(String path) throws Exception {
        HttpResponse<String> r = t.get(path);
        assertEquals(200, r.statusCode(), r.body());
        Path csv = Path.of(JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonArray("response").get(0).getAsString());
        assertEquals(t.home.resolve("JalroTro/ThetaTerminal/downloads"), csv.getParent());
        return Files.readAllLines(csv);
    }

    @Test
    void stockTradesAndOptionQuotesBecomeCsvFiles() throws Exception {
        List<String> trades = download("/v2/file/stock/trade?start_date=20241001");
        assertEquals("root,ms_of_day,sequence,size,condition,price,exchange,date", trades.get(0));
        // Seven lines are the header and six trade rows, with AAPL first and MSFT last.
        assertEquals(7, trades.size());
        assertEquals("AAPL,34200500,1035,100,0,226.6600,3,20241001", trades.get(1));
        assertEquals("MSFT,36000500,1094,300,0,420.1400,7,20241001", trades.get(6));

        // Without the /v2 prefix the route still answers with a file.
        List<String> quotes = download("/file/option/quote?start_date=20241002");
        assertEquals("root,expiration,strike,right,ms_of_day,bid_size,bid_exchange,bid,bid_condition,ask_size,"
                + "ask_exchange,ask,ask_condition,date", quotes.get(0));
        assertEquals(10, quotes.size());
        assertEquals("AAPL,20241018,230000,C,34200000,300,1,5.1900,0,300,1,5.2100,0,20241002", quotes.get(1));
        assertTrue(quotes.get(9).startsWith("SPY,20241018,570000,C,36000000,"), quotes.get(9));
    }

    @Test
    void aDayWithoutDataIsAnErrorAndLeavesNoTempFiles() throws Exception {
        HttpResponse<String> r = t.get("/v2/file/option/quote?start_date=20241009");
        assertEquals(472, r.statusCode());
        assertTrue(r.body().contains("NO_DATA"), r.body());
        String[] temp = new File(t.home.toFile(), "JalroTro/ThetaTerminal/temp").list();
        // File.list() gives null when the folder doesn't exist, so both no folder and an empty
        // folder pass.
        assertTrue(temp == null || temp.length == 0);
    }
}
