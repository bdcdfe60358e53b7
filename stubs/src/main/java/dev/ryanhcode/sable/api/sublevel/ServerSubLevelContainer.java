// Stand-in for Sable (physics sub-levels): only what this mod calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevelContainer extends SubLevelContainer {
    public ServerSubLevelContainer(ServerLevel level) {
        super(level, DEFAULT_LOG_SIZE_LENGTH, DEFAULT_LOG_PLOT_SIZE, DEFAULT_ORIGIN, DEFAULT_ORIGIN);
    }

    @Override
    protected SubLevel createSubLevel(int globalPlotX, int globalPlotZ, Pose3d pose, UUID uuid) {
        ServerSubLevel subLevel = new ServerSubLevel((ServerLevel) getLevel(), this, globalPlotX, globalPlotZ, pose);
        subLevel.setUniqueId(uuid);
        return subLevel;
    }
}
