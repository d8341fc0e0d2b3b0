// Stand-in for Minecraft 1.20.1's Entity.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.*;
import net.minecraft.world.level.Level;

/** Starts in the overworld at (0.5, 64, 0.5). */
public abstract class Entity {
    private final UUID uuid;
    private final String name;
    protected Level level = new Level(new ResourceKey<>(ResourceLocation.m_135820_("overworld")));
    protected double x = 0.5, y = 64, z = 0.5;

    protected Entity(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID m_20148_() { return uuid; }
    public Component m_7755_() { return Component.m_237113_(name); }
    public Level m_9236_() { return level; }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
}
