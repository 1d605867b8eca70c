// Stand-in for Minecraft's ClientboundTabListPacket (1.20.1): the tab list's header and footer.
package net.minecraft.network.protocol.game;

import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundTabListPacket implements Packet<ClientGamePacketListener> {
    private final Component header;
    private final Component footer;

    public ClientboundTabListPacket(Component header, Component footer) {
        this.header = header;
        this.footer = footer;
    }

    /**
     * The real packet has no describe; it is written to a network buffer and handled by the
     * client.
     */
    @Override
    public String describe(Function<Component, String> text) {
        return "tablist header=" + text.apply(header) + " footer=" + text.apply(footer);
    }

    @Override
    public String toString() {
        return describe(Component::getString);
    }
}
