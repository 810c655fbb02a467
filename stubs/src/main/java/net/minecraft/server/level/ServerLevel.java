// Stand-in for Minecraft (not served here): the overworld, a flat world with its spawn at 0 0.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevel {

    public static final int SURFACE = 64;

    public BlockPos getSharedSpawnPos() {
        return new BlockPos(0, SURFACE, 0);
    }

    public LevelChunk getChunk(BlockPos pos) {
        return new LevelChunk(SURFACE);
    }
}
