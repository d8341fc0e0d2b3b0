// Stand-in for Minecraft 1.20.1's LivingEntity.
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class LivingEntity extends Entity {
    private float health = 20;

    protected LivingEntity(UUID uuid, String name) { super(uuid, name); }

    public float m_21223_() { return health; } // getHealth
    public void m_21153_(float health) { this.health = Math.max(0, Math.min(health, 20)); } // setHealth, clamped to the max health
}
