// Stand-in for the host (Minecraft).
package net.minecraft.nbt;

/** A value in named binary data: a compound, a list or a single value. */
public interface Tag {
    Tag copy();

    /** Writes a plain value (Byte, Integer, Long, Float, Double, String) or a tag as text. */
    static String toText(Object value) {
        return switch (value) {
            case Byte b -> b + "b";
            case Long l -> l + "L";
            case Float f -> f + "f";
            case Double d -> d + "d";
            case String s -> "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            default -> value.toString();
        };
    }

    static Object copyValue(Object value) { return value instanceof Tag tag ? tag.copy() : value; }
}
