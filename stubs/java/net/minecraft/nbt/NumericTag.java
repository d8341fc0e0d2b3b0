// Stand-in for Minecraft 1.20.1's NumericTag.
package net.minecraft.nbt;

import java.io.*;

public abstract class NumericTag implements Tag {
    private final byte type;
    private final Number number;

    NumericTag(int type, Number number) {
        this.type = (byte) type;
        this.number = number;
    }

    public long m_7046_() { return number.longValue(); }
    public int m_7047_() { return number.intValue(); }
    public short m_7053_() { return number.shortValue(); }
    public byte m_7063_() { return number.byteValue(); }
    public double m_7061_() { return number.doubleValue(); }
    public float m_7057_() { return number.floatValue(); }

    public void m_6434_(DataOutput output) throws IOException {
        switch (type) {
            case 1 -> output.writeByte(m_7063_());
            case 2 -> output.writeShort(m_7053_());
            case 3 -> output.writeInt(m_7047_());
            case 4 -> output.writeLong(m_7046_());
            case 5 -> output.writeFloat(m_7057_());
            default -> output.writeDouble(m_7061_());
        }
    }

    public byte m_7060_() { return type; }
    public Tag m_6426_() { return this; }
    /**
     * Gives the bare number, such as 5 for a short; Minecraft's text form adds a type suffix, as
     * in 5s.
     */
    public String m_7916_() { return number.toString(); }
    public String toString() { return m_7916_(); }
    public boolean equals(Object other) { return other instanceof NumericTag tag && tag.type == type && tag.number.equals(number); }
    public int hashCode() { return number.hashCode(); }
}
