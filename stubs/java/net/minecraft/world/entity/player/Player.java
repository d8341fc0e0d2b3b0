// Stand-in for Minecraft 1.20.1's Player.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.PlayerEnderChestContainer;

public abstract class Player extends LivingEntity {
    public int f_36078_; // experienceLevel
    public float f_36080_; // experienceProgress
    private final FoodData foodData = new FoodData();
    private final Inventory inventory = new Inventory();
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();

    protected Player(UUID uuid, String name) { super(uuid, name); }

    public FoodData m_36324_() { return foodData; }
    public Inventory m_150109_() { return inventory; }
    public PlayerEnderChestContainer m_36327_() { return enderChest; }
}
