// Stand-in for Minecraft's SkinManager: answers what vanilla answers for a player with no Mojang skin.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public class SkinManager {
    public static final PlayerSkin DEFAULT_SKIN = new PlayerSkin(
            new ClientAsset.ResourceTexture(
                    Identifier.fromNamespaceAndPath("minecraft", "entity/player/wide/steve"),
                    Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")),
            null,
            null,
            PlayerModelType.WIDE,
            false);

    public CompletableFuture<Optional<PlayerSkin>> get(GameProfile profile) {
        // Ignores the profile and answers the default skin at once, whereas Minecraft's looks up
        // the profile's textures.
        return CompletableFuture.completedFuture(Optional.of(DEFAULT_SKIN));
    }
}
