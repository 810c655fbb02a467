// Stand-in for Minecraft (not served here): the player entity that events hand on.
package net.minecraft.world.entity.player;

public abstract class Player {
}
