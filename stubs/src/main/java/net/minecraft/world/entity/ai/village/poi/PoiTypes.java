// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class PoiTypes {
    /** Bed heads. */
    public static final ResourceKey<PoiType> HOME = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace("home"));

    static {
        Set<BlockState> heads = new HashSet<>();
        for (Block block : BuiltInRegistries.BLOCK)
            if (block instanceof BedBlock)
                for (var facing : BedBlock.FACING.getPossibleValues()) for (boolean occupied : new boolean[]{false, true})
                    heads.add(block.defaultBlockState().setValue(BedBlock.FACING, facing).setValue(BedBlock.OCCUPIED, occupied).setValue(BedBlock.PART, BedPart.HEAD));
        // Only HOME is registered here, so forState gives empty for any state but a bed head,
        // unlike Minecraft, which also registers types such as job sites and bells.
        Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, HOME.identifier(), new PoiType(Set.copyOf(heads), 1, 1));
    }

    private PoiTypes() {}

    /** The type the state makes, if any. */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        for (PoiType type : BuiltInRegistries.POINT_OF_INTEREST_TYPE) if (type.is(state)) return Optional.of(BuiltInRegistries.POINT_OF_INTEREST_TYPE.wrapAsHolder(type));
        return Optional.empty();
    }
}
