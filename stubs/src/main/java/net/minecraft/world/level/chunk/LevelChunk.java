// Stand-in for Minecraft (not served here): a chunk of a flat world.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {

    /** The first free block above the ground of the flat world. */
    private final int surface;

    public LevelChunk(int surface) {
        this.surface = surface;
    }

    /** As in Minecraft, a chunk gives the top block of the column, one below the first free one. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Type, x and z are ignored; Minecraft reads the column's heightmap.
        return surface - 1;
    }
}
