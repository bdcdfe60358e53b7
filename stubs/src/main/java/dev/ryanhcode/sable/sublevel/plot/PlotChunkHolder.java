// Stand-in for Sable (physics sub-levels): only what this mod calls.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlotChunkHolder {
    private final ChunkPos pos;
    private final LevelChunk chunk;

    public PlotChunkHolder(ChunkPos pos, LevelChunk chunk) {
        this.pos = pos;
        this.chunk = chunk;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunk getChunk() {
        return chunk;
    }
}
