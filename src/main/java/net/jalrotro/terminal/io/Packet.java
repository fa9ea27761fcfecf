package net.jalrotro.terminal.io;

import net.jalrotro.terminal.api.types.MessageType;

/**
 * One message of the historical connection; clientMsg is null for a code that MessageType lacks.
 */
public record Packet(MessageType clientMsg, long id, byte[] data) {
}
