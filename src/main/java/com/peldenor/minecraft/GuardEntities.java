package com.peldenor.minecraft;

import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The guard entity type (villager-sized), its attributes and, on the client, its renderer. */
public final class GuardEntities {
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "peldenor");
    public static final DeferredHolder<EntityType<?>, EntityType<GuardEntity>> GUARD = ENTITIES.register("guard",
            () -> EntityType.Builder.<GuardEntity>of(GuardEntity::new, MobCategory.MISC).sized(0.6F, 1.95F).eyeHeight(1.62F)
                    .clientTrackingRange(10).build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("peldenor", "guard"))));

    private GuardEntities() {}

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(EntityAttributeCreationEvent.class, event -> event.put(GUARD.get(), GuardEntity.attributes().build()));
    }

    /** Guards are drawn as villagers. */
    @EventBusSubscriber(modid = "peldenor", value = Dist.CLIENT)
    public static final class Renderers {
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) { event.registerEntityRenderer(GUARD.get(), VillagerRenderer::new); }
    }
}
