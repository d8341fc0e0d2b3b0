// Stand-in for Minecraft 1.20.1's ArmorItem.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final EquipmentSlot slot;

    public ArmorItem(EquipmentSlot slot, int maxDamage) {
        super(1, maxDamage);
        this.slot = slot;
    }

    public EquipmentSlot m_40402_() { return slot; }
}
