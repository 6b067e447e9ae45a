// Stand-in for Minecraft's InputConstants (com.mojang.blaze3d.platform): key types and keys; no keyboard is read (isKeyDown is false).
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public static boolean isKeyDown(long window, int key) { return false; }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        /**
         * Makes a new Key on every call, where Minecraft caches one Key per value.
         */
        public Key getOrCreate(int value) { return new Key(this, value); }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) { this.type = type; this.value = value; }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return "key." + type.name().toLowerCase() + "." + value; }
        @Override public boolean equals(Object o) { return o instanceof Key k && k.type == type && k.value == value; }
        @Override public int hashCode() { return type.hashCode() * 31 + value; }
    }
}
