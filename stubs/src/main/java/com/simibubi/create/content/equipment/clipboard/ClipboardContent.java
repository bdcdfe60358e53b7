// Stand-in for Create (clipboard): only what this mod calls.
package com.simibubi.create.content.equipment.clipboard;

import com.simibubi.create.content.equipment.clipboard.ClipboardOverrides.ClipboardType;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public record ClipboardContent(ClipboardType type, List<List<ClipboardEntry>> pages, boolean readOnly,
                               int previouslyOpenedPage, Optional<CompoundTag> copiedValues) {
    public static final ClipboardContent EMPTY = new ClipboardContent(ClipboardType.EMPTY, List.of(), false, 0, Optional.empty());

    public ClipboardContent(ClipboardType type, List<List<ClipboardEntry>> pages, boolean readOnly) {
        this(type, pages, readOnly, 0, Optional.empty());
    }
}
