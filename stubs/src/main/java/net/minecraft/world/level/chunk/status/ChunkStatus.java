// Stand-in for Minecraft (chunk generation status): only what this mod calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
