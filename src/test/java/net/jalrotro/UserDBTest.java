/*
 * Checks UserDB and User2's plans. Users inserted and saved are found after a second init of the
 * same folder, and an unknown email gives null. accountType picks each security type's plan, while
 * maxAccountType gives the highest one.
 */
package net.jalrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import net.jalrotro.enums.AccountType;
import net.jalrotro.enums.SecType;

import org.junit.jupiter.api.Test;

class UserDBTest {

    /**
     * The third and fourth plans are the index plan (FREE) and the rate plan (VALUE), as the
     * second test shows. Salt and hash come from the email, so each user's fields can be told
     * apart after a reload.
     */
    static User2 user(String email, AccountType stk, AccountType opt) {
        User2 u = new User2(email, stk, opt, AccountType.FREE, AccountType.VALUE);
        u.setSalt("salt-" + email);
        u.setHash("hash-" + email);
        return u;
    }

    @Test
    void savedUsersAreFoundAgainAfterTheNextInit() throws Exception {
        File root = Files.createTempDirectory("db").toFile();
        UserDB.init(root, "users", 600_000);
        UserDB.insert(user("a@example.com", AccountType.PRO, AccountType.FREE));
        UserDB.insert(user("b@example.com", AccountType.FREE, AccountType.STANDARD));
        UserDB.save();
        // A stray empty file in the users folder must not stop the next init from loading the
        // saved users.
        new File(root, "users/empty.txt").createNewFile();

        // A second init on the same folder reads back what save wrote.
        UserDB.init(root, "users", 600_000);
        User2 a = UserDB.byEmail("a@example.com");
        assertEquals("hash-a@example.com", a.getHash());
        assertEquals(AccountType.PRO, a.accountType(SecType.STOCK));
        assertEquals(AccountType.STANDARD, UserDB.byEmail("b@example.com").accountType(SecType.OPTION));
        assertNull(UserDB.byEmail("c@example.com"));
    }

    @Test
    void accountTypesBySecurityAndTheHighestPlan() {
        User2 u = user("c@example.com", AccountType.FREE, AccountType.STANDARD);
        assertEquals(AccountType.VALUE, u.accountType(SecType.RATE));
        assertEquals(AccountType.FREE, u.accountType(SecType.INDEX));
        // For FREE, STANDARD, FREE and VALUE the result is STANDARD, so STANDARD ranks above
        // VALUE. Four FREE plans give FREE.
        assertEquals(AccountType.STANDARD, u.maxAccountType());
        assertEquals(AccountType.FREE, new User2("d@example.com", AccountType.FREE, AccountType.FREE,
                AccountType.FREE, AccountType.FREE).maxAccountType());
    }
}
