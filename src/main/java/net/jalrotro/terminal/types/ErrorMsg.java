package net.jalrotro.terminal.types;

/**
 * The upstream names one of these before the ':' of an ERROR reply. Each carries the HTTP status
 * that the REST server answers it with.
 */
public enum ErrorMsg {
    GENERAL(500), TERMINAL_PARSE(500), NO_DATA(472), INVALID_PARAMS(400), DISCONNECTED(474);

    private final int httpCode;

    ErrorMsg(int httpCode) {
        this.httpCode = httpCode;
    }

    public int httpCode() {
        return httpCode;
    }
}
