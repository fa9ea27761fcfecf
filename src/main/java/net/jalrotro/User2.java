/*
 * Account record identified by email: equals and hashCode ignore case. Each user has a plan level
 * for each of four security types, plus a password salt and hash, a token hash, an IP and a
 * last-online timestamp. The setters for credentials, email and IP also stamp lastOnline with the
 * current time. deserialize and serialize read and write one JSON object with Gson, using the same
 * keys both ways. The fields are volatile so values set on one thread are seen by others.
 */
package net.jalrotro;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.PrintWriter;
import java.io.Serializable;

import net.jalrotro.enums.AccountType;
import net.jalrotro.enums.SecType;

public class User2 implements Serializable {
    private volatile String email;
    private volatile String ip;
    private volatile String salt;
    private volatile String hash;
    private volatile String tokenHash;
    private volatile AccountType stkPlan;
    private volatile AccountType optPlan;
    private volatile AccountType idxPlan;
    private volatile AccountType ratePlan;

    private volatile long lastOnline;

    /**
     * Cached result of maxAccountType; it stays FREE until that method finds a matching plan.
     */
    private volatile AccountType maxAcc = AccountType.FREE;

    /**
     * transient: lastMsg is left out of Java serialization and is not written to the JSON either.
     */
    private transient volatile long lastMsg;

    public AccountType maxAccountType() {
        // values runs from lowest to highest, so the last match is the highest plan held. For
        // example, stock VALUE and option PRO give PRO. If no plan matches, for instance when all
        // are null, the previously cached value is returned.
        for (AccountType acc : values) {
            if (stkPlan == acc || optPlan == acc || idxPlan == acc || ratePlan == acc) {
                maxAcc = acc;
            }
        }
        return maxAcc;
    }

    /**
     * The new user is stamped as online now; salt, hash, token hash and IP start null.
     */
    public User2(String user, AccountType stkAcc, AccountType optAcc, AccountType indAcc, AccountType rateAcc) {
        this.email = user;
        this.stkPlan = stkAcc;
        this.optPlan = optAcc;
        this.idxPlan = indAcc;
        this.ratePlan = rateAcc;
        this.lastOnline = System.currentTimeMillis();
    }

    /**
     * Empty instance for deserialize to fill.
     */
    public User2() {
    }

    public String getTokenHash() {
        return tokenHash;
    }

    public void setTokenHash(String tokenHash) {
        this.tokenHash = tokenHash;
        this.lastOnline = System.currentTimeMillis();
    }

    public void setEmail(String s) {
        this.email = s;
        this.lastOnline = System.currentTimeMillis();
    }

    public String email() {
        return email;
    }

    public void deserialize(String fileData) throws NumberFormatException {
        final JsonObject obj = JsonParser.parseString(fileData).getAsJsonObject();

        // email, salt, hash, lastOnline and the four plans are required: a missing key makes get
        // return null and the chained call throws. valueOf throws IllegalArgumentException for an
        // unknown plan name. ip may be absent, and tokenHash may be absent or JSON null.
        email = obj.get("email").getAsString();
        ip = obj.has("ip") ? obj.get("ip").getAsString() : null;
        salt = obj.get("salt").getAsString();
        hash = obj.get("hash").getAsString();
        if (obj.get("tokenHash") != null && !obj.get("tokenHash").isJsonNull()) {
            tokenHash = obj.get("tokenHash").getAsString();
        } else {
            tokenHash = null;
        }
        lastOnline = obj.get("lastOnline").getAsLong();
        stkPlan = AccountType.valueOf(obj.get("stock_plan").getAsString());
        optPlan = AccountType.valueOf(obj.get("option_plan").getAsString());
        idxPlan = AccountType.valueOf(obj.get("index_plan").getAsString());
        ratePlan = AccountType.valueOf(obj.get("rate_plan").getAsString());
    }

    /**
     * Every plan must be set, since name() is called on each one.
     */
    public void serialize(PrintWriter w) {
        final JsonObject out = new JsonObject();

        out.addProperty("email", email);
        out.addProperty("ip", ip);

        out.addProperty("salt", salt);
        out.addProperty("hash", hash);
        out.addProperty("tokenHash", tokenHash);

        out.addProperty("lastOnline", lastOnline);

        out.addProperty("stock_plan", stkPlan.name());
        out.addProperty("option_plan", optPlan.name());
        out.addProperty("index_plan", idxPlan.name());
        out.addProperty("rate_plan", ratePlan.name());

        // Each call prints one pretty-printed JSON object.
        w.println(new GsonBuilder().setPrettyPrinting().create().toJson(out));
    }

    public long getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(long lastMsg) {
        this.lastMsg = lastMsg;
    }

    /**
     * Only email and the plans are copied; credentials, IP and lastOnline keep their current
     * values.
     */
    public void copyFromSiteUser(User2 other) {
        this.email = other.email;
        this.stkPlan = other.stkPlan;
        this.optPlan = other.optPlan;
        this.idxPlan = other.idxPlan;
        this.ratePlan = other.ratePlan;
    }

    public AccountType accountType(SecType sec) {
        switch (sec) {
            case STOCK:
                return stkPlan;
            case OPTION:
                return optPlan;
            case INDEX:
                return idxPlan;
            case RATE:
                return ratePlan;
            // Reached only for SecType values other than the four listed.
            default:
                return AccountType.FREE;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof User2)) return false;
        // A null email on either side throws here, as it also does in hashCode.
        return ((User2) o).email.equalsIgnoreCase(email);
    }

    @Override
    public int hashCode() {
        // Lower-casing keeps hashCode consistent with the case-insensitive equals.
        return email.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return email;
    }

    public long getLastOnline() {
        return lastOnline;
    }

    public void setLastOnline(long lastOnline) {
        this.lastOnline = lastOnline;
    }

    public void setHash(String hash) {
        this.hash = hash;
        this.lastOnline = System.currentTimeMillis();
    }

    public String getHash() {
        return hash;
    }

    public void setSalt(String salt) {
        this.salt = salt;
        this.lastOnline = System.currentTimeMillis();
    }

    public String getSalt() {
        return salt;
    }

    public String getEmail() {
        return email;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
        this.lastOnline = System.currentTimeMillis();
    }

    public AccountType getStkPlan() {
        return stkPlan;
    }

    public AccountType getOptPlan() {
        return optPlan;
    }

    public AccountType getIdxPlan() {
        return idxPlan;
    }

    public AccountType getRatePlan() {
        return ratePlan;
    }

    /**
     * The order FREE, VALUE, STANDARD, PRO is the ranking maxAccountType relies on.
     */
    private static final AccountType[] values = new AccountType[4];
    static {
        values[0] = AccountType.FREE;
        values[1] = AccountType.VALUE;
        values[2] = AccountType.STANDARD;
        values[3] = AccountType.PRO;
    }
}
