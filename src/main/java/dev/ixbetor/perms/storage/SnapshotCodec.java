package dev.ixbetor.perms.storage;

import dev.ixbetor.perms.core.ContextSet;
import dev.ixbetor.perms.core.Group;
import dev.ixbetor.perms.core.Node;
import dev.ixbetor.perms.core.PermsData;
import dev.ixbetor.perms.core.Track;
import dev.ixbetor.perms.core.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Перевод живых объектов (группы, игроки, треки) в DTO снепшота и обратно.
 */
public final class SnapshotCodec {

    private SnapshotCodec() {}

    /** Снимок состояния: группы по весу, треки и, если нужно, игроки. Настройки не заполняет. */
    public static Snapshot capture(PermsData data, boolean includeUsers) {
        Snapshot snap = new Snapshot();
        for (Group g : data.groupsByWeight()) snap.groups.add(toDto(g));
        List<Track> tracks = new ArrayList<>(data.tracks().values());
        tracks.sort(Comparator.comparing(Track::name));
        for (Track t : tracks) {
            Snapshot.TrackDto d = new Snapshot.TrackDto();
            d.name = t.name();
            d.groups = new ArrayList<>(t.groups());
            snap.tracks.add(d);
        }
        if (includeUsers) {
            for (User u : data.users().values()) snap.users.add(toDto(u));
        }
        return snap;
    }

    public static Snapshot.GroupDto toDto(Group group) {
        Snapshot.GroupDto d = new Snapshot.GroupDto();
        d.name = group.name();
        d.displayName = group.rawDisplayName();
        d.weight = group.weight();
        d.nodes = nodesToDto(group.nodes());
        return d;
    }

    public static Snapshot.UserDto toDto(User user) {
        Snapshot.UserDto d = new Snapshot.UserDto();
        d.uuid = user.uuid().toString();
        // username() подставляет UUID, когда ника нет; в файл такой «ник» не пишем.
        String name = user.username();
        d.username = name.equals(d.uuid) ? null : name;
        d.primaryGroup = user.primaryGroup();
        d.lastSeen = user.lastSeen();
        d.nodes = nodesToDto(user.nodes());
        return d;
    }

    public static Group fromDto(Snapshot.GroupDto dto) {
        Group g = new Group(dto.name);
        g.setDisplayName(dto.displayName);
        g.setWeight(dto.weight);
        g.setNodes(nodesFromDto(dto.nodes));
        return g;
    }

    /** @throws IllegalArgumentException если UUID записан неверно */
    public static User fromDto(Snapshot.UserDto dto) {
        if (dto.uuid == null) throw new IllegalArgumentException("Игрок без UUID");
        User u = new User(UUID.fromString(dto.uuid.trim()), dto.username);
        u.setPrimaryGroup(dto.primaryGroup);
        u.setLastSeen(dto.lastSeen);
        u.setNodes(nodesFromDto(dto.nodes));
        return u;
    }

    public static Track fromDto(Snapshot.TrackDto dto) {
        Track t = new Track(dto.name);
        List<String> groups = new ArrayList<>();
        if (dto.groups != null) {
            for (String g : dto.groups) if (g != null && !g.isBlank()) groups.add(g.trim());
        }
        t.setGroups(groups);
        return t;
    }

    private static List<Snapshot.NodeDto> nodesToDto(List<Node> nodes) {
        List<Snapshot.NodeDto> out = new ArrayList<>(nodes.size());
        for (Node n : nodes) {
            out.add(new Snapshot.NodeDto(n.key(), n.value(), n.expiry(), n.contexts().toString()));
        }
        return out;
    }

    /** Узлы без ключа пропускаются. */
    private static List<Node> nodesFromDto(List<Snapshot.NodeDto> dtos) {
        List<Node> out = new ArrayList<>();
        if (dtos == null) return out;
        for (Snapshot.NodeDto d : dtos) {
            if (d == null || d.key == null || d.key.isBlank()) continue;
            out.add(Node.of(d.key, d.value, d.expiry, ContextSet.parse(d.contexts)));
        }
        return out;
    }
}
