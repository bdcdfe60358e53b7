// Stand-in for Sable (physics sub-levels): only what this mod calls.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel extends SubLevel {
    /** Saved and loaded with the sub-level. */
    private CompoundTag userDataTag;

    public ServerSubLevel(ServerLevel level, SubLevelContainer container, int plotX, int plotZ, Pose3d pose) {
        super(level, container, plotX, plotZ, pose);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    public CompoundTag getUserDataTag() {
        return userDataTag;
    }

    public void setUserDataTag(CompoundTag userDataTag) {
        this.userDataTag = userDataTag;
    }
}
