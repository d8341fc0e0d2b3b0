// Stand-in for Minecraft 1.20.1's BlockItem.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, int maxStackSize) {
        super(maxStackSize, 0);
        this.block = block;
    }

    public Block m_40614_() { return block; }
}
