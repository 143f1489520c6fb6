// Stand-in for the Minecraft client's main: asks the skin of each player on its command line
// through both skin lookups, waits for each answer and prints what the game would draw.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1071;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.core.ClientAsset;
import net.minecraft.world.entity.player.PlayerSkin;

public final class Main {
    private Main() {}

    /** Arguments: the players, each {@code <uuid>:<name>} or a name alone (an offline UUID is made for it). */
    public static void main(String[] args) throws Exception {
        SkinManager skinManager = new SkinManager();
        class_1071 skinProvider = new class_1071();
        for (String player : args) {
            int colon = player.indexOf(':');
            GameProfile profile = colon < 0
                    ? new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8)), player)
                    : new GameProfile(UUID.fromString(player.substring(0, colon)), player.substring(colon + 1));
            print(profile, "SkinManager.get", skinManager.get(profile).get());
            print(profile, "class_1071.fetchSkinTextures", skinProvider.fetchSkinTextures(profile).get());
        }
    }

    private static void print(GameProfile profile, String hook, Optional<PlayerSkin> answer) {
        String line = answer
                .map(skin -> "skin " + describe(skin.body()) + ", cape " + describe(skin.cape()) + ", model " + skin.model())
                .orElse("no skin");
        System.out.println(profile.name() + " via " + hook + ": " + line);
    }

    private static String describe(ClientAsset.Texture texture) {
        if (texture == null) {
            return "none";
        }
        DynamicTexture registered = Minecraft.getInstance().getTextureManager().getTexture(texture.texturePath());
        return registered == null
                ? texture.texturePath().toString()
                : texture.texturePath() + " (" + registered.getPixels().getWidth() + "x" + registered.getPixels().getHeight() + ")";
    }
}
