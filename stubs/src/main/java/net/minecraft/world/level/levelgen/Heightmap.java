// Stand-in for Minecraft (not served here): the kinds of height map.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    /**
     * Only WORLD_SURFACE here; Minecraft has several more types.
     */
    public enum Types { WORLD_SURFACE }
}
