// Stand-in for the host (Minecraft).
package net.minecraft.nbt;

/** Reads the text that {@link CompoundTag#toString()} and {@link ListTag#toString()} write. */
public final class TagParser {
    private final String text;
    private int at;

    private TagParser(String text) { this.text = text; }

    /** The compound the whole text holds; malformed text throws IllegalArgumentException. */
    public static CompoundTag parseCompoundFully(String text) {
        TagParser parser = new TagParser(text.strip());
        try {
            if (parser.value() instanceof CompoundTag tag && parser.at == parser.text.length()) return tag;
        } catch (RuntimeException malformed) {
            throw new IllegalArgumentException("malformed tag at " + parser.at, malformed);
        }
        throw new IllegalArgumentException("not one compound: " + parser.at);
    }

    /** A compound, a list, a quoted string, or a number whose suffix gives its type (b, L, f, d; none is an int). */
    private Object value() {
        switch (text.charAt(at)) {
            case '{' -> {
                CompoundTag tag = new CompoundTag();
                for (at++; text.charAt(at) != '}'; skipComma()) {
                    String key = text.charAt(at) == '"' ? string() : token();
                    if (text.charAt(at++) != ':') throw new IllegalArgumentException("no ':' at " + at);
                    tag.values.put(key, value());
                }
                at++;
                return tag;
            }
            case '[' -> {
                ListTag list = new ListTag();
                for (at++; text.charAt(at) != ']'; skipComma()) list.values.add(value());
                at++;
                return list;
            }
            case '"' -> { return string(); }
            default -> {
                String token = token(), number = token.substring(0, token.length() - 1);
                return switch (token.charAt(token.length() - 1)) {
                    case 'b' -> Byte.parseByte(number);
                    case 'L' -> Long.parseLong(number);
                    case 'f' -> Float.parseFloat(number);
                    case 'd' -> Double.parseDouble(number);
                    default -> Integer.parseInt(token);
                };
            }
        }
    }

    private void skipComma() { if (text.charAt(at) == ',') at++; }

    private String token() {
        int start = at;
        while ("{}[],:\"".indexOf(text.charAt(at)) < 0) at++;
        return text.substring(start, at);
    }

    /** A quoted string, with {@code \} escaping the next character. */
    private String string() {
        StringBuilder s = new StringBuilder();
        for (at++; text.charAt(at) != '"'; at++) s.append(text.charAt(at) == '\\' ? text.charAt(++at) : text.charAt(at));
        at++;
        return s.toString();
    }
}
