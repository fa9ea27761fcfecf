/*
 * Checks credentials against a remote HTTPS function and turns its JSON reply into a User2
 * carrying the four plans. wixAuthenticate runs the request on a one-thread executor, making up to
 * three attempts, and waits at most 10 seconds for the result. nexusUpsertUser sends a user's
 * details as JSON in an HTTP PUT with 2-second timeouts and only logs the outcome.
 * nexusAuthenticate returns null.
 */
package net.jalrotro;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import net.jalrotro.enums.AccountType;

import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.EntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.util.Timeout;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserValidator {
    private static final Logger logger = LogManager.getLogger(UserValidator.class);

    /**
     * The domain is read afresh on each attempt, so a change takes effect on the next request.
     */
    public volatile static String domain = "www.auth-site.example";
    private static final String FUNC_PATH = "/_functions/verify3";

    private static void doRequest(String email, String pass, HttpsURLConnection con) throws IOException {
        // The body is the email and password joined by a comma. Redirects are not followed, and
        // connecting and reading each time out after 5 seconds.
        final String urlParameters  = email + "," + pass;
        byte[] postData       = urlParameters.getBytes( StandardCharsets.UTF_8 );
        int    postDataLength = postData.length;
        con.setDoOutput( true );
        con.setInstanceFollowRedirects( false );
        con.setRequestMethod( "GET" );
        con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty( "charset", "utf-8");
        con.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
        con.setUseCaches( false );
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        try( DataOutputStream wr = new DataOutputStream( con.getOutputStream())) {
            wr.write( postData );
        }
    }

    /**
     * @throws ExecutionException validation failed after all tries, or the response had an unknown account type
     * @throws TimeoutException no answer within 10 seconds */

    public static User2 wixAuthenticate(String email, String pass) throws ExecutionException, InterruptedException, TimeoutException {
        // Each loop pass opens a fresh connection, so a retry does not reuse a failed one.
        final FutureTask<User2> task = new FutureTask<>(() -> {
            int tries = 0;
            while (true) {
                JsonObject obj = null;
                try {
                    final URL u = new URL("https://" + domain + FUNC_PATH);
                    final HttpsURLConnection con = (HttpsURLConnection) u.openConnection();
                    doRequest(email, pass, con);

                    // An error HTTP status makes getInputStream throw, which counts as a failed
                    // attempt. The connection is disconnected whether parsing succeeds or not.
                    try (InputStream in = con.getInputStream()) {
                        obj = JsonParser.parseString(new String(in.readAllBytes())).getAsJsonObject();
                    } finally {
                        con.disconnect();
                    }
                    if (!obj.has("email"))
                        throw new Exception("no email field: " + obj);

                    String wixEmail = obj.get("email").getAsString();
                    // A mismatch is only logged; the returned user takes its email from the
                    // response.
                    if (!email.equals(wixEmail)) {
                        logger.error("Wix email and passed email don't match: {} != {}", wixEmail, email);
                    }

                    return new User2(obj.get("email").getAsString(),
                                     AccountType.from(obj.get("stock_plan").getAsString()),
                                     AccountType.from(obj.get("option_plan").getAsString()),
                                     AccountType.from(obj.get("index_plan").getAsString()),
                                     AccountType.from(obj.get("rate_plan").getAsString()));

                } catch (IllegalArgumentException iae) {
                    // An unknown plan stops retrying at once. task.get then rethrows it wrapped in
                    // an ExecutionException.
                    logger.error("Unknown account type for: {}", email, iae);
                    logger.debug("Wix response: {}", obj);
                    throw iae;
                } catch (Exception e1) {
                    logger.debug("Error validating user: {}; try {} of 2", email, tries, e1);
                    // tries is compared before it is incremented. Failures at tries 0 and 1 loop
                    // again, and the third failure, at 2, is rethrown.
                    if (tries++ == 2) // 3 tries
                        throw e1;
                }
            }
        });

        // shutdownNow runs on both success and failure and interrupts the worker thread. The task
        // is not otherwise cancelled after a timeout.
        final ExecutorService exec = Executors.newFixedThreadPool(1);
        exec.submit(task);
        try {
            final User2 out = task.get(10, TimeUnit.SECONDS);
            exec.shutdownNow();
            return out;
        } catch (Exception e) {
            exec.shutdownNow();
            // This rethrows TimeoutException, InterruptedException, or an ExecutionException
            // wrapping the task's failure.
            throw e;
        }
    }

    // Not implemented; always returns null
    public static User2 nexusAuthenticate(String email, String pass) {
        return null;
    }

    public static void nexusUpsertUser(User2 user, String password) {
        // The last-online millis become an ISO-8601 date-time string with the offset of the JVM's
        // default zone.
        String lastLogin = Instant.ofEpochMilli(user.getLastOnline())
                .atZone(ZoneId.systemDefault())
                .toOffsetDateTime()
                .toString();

        String hostname = Utils.getHostname();

        // Create a JsonObject and add JSON pairs
        JsonObject newUserObj = new JsonObject();
        newUserObj.addProperty("displayName", user.email());
        newUserObj.addProperty("email", user.getEmail());
        newUserObj.addProperty("password", password);
        newUserObj.addProperty("isRetail", true);
        // Each plan must be non-null, since toFullString is called on it.
        newUserObj.addProperty("stockSubscription", user.getStkPlan().toFullString());
        newUserObj.addProperty("optionsSubscription", user.getOptPlan().toFullString());
        newUserObj.addProperty("indicesSubscription", user.getIdxPlan().toFullString());
        newUserObj.addProperty("interestRateSubscription", user.getRatePlan().toFullString());

        newUserObj.addProperty("lastLogin", lastLogin);
        newUserObj.addProperty("lastLoginHost", hostname);

        // Convert the JsonObject to a JSON string
        Gson gson = new Gson();
        String newUserJson = gson.toJson(newUserObj);

        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpEntity entity = EntityBuilder.create()
                    .setText(newUserJson)
                    .setContentType(ContentType.APPLICATION_JSON)
                    .build();

            HttpPut httpPut = new HttpPut("https://user-api.example/identity/user");

            httpPut.setHeader("X-TD-KEY", "YOUR_API_KEY");
            httpPut.setEntity(entity);

            // Both the wait for a pooled connection and the wait for a response are capped at 2
            // seconds.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(Timeout.ofSeconds(2))
                    .setResponseTimeout(Timeout.ofSeconds(2))
                    .build();

            httpPut.setConfig(requestConfig);

            // The status is only logged, so a rejected PUT does not throw. Consuming the entity
            // releases the connection.
            httpclient.execute(httpPut, response -> {
                logger.debug("Upserting Nexus user: {} {}-{}", user.getEmail(), response.getCode(), response.getReasonPhrase());
                EntityUtils.consume(response.getEntity());
                return null;
            });
        } catch (IOException e) {
            // Only the message of an IOException is logged; other exceptions reach the caller.
            logger.error("Error while attempting to upsert user in Nexus: {}", e.getMessage());
        }
    }
}
