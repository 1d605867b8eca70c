/*
 * Places IxbetorPerms in front of the access check of every named top-level Brigadier command.
 * apply walks the root's children, registers "minecraft.command.<name>" in NodeCatalog, and
 * reflectively replaces CommandNode's private "requirement" predicate with an IxbetorRequirement
 * that wraps the old one. The Field is looked up once and cached in a static. The first reflective
 * or runtime error sets a static flag, and later apply calls then return at once. Nodes that are
 * already wrapped are skipped, so apply can run again on the same dispatcher.
 */
package dev.ixbetor.perms.forge;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.core.Tristate;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Берёт под контроль IxbetorPerms команды Minecraft.
 *
 * <p>Требование каждой корневой команды Brigadier заменяется проверкой права
 * {@code minecraft.command.<name>}: если право задано — решает оно, иначе действует
 * исходное vanilla-требование.
 */
public final class VanillaCommandOverride {

    private static final Logger LOG = LoggerFactory.getLogger("IxbetorPerms");
    private static Field requirementField;
    private static boolean failed;

    private VanillaCommandOverride() {
    }

    /** Регистрирует {@code minecraft.command.*} для всех команд и перехватывает их проверку прав. */
    public static void apply(CommandDispatcher<CommandSourceStack> dispatcher) {
        if (failed) {
            return;
        }
        // Counts only newly wrapped nodes; nodes that were already wrapped or that failed add
        // nothing.
        int wrapped = 0;
        for (CommandNode<CommandSourceStack> child : dispatcher.getRoot().getChildren()) {
            String name = child.getName();
            if (name == null || name.isEmpty()) {
                continue;
            }
            // Only root children are covered, so "Gamemode" maps to "minecraft.command.gamemode",
            // and subcommands inherit nothing separate.
            String permission = "minecraft.command." + name.toLowerCase(Locale.ROOT);
            // Registration happens before wrap, so the node is listed even if wrapping fails. The
            // description keeps the command's original casing.
            NodeCatalog.register(permission, "Команда /" + name);
            if (wrap(child, permission)) {
                wrapped++;
            }
        }
        LOG.info("[IxbetorPerms] Под контроль взято команд: {}", wrapped);
    }

    @SuppressWarnings("unchecked")
    private static boolean wrap(CommandNode<CommandSourceStack> node, String permission) {
        try {
            Field field = requirementField();
            Predicate<CommandSourceStack> original =
                    (Predicate<CommandSourceStack>) field.get(node);
            // Without this check, a second apply would nest one IxbetorRequirement inside another.
            if (original instanceof IxbetorRequirement) {
                return false;
            }
            field.set(node, new IxbetorRequirement(permission, original));
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // The flag is read only at the top of apply, so the current loop still calls wrap for
            // the remaining children.
            failed = true;
            LOG.error("[IxbetorPerms] Не удалось перехватить права команд Brigadier — ванильные команды "
                    + "останутся на op-level", e);
            return false;
        }
    }

    private static Field requirementField() throws ReflectiveOperationException {
        if (requirementField == null) {
            Field field = CommandNode.class.getDeclaredField("requirement");
            field.setAccessible(true);
            requirementField = field;
        }
        return requirementField;
    }

    /** Требование команды: решает IxbetorPerms, а для неуказанных — исходное правило vanilla. */
    private record IxbetorRequirement(String permission, Predicate<CommandSourceStack> original)
            implements Predicate<CommandSourceStack> {

        @Override
        public boolean test(CommandSourceStack source) {
            PermissionEngine engine = PermissionEngine.get();
            // Only ServerPlayer sources reach the engine. Any other source, or a missing engine,
            // goes straight to the original predicate.
            if (engine != null && source.m_81373_() instanceof ServerPlayer player) {
                Tristate state = engine.check(player, permission);
                if (state.isDefined()) {
                    return state == Tristate.TRUE;
                }
            }
            // A null original requirement counts as allowed.
            return original == null || original.test(source);
        }
    }
}
