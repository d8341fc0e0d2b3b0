// Stand-in for Minecraft 1.20.1's ServerPlayer.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.logging.LogUtils;
import net.minecraft.nbt.*;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.*;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.*;
import org.slf4j.Logger;

public class ServerPlayer extends Player {
    private static final Logger LOGGER = LogUtils.getLogger();
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(); // gameMode
    public final ServerGamePacketListenerImpl f_8906_; // connection
    public final List<String> chat = new CopyOnWriteArrayList<>(); // the messages this player's client shows

    public ServerPlayer(MinecraftServer server, UUID uuid, String name) {
        super(uuid, name);
        f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    public void m_9174_(int level) { f_36078_ = level; }

    public boolean m_143403_(GameType type) { // setGameMode: false when unchanged
        if (f_8941_.type == type) return false;
        f_8941_.type = type;
        return true;
    }

    public void m_213846_(Component message) { // sendSystemMessage, kept as the client shows it and logged on the console
        chat.add(message.getString());
        LOGGER.info("[to {}] {}", m_7755_().getString(), message.getString());
    }

    /**
     * Reads only these fields; Minecraft's player loading also covers XpTotal, Score, abilities,
     * attributes and more.
     */
    public void load(CompoundTag data) {
        // Fills the containers without emptying them first; Minecraft's inventory and ender chest
        // loading clear every slot before reading.
        read(data.m_128437_("Inventory", 10), m_150109_(), true);
        read(data.m_128437_("EnderItems", 10), m_36327_(), false);
        if (data.m_128425_("Health", 99)) m_21153_(data.m_128457_("Health"));
        if (data.m_128425_("foodLevel", 99)) {
            m_36324_().m_38705_(data.m_128451_("foodLevel"));
            m_36324_().m_38717_(data.m_128457_("foodSaturationLevel"));
        }
        f_36078_ = data.m_128451_("XpLevel");
        f_36080_ = data.m_128457_("XpP");
        f_8941_.type = GameType.m_46393_(data.m_128451_("playerGameType"));
        ListTag pos = data.m_128437_("Pos", 6);
        // A Pos list without exactly three entries keeps the starting position; Minecraft reads
        // missing entries as 0.
        if (pos.size() == 3) {
            x = pos.m_128772_(0);
            y = pos.m_128772_(1);
            z = pos.m_128772_(2);
        }
        ResourceLocation dimension = ResourceLocation.m_135820_(data.m_128461_("Dimension"));
        if (data.m_128425_("Dimension", 8) && dimension != null) level = new Level(new ResourceKey<>(dimension));
    }

    public CompoundTag save() {
        CompoundTag data = new CompoundTag();
        data.m_128365_("Inventory", write(m_150109_(), true));
        data.m_128365_("EnderItems", write(m_36327_(), false));
        data.m_128350_("Health", m_21223_());
        data.m_128405_("foodLevel", m_36324_().m_38702_());
        data.m_128350_("foodSaturationLevel", m_36324_().m_38722_());
        data.m_128405_("XpLevel", f_36078_);
        data.m_128350_("XpP", f_36080_);
        data.m_128405_("playerGameType", f_8941_.type.m_46392_());
        ListTag pos = new ListTag();
        for (double value : new double[] {x, y, z}) pos.add(DoubleTag.m_128500_(value));
        data.m_128365_("Pos", pos);
        data.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        return data;
    }

    /** The file's Slot for an index; in the inventory 100-103 are armor, -106 the offhand. */
    private static int slot(int index, boolean inventory) { return !inventory || index < 36 ? index : index < 40 ? index + 64 : -106; }

    private static void read(ListTag items, Container container, boolean inventory) {
        for (Tag value : items) {
            for (int index = 0; index < container.m_6643_(); index++) {
                if (slot(index, inventory) == ((CompoundTag) value).m_128445_("Slot")) container.m_6836_(index, ItemStack.m_41712_((CompoundTag) value));
            }
        }
    }

    private static ListTag write(Container container, boolean inventory) {
        ListTag items = new ListTag();
        for (int index = 0; index < container.m_6643_(); index++) {
            if (container.m_8020_(index).m_41619_()) continue;
            CompoundTag item = new CompoundTag();
            item.m_128344_("Slot", (byte) slot(index, inventory));
            items.add(container.m_8020_(index).m_41739_(item));
        }
        return items;
    }
}
