package com.peldenor.minecraft;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The quest menu type; the client builds its menu from the view the server wrote as extra data. */
public final class QuestMenus {
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "peldenor");
    public static final DeferredHolder<MenuType<?>, MenuType<QuestMenu>> QUEST =
            MENUS.register("quest", () -> IMenuTypeExtension.create(QuestMenu::new));

    private QuestMenus() {}

    public static void register(IEventBus modBus) { MENUS.register(modBus); }
}
