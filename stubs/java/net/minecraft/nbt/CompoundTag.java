// Stand-in for Minecraft 1.20.1's CompoundTag.
package net.minecraft.nbt;

import java.io.*;
import java.util.*;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here, so writing and toString follow it; Minecraft's CompoundTag
     * keeps a hash map, writes in that map's order, and its text form sorts keys and quotes those
     * that are not simple names.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /** contains; type 99 is any number. Getters give 0, "" or a new empty tag when absent. */
    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && (tag.m_7060_() == type || type == 99 && tag instanceof NumericTag);
    }

    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag(); } // getCompound

    public ListTag m_128437_(String key, int elementType) { // getList
        return tags.get(key) instanceof ListTag list && (list.isEmpty() || list.elementType() == elementType) ? list : new ListTag();
    }

    private NumericTag number(String key) { return tags.get(key) instanceof NumericTag number ? number : IntTag.m_128679_(0); }

    public byte m_128445_(String key) { return number(key).m_7063_(); } // getByte
    public int m_128451_(String key) { return number(key).m_7047_(); } // getInt
    public float m_128457_(String key) { return number(key).m_7057_(); } // getFloat
    public double m_128459_(String key) { return number(key).m_7061_(); } // getDouble
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag tag ? tag.m_7916_() : ""; } // getString

    public Tag m_128365_(String key, Tag tag) { return tags.put(key, tag); }
    public void m_128344_(String key, byte value) { tags.put(key, new ByteTag(value)); }
    public void m_128376_(String key, short value) { tags.put(key, new ShortTag(value)); }
    public void m_128405_(String key, int value) { tags.put(key, IntTag.m_128679_(value)); }
    public void m_128350_(String key, float value) { tags.put(key, FloatTag.m_128566_(value)); }
    public void m_128347_(String key, double value) { tags.put(key, DoubleTag.m_128500_(value)); }
    public void m_128359_(String key, String value) { tags.put(key, StringTag.m_129297_(value)); }

    public void m_128473_(String key) { tags.remove(key); }
    public boolean m_128456_() { return tags.isEmpty(); }
    public Set<String> m_128431_() { return tags.keySet(); }
    public Tag m_128423_(String key) { return tags.get(key); }

    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.m_6426_()));
        return copy;
    }

    public void m_6434_(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            output.writeByte(entry.getValue().m_7060_());
            output.writeUTF(entry.getKey());
            entry.getValue().m_6434_(output);
        }
        output.writeByte(0);
    }

    public byte m_7060_() { return 10; }
    public String m_7916_() { return toString(); }

    public String toString() {
        return tags.entrySet().stream().map(entry -> entry.getKey() + ":" + entry.getValue()).collect(Collectors.joining(",", "{", "}"));
    }

    public boolean equals(Object other) { return other instanceof CompoundTag tag && tag.tags.equals(tags); }
    public int hashCode() { return tags.hashCode(); }
}
