/*
 * Injects at the head of Player.getTabListDisplayName. When TabListManager.displayNameFor returns
 * a component for the player's m_20148_() value, that component becomes the return value and the
 * method body is cancelled. When it returns null, the normal method runs unchanged.
 */
package dev.ixbetor.perms.mixin;

import dev.ixbetor.perms.display.TabListManager;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Имя в табе — через {@code Player.getTabListDisplayName()}.
 * {@code require = 0}: если метод не найден, инъекция молча пропускается.
 */
@Mixin(Player.class)
public abstract class PlayerMixin {

    @Inject(method = "getTabListDisplayName", at = @At("HEAD"), cancellable = true, require = 0)
    private void yurussperms$tabListDisplayName(CallbackInfoReturnable<Component> cir) {
        Player self = (Player) (Object) this;
        Component custom = TabListManager.displayNameFor(self.m_20148_());
        if (custom != null) {
            cir.setReturnValue(custom);
        }
    }
}
