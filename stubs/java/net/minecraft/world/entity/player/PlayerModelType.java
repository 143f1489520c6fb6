// Stand-in for Minecraft's player arm model: wide (classic) or slim arms.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    WIDE,
    SLIM
}
