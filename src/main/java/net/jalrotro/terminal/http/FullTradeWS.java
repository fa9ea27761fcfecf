package net.jalrotro.terminal.http;

/** A handle that a full-trade WebSocket subscription may carry; FPSSClient calls nothing on it. */
public interface FullTradeWS {
}
