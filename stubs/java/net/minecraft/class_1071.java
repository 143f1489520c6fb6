// Stand-in for the intermediary-named skin provider of another Minecraft version: vanilla's answer for a player with no Mojang skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.SkinManager;
import net.minecraft.world.entity.player.PlayerSkin;

public class class_1071 {
    public CompletableFuture<Optional<PlayerSkin>> fetchSkinTextures(GameProfile profile) {
        return CompletableFuture.completedFuture(Optional.of(SkinManager.DEFAULT_SKIN));
    }
}
