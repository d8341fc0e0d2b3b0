// Stand-in for Minecraft 1.20.1's ListTag.
package net.minecraft.nbt;

import java.io.*;
import java.util.*;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public Tag get(int index) { return list.get(index); }
    public int size() { return list.size(); }
    public Tag remove(int index) { return list.remove(index); }

    public void add(int index, Tag tag) {
        if (!list.isEmpty() && tag.m_7060_() != elementType()) throw new UnsupportedOperationException("Mixed tag types in a list");
        list.add(index, tag);
    }

    byte elementType() { return list.isEmpty() ? 0 : list.get(0).m_7060_(); }

    /**
     * Any numeric element gives its double here; Minecraft's ListTag gives 0 unless the element is
     * a DoubleTag.
     */
    public double m_128772_(int index) { // getDouble
        return index >= 0 && index < size() && get(index) instanceof NumericTag number ? number.m_7061_() : 0;
    }

    public void m_6434_(DataOutput output) throws IOException {
        output.writeByte(elementType());
        output.writeInt(size());
        for (Tag tag : list) tag.m_6434_(output);
    }

    public byte m_7060_() { return 9; }
    public String m_7916_() { return toString(); }

    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.list.add(tag.m_6426_());
        return copy;
    }
}
