// Stand-in for the host (Minecraft).
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Reads {@code ns:id[name=value,...]}; unlisted properties keep their defaults. */
public final class BlockStateParser {
    private BlockStateParser() {}

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String input, boolean allowNbt) throws CommandSyntaxException {
        int open = input.indexOf('[');
        String id = open < 0 ? input : input.substring(0, open);
        if (!allowNbt && input.contains("{")) throw new CommandSyntaxException("Block data is not allowed here: " + input);
        var block = blocks.get(ResourceKey.create(Registries.BLOCK, Identifier.parse(id)));
        if (block.isEmpty()) throw new CommandSyntaxException("Unknown block type '" + id + "'");
        BlockState state = block.get().value().defaultBlockState();
        if (open >= 0) {
            if (!input.endsWith("]")) throw new CommandSyntaxException("Expected closing ] for block state properties: " + input);
            String body = input.substring(open + 1, input.length() - 1);
            // Minecraft's parser rejects a property that is set twice, but this loop applies a
            // repeated property again, so the last value wins.
            for (String pair : body.isEmpty() ? new String[0] : body.split(",")) {
                String[] kv = pair.split("=", 2);
                Property<?> property = state.getProperties().stream().filter(p -> p.getName().equals(kv[0].strip())).findFirst()
                    .orElseThrow(() -> new CommandSyntaxException("Block " + id + " does not have property '" + kv[0] + "'"));
                if (kv.length < 2) throw new CommandSyntaxException("Expected value for property '" + kv[0] + "' on block " + id);
                state = with(state, property, kv[1].strip(), id);
            }
        }
        return new BlockResult(state);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value, String id) throws CommandSyntaxException {
        return state.setValue(property, property.getValue(value).orElseThrow(() -> new CommandSyntaxException("Block " + id + " does not accept '" + value + "' for " + property.getName() + " property")));
    }

    /**
     * Minecraft's BlockResult also carries the properties that were given and any block data; this
     * one holds only the state.
     */
    public record BlockResult(BlockState blockState) {}
}
