// Stand-in for Minecraft's FriendlyByteBuf (net.minecraft.network): a netty ByteBuf wrapper with var-ints, strings,
// UUIDs, ids, enums, NBT and lists; really encodes and decodes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.*;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf source;
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }
    public FriendlyByteBuf() { this(Unpooled.buffer()); }

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & -128) != 0) { buf.writeByte(value & 127 | 128); value >>>= 7; }
        buf.writeByte(value);
    }
    public static int readVarInt(ByteBuf buf) {
        int value = 0, shift = 0; byte b;
        do {
            b = buf.readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) != 0);
        return value;
    }
    public static void writeVarLong(ByteBuf buf, long value) {
        while ((value & -128L) != 0L) { buf.writeByte((int) (value & 127L) | 128); value >>>= 7; }
        buf.writeByte((int) value);
    }
    public static long readVarLong(ByteBuf buf) {
        long value = 0; int shift = 0; byte b;
        do {
            b = buf.readByte();
            value |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 128) != 0);
        return value;
    }
    public static void writeUtf(ByteBuf buf, CharSequence s, int maxLength) {
        // Throws IllegalArgumentException here, where Minecraft throws netty's EncoderException.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }
    public static String readUtf(ByteBuf buf, int maxLength) {
        int len = readVarInt(buf);
        // Bad lengths throw IllegalArgumentException here, where Minecraft's readUtf throws
        // netty's DecoderException.
        if (len < 0 || len > maxLength * 3) throw new IllegalArgumentException("The received encoded string buffer length is invalid: " + len);
        byte[] bytes = new byte[len];
        buf.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf writeVarInt(int value) { writeVarInt(this, value); return this; }
    public int readVarInt() { return readVarInt(this); }
    public FriendlyByteBuf writeVarLong(long value) { writeVarLong(this, value); return this; }
    public long readVarLong() { return readVarLong(this); }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) { writeUtf(this, s, maxLength); return this; }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) { return readUtf(this, maxLength); }

    public FriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH)); }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public void writeVec3(Vec3 v) { writeDouble(v.x); writeDouble(v.y); writeDouble(v.z); }
    public Vec3 readVec3() { return new Vec3(readDouble(), readDouble(), readDouble()); }

    public <T> void writeCollection(Collection<T> values, StreamEncoder<? super FriendlyByteBuf, T> encoder) {
        writeVarInt(values.size());
        for (T v : values) encoder.encode(this, v);
    }
    public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        int n = readVarInt();
        List<T> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(decoder.decode(this));
        return list;
    }

    /**
     * Writes the root tag's id, then a payload in this stub's own layout: var-int counts and
     * lengths, compounds prefixed by their entry count with no closing TAG_END, and strings and
     * keys as var-int-length UTF-8 capped at 32767 chars. Minecraft writes standard NBT, with int
     * lengths, TAG_END-terminated compounds and modified UTF-8 behind a two-byte length, so bytes
     * written by one cannot be read by the other.
     */
    public FriendlyByteBuf writeNbt(Tag tag) {
        if (tag == null) { writeByte(Tag.TAG_END); return this; }
        writeByte(tag.getId());
        writeTag(tag);
        return this;
    }
    public CompoundTag readNbt() {
        byte id = readByte();
        if (id == Tag.TAG_END) return null;
        Tag t = readTag(id);
        // A root that is not a compound yields an empty CompoundTag here, and the read has no size
        // limit. Minecraft's readNbt throws DecoderException for a non-compound root and caps the
        // read at 2 MiB.
        return t instanceof CompoundTag c ? c : new CompoundTag();
    }

    private void writeTag(Tag tag) {
        switch (tag) {
            case ByteTag t -> writeByte(t.getAsByte());
            case ShortTag t -> writeShort(t.getAsShort());
            case IntTag t -> writeInt(t.getAsInt());
            case LongTag t -> writeLong(t.getAsLong());
            case FloatTag t -> writeFloat(t.getAsFloat());
            case DoubleTag t -> writeDouble(t.getAsDouble());
            // String values go through writeUtf, so a value over 32767 chars throws. Standard NBT
            // writes modified UTF-8 behind a two-byte byte length, which allows up to 65535 bytes.
            case StringTag t -> writeUtf(t.getAsString());
            // The length is a var-int here, while standard NBT writes byte, int and long array
            // lengths as four-byte ints.
            case ByteArrayTag t -> { writeVarInt(t.getAsByteArray().length); writeBytes(t.getAsByteArray()); }
            case IntArrayTag t -> { writeVarInt(t.size()); for (int v : t.getAsIntArray()) writeInt(v); }
            case LongArrayTag t -> { writeVarInt(t.getAsLongArray().length); for (long v : t.getAsLongArray()) writeLong(v); }
            // The element count is a var-int, while standard NBT writes it as a four-byte int.
            case ListTag t -> { writeByte(t.getElementType()); writeVarInt(t.size()); for (Tag e : t) writeTag(e); }
            case CompoundTag t -> {
                // Each compound starts with its entry count and has no closing TAG_END byte.
                // Standard NBT does not count entries and ends each compound with TAG_END instead.
                writeVarInt(t.size());
                for (String k : t.getAllKeys()) { Tag e = t.get(k); writeUtf(k); writeByte(e.getId()); writeTag(e); }
            }
            default -> throw new IllegalArgumentException("Unknown tag " + tag);
        }
    }

    private Tag readTag(byte id) {
        switch (id) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(readShort());
            case Tag.TAG_INT: return IntTag.valueOf(readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(readUtf());
            case Tag.TAG_BYTE_ARRAY: { byte[] a = new byte[readVarInt()]; readBytes(a); return new ByteArrayTag(a); }
            case Tag.TAG_INT_ARRAY: { int[] a = new int[readVarInt()]; for (int i = 0; i < a.length; i++) a[i] = readInt(); return new IntArrayTag(a); }
            case Tag.TAG_LONG_ARRAY: { long[] a = new long[readVarInt()]; for (int i = 0; i < a.length; i++) a[i] = readLong(); return new LongArrayTag(a); }
            case Tag.TAG_LIST: {
                byte type = readByte(); int n = readVarInt();
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(readTag(type));
                return l;
            }
            case Tag.TAG_COMPOUND: {
                int n = readVarInt();
                CompoundTag c = new CompoundTag();
                // Reads exactly the counted number of entries. A TAG_END byte where an entry's
                // type belongs reaches the default branch and throws, whereas standard NBT reads
                // it as the end of the compound.
                for (int i = 0; i < n; i++) { String k = readUtf(); c.put(k, readTag(readByte())); }
                return c;
            }
            default: throw new IllegalArgumentException("Unknown tag id " + id);
        }
    }


    // Plain delegation of every ByteBuf operation to the wrapped buffer.
    @Override public io.netty.buffer.ByteBufAllocator alloc() { return source.alloc(); }
    @Override public byte[] array() { return source.array(); }
    @Override public int arrayOffset() { return source.arrayOffset(); }
    @Override public ByteBuf asReadOnly() { return source.asReadOnly(); }
    @Override public int bytesBefore(byte value) { return source.bytesBefore(value); }
    @Override public int bytesBefore(int length, byte value) { return source.bytesBefore(length, value); }
    @Override public int bytesBefore(int index, int length, byte value) { return source.bytesBefore(index, length, value); }
    @Override public int capacity() { return source.capacity(); }
    @Override public ByteBuf capacity(int newCapacity) { source.capacity(newCapacity); return this; }
    @Override public ByteBuf clear() { source.clear(); return this; }
    @Override public int compareTo(io.netty.buffer.ByteBuf buffer) { return source.compareTo(buffer); }
    @Override public ByteBuf copy() { return source.copy(); }
    @Override public ByteBuf copy(int index, int length) { return source.copy(index, length); }
    @Override public ByteBuf discardReadBytes() { source.discardReadBytes(); return this; }
    @Override public ByteBuf discardSomeReadBytes() { source.discardSomeReadBytes(); return this; }
    @Override public ByteBuf duplicate() { return source.duplicate(); }
    @Override public int ensureWritable(int minWritableBytes, boolean force) { return source.ensureWritable(minWritableBytes, force); }
    @Override public ByteBuf ensureWritable(int minWritableBytes) { source.ensureWritable(minWritableBytes); return this; }
    @Override public boolean equals(Object obj) { return source.equals(obj); }
    @Override public int forEachByte(int index, int length, io.netty.util.ByteProcessor processor) { return source.forEachByte(index, length, processor); }
    @Override public int forEachByte(io.netty.util.ByteProcessor processor) { return source.forEachByte(processor); }
    @Override public int forEachByteDesc(int index, int length, io.netty.util.ByteProcessor processor) { return source.forEachByteDesc(index, length, processor); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor processor) { return source.forEachByteDesc(processor); }
    @Override public boolean getBoolean(int index) { return source.getBoolean(index); }
    @Override public byte getByte(int index) { return source.getByte(index); }
    @Override public ByteBuf getBytes(int index, byte[] dst, int dstIndex, int length) { source.getBytes(index, dst, dstIndex, length); return this; }
    @Override public ByteBuf getBytes(int index, byte[] dst) { source.getBytes(index, dst); return this; }
    @Override public ByteBuf getBytes(int index, io.netty.buffer.ByteBuf dst, int dstIndex, int length) { source.getBytes(index, dst, dstIndex, length); return this; }
    @Override public ByteBuf getBytes(int index, io.netty.buffer.ByteBuf dst, int length) { source.getBytes(index, dst, length); return this; }
    @Override public ByteBuf getBytes(int index, io.netty.buffer.ByteBuf dst) { source.getBytes(index, dst); return this; }
    @Override public ByteBuf getBytes(int index, java.io.OutputStream out, int length) throws java.io.IOException { source.getBytes(index, out, length); return this; }
    @Override public ByteBuf getBytes(int index, java.nio.ByteBuffer dst) { source.getBytes(index, dst); return this; }
    @Override public int getBytes(int index, java.nio.channels.FileChannel out, long position, int length) throws java.io.IOException { return source.getBytes(index, out, position, length); }
    @Override public int getBytes(int index, java.nio.channels.GatheringByteChannel out, int length) throws java.io.IOException { return source.getBytes(index, out, length); }
    @Override public char getChar(int index) { return source.getChar(index); }
    @Override public CharSequence getCharSequence(int index, int length, java.nio.charset.Charset charset) { return source.getCharSequence(index, length, charset); }
    @Override public double getDouble(int index) { return source.getDouble(index); }
    @Override public float getFloat(int index) { return source.getFloat(index); }
    @Override public int getInt(int index) { return source.getInt(index); }
    @Override public int getIntLE(int index) { return source.getIntLE(index); }
    @Override public long getLong(int index) { return source.getLong(index); }
    @Override public long getLongLE(int index) { return source.getLongLE(index); }
    @Override public int getMedium(int index) { return source.getMedium(index); }
    @Override public int getMediumLE(int index) { return source.getMediumLE(index); }
    @Override public short getShort(int index) { return source.getShort(index); }
    @Override public short getShortLE(int index) { return source.getShortLE(index); }
    @Override public short getUnsignedByte(int index) { return source.getUnsignedByte(index); }
    @Override public long getUnsignedInt(int index) { return source.getUnsignedInt(index); }
    @Override public long getUnsignedIntLE(int index) { return source.getUnsignedIntLE(index); }
    @Override public int getUnsignedMedium(int index) { return source.getUnsignedMedium(index); }
    @Override public int getUnsignedMediumLE(int index) { return source.getUnsignedMediumLE(index); }
    @Override public int getUnsignedShort(int index) { return source.getUnsignedShort(index); }
    @Override public int getUnsignedShortLE(int index) { return source.getUnsignedShortLE(index); }
    @Override public boolean hasArray() { return source.hasArray(); }
    @Override public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    @Override public int hashCode() { return source.hashCode(); }
    @Override public int indexOf(int fromIndex, int toIndex, byte value) { return source.indexOf(fromIndex, toIndex, value); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int index, int length) { return source.internalNioBuffer(index, length); }
    @Override public boolean isDirect() { return source.isDirect(); }
    @Override public boolean isReadOnly() { return source.isReadOnly(); }
    @Override public boolean isReadable() { return source.isReadable(); }
    @Override public boolean isReadable(int size) { return source.isReadable(size); }
    @Override public boolean isWritable() { return source.isWritable(); }
    @Override public boolean isWritable(int size) { return source.isWritable(size); }
    @Override public ByteBuf markReaderIndex() { source.markReaderIndex(); return this; }
    @Override public ByteBuf markWriterIndex() { source.markWriterIndex(); return this; }
    @Override public int maxCapacity() { return source.maxCapacity(); }
    @Override public int maxWritableBytes() { return source.maxWritableBytes(); }
    @Override public long memoryAddress() { return source.memoryAddress(); }
    @Override public java.nio.ByteBuffer nioBuffer() { return source.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int index, int length) { return source.nioBuffer(index, length); }
    @Override public int nioBufferCount() { return source.nioBufferCount(); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int index, int length) { return source.nioBuffers(index, length); }
    @Override public java.nio.ByteOrder order() { return source.order(); }
    @Override public ByteBuf order(java.nio.ByteOrder endianness) { return source.order(endianness); }
    @Override public boolean readBoolean() { return source.readBoolean(); }
    @Override public byte readByte() { return source.readByte(); }
    @Override public ByteBuf readBytes(byte[] dst, int dstIndex, int length) { source.readBytes(dst, dstIndex, length); return this; }
    @Override public ByteBuf readBytes(byte[] dst) { source.readBytes(dst); return this; }
    @Override public ByteBuf readBytes(io.netty.buffer.ByteBuf dst, int dstIndex, int length) { source.readBytes(dst, dstIndex, length); return this; }
    @Override public ByteBuf readBytes(io.netty.buffer.ByteBuf dst, int length) { source.readBytes(dst, length); return this; }
    @Override public ByteBuf readBytes(io.netty.buffer.ByteBuf dst) { source.readBytes(dst); return this; }
    @Override public ByteBuf readBytes(java.io.OutputStream out, int length) throws java.io.IOException { source.readBytes(out, length); return this; }
    @Override public ByteBuf readBytes(java.nio.ByteBuffer dst) { source.readBytes(dst); return this; }
    @Override public int readBytes(java.nio.channels.FileChannel out, long position, int length) throws java.io.IOException { return source.readBytes(out, position, length); }
    @Override public ByteBuf readBytes(int length) { return source.readBytes(length); }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel out, int length) throws java.io.IOException { return source.readBytes(out, length); }
    @Override public char readChar() { return source.readChar(); }
    @Override public CharSequence readCharSequence(int length, java.nio.charset.Charset charset) { return source.readCharSequence(length, charset); }
    @Override public double readDouble() { return source.readDouble(); }
    @Override public float readFloat() { return source.readFloat(); }
    @Override public int readInt() { return source.readInt(); }
    @Override public int readIntLE() { return source.readIntLE(); }
    @Override public long readLong() { return source.readLong(); }
    @Override public long readLongLE() { return source.readLongLE(); }
    @Override public int readMedium() { return source.readMedium(); }
    @Override public int readMediumLE() { return source.readMediumLE(); }
    @Override public ByteBuf readRetainedSlice(int length) { return source.readRetainedSlice(length); }
    @Override public short readShort() { return source.readShort(); }
    @Override public short readShortLE() { return source.readShortLE(); }
    @Override public ByteBuf readSlice(int length) { return source.readSlice(length); }
    @Override public short readUnsignedByte() { return source.readUnsignedByte(); }
    @Override public long readUnsignedInt() { return source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    @Override public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    @Override public int readUnsignedShort() { return source.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    @Override public int readableBytes() { return source.readableBytes(); }
    @Override public int readerIndex() { return source.readerIndex(); }
    @Override public ByteBuf readerIndex(int readerIndex) { source.readerIndex(readerIndex); return this; }
    @Override public int refCnt() { return source.refCnt(); }
    @Override public boolean release() { return source.release(); }
    @Override public boolean release(int decrement) { return source.release(decrement); }
    @Override public ByteBuf resetReaderIndex() { source.resetReaderIndex(); return this; }
    @Override public ByteBuf resetWriterIndex() { source.resetWriterIndex(); return this; }
    @Override public ByteBuf retain() { source.retain(); return this; }
    @Override public ByteBuf retain(int increment) { source.retain(increment); return this; }
    @Override public ByteBuf retainedDuplicate() { return source.retainedDuplicate(); }
    @Override public ByteBuf retainedSlice() { return source.retainedSlice(); }
    @Override public ByteBuf retainedSlice(int index, int length) { return source.retainedSlice(index, length); }
    @Override public ByteBuf setBoolean(int index, boolean value) { source.setBoolean(index, value); return this; }
    @Override public ByteBuf setByte(int index, int value) { source.setByte(index, value); return this; }
    @Override public ByteBuf setBytes(int index, byte[] src, int srcIndex, int length) { source.setBytes(index, src, srcIndex, length); return this; }
    @Override public ByteBuf setBytes(int index, byte[] src) { source.setBytes(index, src); return this; }
    @Override public ByteBuf setBytes(int index, io.netty.buffer.ByteBuf src, int srcIndex, int length) { source.setBytes(index, src, srcIndex, length); return this; }
    @Override public ByteBuf setBytes(int index, io.netty.buffer.ByteBuf src, int length) { source.setBytes(index, src, length); return this; }
    @Override public ByteBuf setBytes(int index, io.netty.buffer.ByteBuf src) { source.setBytes(index, src); return this; }
    @Override public int setBytes(int index, java.io.InputStream in, int length) throws java.io.IOException { return source.setBytes(index, in, length); }
    @Override public ByteBuf setBytes(int index, java.nio.ByteBuffer src) { source.setBytes(index, src); return this; }
    @Override public int setBytes(int index, java.nio.channels.FileChannel in, long position, int length) throws java.io.IOException { return source.setBytes(index, in, position, length); }
    @Override public int setBytes(int index, java.nio.channels.ScatteringByteChannel in, int length) throws java.io.IOException { return source.setBytes(index, in, length); }
    @Override public ByteBuf setChar(int index, int value) { source.setChar(index, value); return this; }
    @Override public int setCharSequence(int index, CharSequence sequence, java.nio.charset.Charset charset) { return source.setCharSequence(index, sequence, charset); }
    @Override public ByteBuf setDouble(int index, double value) { source.setDouble(index, value); return this; }
    @Override public ByteBuf setFloat(int index, float value) { source.setFloat(index, value); return this; }
    @Override public ByteBuf setIndex(int readerIndex, int writerIndex) { source.setIndex(readerIndex, writerIndex); return this; }
    @Override public ByteBuf setInt(int index, int value) { source.setInt(index, value); return this; }
    @Override public ByteBuf setIntLE(int index, int value) { source.setIntLE(index, value); return this; }
    @Override public ByteBuf setLong(int index, long value) { source.setLong(index, value); return this; }
    @Override public ByteBuf setLongLE(int index, long value) { source.setLongLE(index, value); return this; }
    @Override public ByteBuf setMedium(int index, int value) { source.setMedium(index, value); return this; }
    @Override public ByteBuf setMediumLE(int index, int value) { source.setMediumLE(index, value); return this; }
    @Override public ByteBuf setShort(int index, int value) { source.setShort(index, value); return this; }
    @Override public ByteBuf setShortLE(int index, int value) { source.setShortLE(index, value); return this; }
    @Override public ByteBuf setZero(int index, int length) { source.setZero(index, length); return this; }
    @Override public ByteBuf skipBytes(int length) { source.skipBytes(length); return this; }
    @Override public ByteBuf slice() { return source.slice(); }
    @Override public ByteBuf slice(int index, int length) { return source.slice(index, length); }
    @Override public String toString() { return source.toString(); }
    @Override public String toString(java.nio.charset.Charset charset) { return source.toString(charset); }
    @Override public String toString(int index, int length, java.nio.charset.Charset charset) { return source.toString(index, length, charset); }
    @Override public ByteBuf touch() { source.touch(); return this; }
    @Override public ByteBuf touch(Object hint) { source.touch(hint); return this; }
    @Override public ByteBuf unwrap() { return source.unwrap(); }
    @Override public int writableBytes() { return source.writableBytes(); }
    @Override public FriendlyByteBuf writeBoolean(boolean value) { source.writeBoolean(value); return this; }
    @Override public FriendlyByteBuf writeByte(int value) { source.writeByte(value); return this; }
    @Override public ByteBuf writeBytes(byte[] src, int srcIndex, int length) { source.writeBytes(src, srcIndex, length); return this; }
    @Override public ByteBuf writeBytes(byte[] src) { source.writeBytes(src); return this; }
    @Override public ByteBuf writeBytes(io.netty.buffer.ByteBuf src, int srcIndex, int length) { source.writeBytes(src, srcIndex, length); return this; }
    @Override public ByteBuf writeBytes(io.netty.buffer.ByteBuf src, int length) { source.writeBytes(src, length); return this; }
    @Override public ByteBuf writeBytes(io.netty.buffer.ByteBuf src) { source.writeBytes(src); return this; }
    @Override public int writeBytes(java.io.InputStream in, int length) throws java.io.IOException { return source.writeBytes(in, length); }
    @Override public ByteBuf writeBytes(java.nio.ByteBuffer src) { source.writeBytes(src); return this; }
    @Override public int writeBytes(java.nio.channels.FileChannel in, long position, int length) throws java.io.IOException { return source.writeBytes(in, position, length); }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel in, int length) throws java.io.IOException { return source.writeBytes(in, length); }
    @Override public ByteBuf writeChar(int value) { source.writeChar(value); return this; }
    @Override public int writeCharSequence(CharSequence sequence, java.nio.charset.Charset charset) { return source.writeCharSequence(sequence, charset); }
    @Override public FriendlyByteBuf writeDouble(double value) { source.writeDouble(value); return this; }
    @Override public FriendlyByteBuf writeFloat(float value) { source.writeFloat(value); return this; }
    @Override public FriendlyByteBuf writeInt(int value) { source.writeInt(value); return this; }
    @Override public ByteBuf writeIntLE(int value) { source.writeIntLE(value); return this; }
    @Override public FriendlyByteBuf writeLong(long value) { source.writeLong(value); return this; }
    @Override public ByteBuf writeLongLE(long value) { source.writeLongLE(value); return this; }
    @Override public ByteBuf writeMedium(int value) { source.writeMedium(value); return this; }
    @Override public ByteBuf writeMediumLE(int value) { source.writeMediumLE(value); return this; }
    @Override public FriendlyByteBuf writeShort(int value) { source.writeShort(value); return this; }
    @Override public ByteBuf writeShortLE(int value) { source.writeShortLE(value); return this; }
    @Override public ByteBuf writeZero(int length) { source.writeZero(length); return this; }
    @Override public int writerIndex() { return source.writerIndex(); }
    @Override public ByteBuf writerIndex(int writerIndex) { source.writerIndex(writerIndex); return this; }
}
