// Stand-in for Create (multiblock block entities): only what this mod calls.
package com.simibubi.create.foundation.blockEntity;

import net.minecraft.core.BlockPos;

public interface IMultiBlockEntityContainer {
    BlockPos getController();

    boolean isController();

    void setController(BlockPos pos);

    void removeController(boolean keepContents);

    void preventConnectivityUpdate();

    void notifyMultiUpdated();

    int getWidth();

    void setWidth(int width);

    int getHeight();

    void setHeight(int height);

    interface Fluid extends IMultiBlockEntityContainer {
        void setTankSize(int tank, int blocks);

        int getTankSize(int tank);
    }
}
