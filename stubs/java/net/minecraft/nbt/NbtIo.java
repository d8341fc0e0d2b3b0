// Stand-in for Minecraft 1.20.1's NbtIo.
package net.minecraft.nbt;

import java.io.*;
import java.util.zip.*;

/** A root compound is type 10, an empty name, its payload; files are gzipped. */
public final class NbtIo {
    public static void m_128941_(CompoundTag tag, DataOutput output) throws IOException { // write
        output.writeByte(10);
        output.writeUTF("");
        tag.m_6434_(output);
    }

    public static CompoundTag m_128937_(File file) throws IOException { // readCompressed
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            if (input.readByte() != 10) throw new IOException("Root tag is not a compound");
            input.readUTF();
            return (CompoundTag) read((byte) 10, input, 0);
        }
    }

    public static void m_128944_(CompoundTag tag, File file) throws IOException { // writeCompressed
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            m_128941_(tag, output);
        }
    }

    private static Tag read(byte type, DataInput input, int depth) throws IOException {
        // Too deep input ends in an IOException here; Minecraft 1.20.1 throws a RuntimeException
        // instead.
        if (depth > 512) throw new IOException("NBT nested deeper than 512");
        return switch (type) {
            case 1 -> new ByteTag(input.readByte());
            case 2 -> new ShortTag(input.readShort());
            case 3 -> IntTag.m_128679_(input.readInt());
            case 4 -> new LongTag(input.readLong());
            case 5 -> FloatTag.m_128566_(input.readFloat());
            case 6 -> DoubleTag.m_128500_(input.readDouble());
            case 7 -> {
                byte[] data = new byte[input.readInt()];
                input.readFully(data);
                yield new ByteArrayTag(data);
            }
            case 8 -> StringTag.m_129297_(input.readUTF());
            case 9 -> {
                byte elementType = input.readByte();
                ListTag list = new ListTag();
                for (int index = input.readInt(); index > 0; index--) list.add(read(elementType, input, depth + 1));
                yield list;
            }
            case 10 -> {
                CompoundTag compound = new CompoundTag();
                for (byte child; (child = input.readByte()) != 0; ) compound.m_128365_(input.readUTF(), read(child, input, depth + 1));
                yield compound;
            }
            case 11 -> {
                int[] data = new int[input.readInt()];
                for (int index = 0; index < data.length; index++) data[index] = input.readInt();
                yield new IntArrayTag(data);
            }
            case 12 -> {
                long[] data = new long[input.readInt()];
                for (int index = 0; index < data.length; index++) data[index] = input.readLong();
                yield new LongArrayTag(data);
            }
            default -> throw new IOException("Unsupported NBT tag type " + type);
        };
    }
}
