// Stand-in for Minecraft's ClientboundSetPlayerTeamPacket (1.20.1): add, modify and remove a team.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.PlayerTeam;

public class ClientboundSetPlayerTeamPacket implements Packet<ClientGamePacketListener> {
    private final String method;
    private final String name;
    private final Parameters parameters;
    private final Collection<String> players;

    private ClientboundSetPlayerTeamPacket(String method, String name, Parameters parameters,
                                           Collection<String> players) {
        this.method = method;
        this.name = name;
        this.parameters = parameters;
        this.players = players;
    }

    /** createAddOrModifyPacket: "add" carries the members, "modify" only the parameters. */
    public static ClientboundSetPlayerTeamPacket m_179332_(PlayerTeam team, boolean add) {
        return new ClientboundSetPlayerTeamPacket(add ? "add" : "modify", team.getName(),
                new Parameters(team), add ? List.copyOf(team.m_6809_()) : List.of());
    }

    /** createRemovePacket. */
    public static ClientboundSetPlayerTeamPacket m_179326_(PlayerTeam team) {
        return new ClientboundSetPlayerTeamPacket("remove", team.getName(), null, List.of());
    }

    @Override
    public String describe(Function<Component, String> text) {
        StringBuilder sb = new StringBuilder("team ").append(method).append(' ').append(name);
        if (parameters != null) {
            sb.append(" prefix=").append(text.apply(parameters.prefix()))
                    .append(" suffix=").append(text.apply(parameters.suffix()))
                    .append(" color=").append(parameters.color().getName())
                    .append(" visibility=").append(parameters.visibility())
                    .append(" collision=").append(parameters.collision());
        }
        if (!players.isEmpty()) sb.append(" members=").append(players);
        return sb.toString();
    }

    @Override
    public String toString() {
        return describe(Component::getString);
    }

    /** The team's values at the time the packet was made. */
    private record Parameters(Component prefix, Component suffix, ChatFormatting color, String visibility,
                              String collision) {
        /**
         * Minecraft's Parameters also carry the team's display name and its friendly-fire and
         * see-invisible options; this record has neither.
         */
        Parameters(PlayerTeam team) {
            this(team.getPlayerPrefix(), team.getPlayerSuffix(), team.getColor(),
                    team.getNameTagVisibility().name, team.getCollisionRule().name);
        }
    }
}
