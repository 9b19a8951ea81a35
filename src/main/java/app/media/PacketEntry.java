package app.media;

/**
 * An entry of PacketState's set; nothing reads or writes its contents yet.
 */
public final class PacketEntry {
}
