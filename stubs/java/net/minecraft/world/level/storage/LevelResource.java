// Stand-in for Minecraft 1.20.1's LevelResource.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource f_78176_ = new LevelResource("playerdata"); // PLAYER_DATA_DIR
    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String m_78187_() { return id; }
}
