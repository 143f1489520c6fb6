// Stand-in for Minecraft's ClientAsset: a texture is either built into the game or downloaded.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    interface Texture {
        Identifier texturePath();
    }

    /** A texture shipped with the game, such as the default skins. */
    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {}

    /** A texture registered with the texture manager at run time. */
    record DownloadedTexture(Identifier texturePath, String url) implements Texture {}
}
