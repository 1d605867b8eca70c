// Stand-in for Minecraft's CommandSourceStack (1.20.1): who runs a command, and where replies go.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;

    /** {@code entity} is null for the console. */
    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel, String textName) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    /** getEntity. */
    public Entity m_81373_() {
        return entity;
    }

    /** hasPermission. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getServer. */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getTextName. */
    public String m_81368_() {
        return textName;
    }

    /** sendSuccess. */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        // allowLogging is ignored here; in Minecraft a true value may also pass the message on to
        // operators.
        send(message.get());
    }

    /** sendFailure: the message in red. */
    public void m_81352_(Component message) {
        send(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    private void send(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.m_213846_(message);
        } else {
            server.m_213846_(message);
        }
    }
}
