// Stand-in for Minecraft 1.20.1's GameType.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public int m_46392_() { return ordinal(); } // getId
    public String m_46405_() { return name().toLowerCase(Locale.ROOT); } // getName

    /** byId and byName give SURVIVAL when unknown. */
    public static GameType m_46393_(int id) { return id >= 0 && id < 4 ? values()[id] : SURVIVAL; }

    public static GameType m_46400_(String name) {
        for (GameType type : values()) if (type.m_46405_().equals(name)) return type;
        return SURVIVAL;
    }
}
