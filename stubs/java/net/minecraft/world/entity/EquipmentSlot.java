// Stand-in for Minecraft 1.20.1's EquipmentSlot.
package net.minecraft.world.entity;

import java.util.Locale;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD;

    public String m_20751_() { return name().toLowerCase(Locale.ROOT); } // getName

    public static EquipmentSlot m_20747_(String name) { // byName
        for (EquipmentSlot slot : values()) if (slot.m_20751_().equals(name)) return slot;
        throw new IllegalArgumentException("Invalid slot '" + name + "'");
    }
}
