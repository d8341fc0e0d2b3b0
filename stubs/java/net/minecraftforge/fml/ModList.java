// Stand-in for Forge 47's ModList.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModFileInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() { return INSTANCE; }

    /** No mod files are loaded in the stand-in. */
    public IModFileInfo getModFileById(String modId) { return null; }
}
