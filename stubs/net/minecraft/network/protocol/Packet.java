// Stand-in for Minecraft's Packet (1.20.1): a packet the stand-in server can show as one line.
package net.minecraft.network.protocol;

import java.util.function.Function;

import net.minecraft.network.chat.Component;

public interface Packet<T> {

    /** What the packet carries, as a readable line; {@code text} renders each Component. */
    String describe(Function<Component, String> text);
}
