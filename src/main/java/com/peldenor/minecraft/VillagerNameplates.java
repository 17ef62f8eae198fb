/*
 * A synced string attachment carries a villager's personal name from server to clients. The name
 * is written only on the server and only when it changes, and a custom name takes priority when
 * labelling. canShow applies range, invisibility and team name-tag rules to decide whether a
 * viewer sees the nameplate.
 */
package com.peldenor.minecraft;

import io.netty.buffer.ByteBuf;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class VillagerNameplates {
    /** Maximum distance at which a nameplate is shown. */
    public static final double RANGE = 24d;
    /**
     * Synced names are limited to 45 characters.
     */
    public static final StreamCodec<ByteBuf, String> NAME_CODEC = ByteBufCodecs.stringUtf8(45);
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "peldenor");
    /**
     * The attachment defaults to an empty string and is synced with NAME_CODEC.
     */
    public static final Supplier<AttachmentType<String>> PERSONAL_NAME =
            ATTACHMENTS.register("personal_name",
                    () -> AttachmentType.<String>builder(() -> "").sync(NAME_CODEC).build());

    private VillagerNameplates() {}

    public static void register(IEventBus bus) {
        // PERSONAL_NAME resolves only after this deferred register has been attached to the bus.
        ATTACHMENTS.register(bus);
    }

    public static String syncedName(Villager npc) {
        return npc.hasData(PERSONAL_NAME) ? npc.getData(PERSONAL_NAME) : "";
    }

    static void publish(Villager npc, String name) {
        // Writes happen on the server only and are skipped when the value is unchanged, so no
        // redundant sync is sent.
        if (!npc.level().isClientSide() && !name.equals(syncedName(npc))) npc.setData(PERSONAL_NAME, name);
    }

    public static void ensureSynced(Villager npc) {
        // A name is produced only when the villager has no custom name and nothing is synced yet.
        if (!npc.level().isClientSide() && !npc.hasCustomName() && syncedName(npc).isBlank())
            VillagerNames.personalName(npc);
    }

    /** Custom name if set, otherwise the synced personal name with the profession. */
    public static Component label(Villager npc) {
        if (npc.hasCustomName()) return npc.getCustomName();
        return syncedName(npc).isBlank()
                ? null : Component.literal(syncedName(npc) + " · " + QuestController.profession(npc));
    }

    public static boolean canShow(Villager npc, Player viewer, boolean hudHidden, double distanceSquared) {
        // With RANGE 24 the cutoff is 576 squared blocks, so a viewer exactly 24 blocks away sees
        // nothing.
        if (viewer == null || hudHidden || !npc.isAlive() || npc.isVehicle()
                || distanceSquared >= RANGE * RANGE) return false;
        boolean visible = !npc.isInvisibleTo(viewer);
        PlayerTeam team = npc.getTeam();
        if (team == null) return visible;
        PlayerTeam viewerTeam = viewer.getTeam();
        return switch (team.getNameTagVisibility()) {
            case ALWAYS -> visible;
            case NEVER -> false;
            // Allied viewers see the plate, and also see it on an invisible villager if the team
            // allows friendly invisibles.
            case HIDE_FOR_OTHER_TEAMS -> viewerTeam == null ? visible
                    : team.isAlliedTo(viewerTeam) && (team.canSeeFriendlyInvisibles() || visible);
            // Here only viewers outside the team's alliance see it, and only when the villager is
            // visible.
            case HIDE_FOR_OWN_TEAM -> viewerTeam == null ? visible
                    : !team.isAlliedTo(viewerTeam) && visible;
        };
    }
}
