// Stand-in for the host (Minecraft).
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;

/** Chat text. */
public interface Component extends FormattedText {
    static MutableComponent literal(String text) { return new MutableComponent(text); }
    /** The English name from the id's path (there are no language files here), e.g. {@code iron_sword} gives "Iron Sword". */
    static MutableComponent englishName(Identifier id) {
        return literal(Arrays.stream(id.getPath().split("_")).map(word -> word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1)).collect(Collectors.joining(" ")));
    }
}
