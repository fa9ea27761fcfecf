/*
 * Checks UserValidator against a local HTTPS server from StandIns. Sign-in returns the user's
 * email and plans and follows a domain changed at run time, and a refused sign-in ends in
 * ExecutionException. The upsert sends a JSON body naming each subscription. One server on port
 * 443 serves the whole class.
 */
package net.jalrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.util.concurrent.ExecutionException;

import net.jalrotro.enums.AccountType;
import net.jalrotro.enums.SecType;
import net.jalrotro.stubs.StandIns;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The fixed hosts resolve to this machine through the test run's hosts file (see the pom). */
class UserValidatorTest {

    static HttpsServer site;

    @BeforeAll
    static void start() throws Exception {
        // Port 443 matches the default HTTPS port that the fixed host name is reached on.
        site = StandIns.https(443);
    }

    @AfterAll
    static void stop() {
        site.stop(0);
    }

    @Test
    void signInReturnsTheUsersPlans() throws Exception {
        User2 u = UserValidator.wixAuthenticate("a@example.com", "pw");
        assertEquals("a@example.com", u.getEmail());
        assertEquals(AccountType.FREE, u.accountType(SecType.OPTION));
    }

    @Test
    void signInGoesToTheDomainSetAtRunTime() throws Exception {
        HttpsServer other = StandIns.https(0);
        // Stopping the shared server first means the sign-in below can only pass through the
        // domain set at run time.
        site.stop(0);
        UserValidator.domain = "localhost:" + other.getAddress().getPort();
        try {
            assertEquals("b@example.com", UserValidator.wixAuthenticate("b@example.com", "pw").getEmail());
        } finally {
            // The fixed domain and the port-443 server are restored in finally, so later tests
            // find the same setup whether or not the assertion held.
            UserValidator.domain = "www.auth-site.example";
            other.stop(0);
            site = StandIns.https(443);
        }
    }

    @Test
    void aRefusedSignInFailsAfterItsTries() {
        // A blank password is refused. The failure comes out as an ExecutionException, not as a
        // null user.
        assertThrows(ExecutionException.class, () -> UserValidator.wixAuthenticate("a@example.com", " "));
    }

    @Test
    void upsertSendsTheUserWithItsSubscriptions() {
        UserValidator.nexusUpsertUser(new User2("p@example.com", AccountType.PRO, AccountType.VALUE,
                AccountType.FREE, AccountType.STANDARD), "pw");
        // StandIns.UPSERTS collects each received body, and the last one belongs to this call.
        String body = StandIns.UPSERTS.get(StandIns.UPSERTS.size() - 1);
        assertTrue(body.contains("\"email\":\"p@example.com\""), body);
        // PRO goes out as PROFESSIONAL while the other plans keep their names. The four
        // constructor plans map to stock, options, indices and interest rate, in that order.
        assertTrue(body.contains("\"stockSubscription\":\"PROFESSIONAL\",\"optionsSubscription\":\"VALUE\","
                + "\"indicesSubscription\":\"FREE\",\"interestRateSubscription\":\"STANDARD\""), body);
    }
}
