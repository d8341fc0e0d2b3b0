// Stand-in for Minecraft 1.20.1's StringTag.
package net.minecraft.nbt;

import java.io.*;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = data; }

    public static StringTag m_129297_(String data) { return new StringTag(data); }

    public void m_6434_(DataOutput output) throws IOException { output.writeUTF(data); }
    public byte m_7060_() { return 8; }
    public Tag m_6426_() { return this; }
    public String m_7916_() { return data; }
    public String toString() { return '"' + data.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
    public boolean equals(Object other) { return other instanceof StringTag tag && tag.data.equals(data); }
    public int hashCode() { return data.hashCode(); }
}
