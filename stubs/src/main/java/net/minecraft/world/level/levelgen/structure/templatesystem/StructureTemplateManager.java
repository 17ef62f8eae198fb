// Stand-in for the host (Minecraft).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/** The templates a world has loaded, by id: those of the host's data text {@code data/minecraft/structure/templates.txt}. */
public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates = new HashMap<>();

    /** Reads the text; its head comment tells the layout. */
    public StructureTemplateManager() {
        Map<Character, BlockState> states = new HashMap<>();
        Map<Character, CompoundTag> nbt = new HashMap<>();
        Map<BlockPos, BlockState> blocks = null;
        Map<BlockPos, CompoundTag> data = null;
        int y = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(StructureTemplateManager.class.getResourceAsStream("/data/minecraft/structure/templates.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#")) continue;
                String[] word = line.split(" ");
                if (word[0].length() == 1) {
                    states.put(word[0].charAt(0), BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, word[1], false).blockState());
                    CompoundTag tag = new CompoundTag();
                    for (int i = 2; i < word.length; i++) tag.putString(word[i].substring(0, word[i].indexOf('=')), word[i].substring(word[i].indexOf('=') + 1));
                    if (!tag.isEmpty()) nbt.put(word[0].charAt(0), tag);
                } else if (word[0].contains("/")) {
                    blocks = new HashMap<>(); data = new HashMap<>(); y = 0;
                    templates.put(Identifier.withDefaultNamespace(word[0]), new StructureTemplate(new Vec3i(Integer.parseInt(word[1]), Integer.parseInt(word[2]), Integer.parseInt(word[3])), blocks, data));
                } else {
                    for (int z = 0; z < word.length; z++) for (int x = 0; x < word[z].length(); x++) {
                        char key = word[z].charAt(x);
                        if (key == '.') continue;
                        blocks.put(new BlockPos(x, y, z), states.get(key));
                        if (nbt.containsKey(key)) data.put(new BlockPos(x, y, z), nbt.get(key));
                    }
                    y++;
                }
            }
        } catch (IOException | CommandSyntaxException failure) { throw new IllegalStateException("Unreadable structure templates", failure); }
    }

    /**
     * This sees only the templates read at construction, while the host also loads unknown ids on
     * demand from data packs and the world's generated folder.
     */
    public Optional<StructureTemplate> get(Identifier id) { return Optional.ofNullable(templates.get(id)); }
}
