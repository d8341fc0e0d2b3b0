// Stand-in for Minecraft 1.20.1's ItemStack.
package net.minecraft.world.item;

import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(Items.f_41852_, 0); // EMPTY
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item.m_5456_(), 1); }

    private ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean m_41619_() { return item == Items.f_41852_ || count <= 0; }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public int m_41613_() { return m_41619_() ? 0 : count; }
    public void m_41764_(int count) { this.count = count; }
    public int m_41741_() { return m_41720_().maxStackSize; }
    public boolean m_150930_(Item item) { return m_41720_() == item; }
    public Stream<TagKey<Item>> m_204131_() { return m_41720_().tags.stream(); }
    public CompoundTag m_41783_() { return tag; }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public static ItemStack m_41712_(CompoundTag data) { // of
        ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, data.m_128445_("Count"));
        if (data.m_128425_("tag", 10)) stack.tag = data.m_128469_("tag").m_6426_();
        return stack.m_41619_() ? f_41583_ : stack;
    }

    public CompoundTag m_41739_(CompoundTag data) { // save
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        data.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        data.m_128344_("Count", (byte) count);
        if (tag != null) data.m_128365_("tag", tag.m_6426_());
        return data;
    }

    private CompoundTag display() { return tag != null && tag.m_128425_("display", 10) ? tag.m_128469_("display") : null; }

    public boolean m_41788_() { return display() != null && display().m_128425_("Name", 8); } // hasCustomHoverName

    public Component m_41786_() { // getHoverName: display.Name, else the item's path
        if (m_41788_()) {
            try {
                // An unreadable or null Name is left in place here; Minecraft removes it from
                // display before falling back.
                Component name = Component.Serializer.m_130701_(display().m_128461_("Name"));
                if (name != null) return name;
            } catch (RuntimeException ignored) {
            }
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        // Minecraft falls back to the item's translated description name instead of a literal
        // path.
        return Component.m_237113_(id == null ? "air" : id.m_135815_());
    }

    public ItemStack m_41714_(Component name) { // setHoverName
        CompoundTag display = m_41784_().m_128469_("display");
        // A null name throws here; Minecraft's setHoverName removes the name instead.
        display.m_128359_("Name", Component.Serializer.m_130703_(name));
        tag.m_128365_("display", display);
        return this;
    }

    public void m_41787_() { // resetHoverName, dropping an emptied display and tag
        CompoundTag display = display();
        if (display != null) {
            display.m_128473_("Name");
            if (display.m_128456_()) tag.m_128473_("display");
        }
        if (tag != null && tag.m_128456_()) tag = null;
    }

    /**
     * Ignores the Unbreakable tag; Minecraft treats a stack with Unbreakable set as not
     * damageable.
     */
    public boolean m_41763_() { return !m_41619_() && item.maxDamage > 0; }
    public int m_41776_() { return m_41720_().maxDamage; }
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }
    public void m_41721_(int damage) { m_41784_().m_128405_("Damage", Math.max(0, damage)); }
}
