// Stand-in for the host (Minecraft).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;

/** A count of an item with its data; empty when the item is air or the count is not positive. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private int count;
    /**
     * Only components set on this stack are kept here, unlike Minecraft, where a stack also
     * carries its item's default components, so has and get see none of those.
     */
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? Items.AIR : item.asItem(); this.count = count; }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void grow(int amount) { count += amount; }
    public void shrink(int amount) { count -= amount; }
    /**
     * Any max stack size component on the stack is ignored in this stub, unlike Minecraft, where
     * that component decides the limit.
     */
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.is(tag, getItem()); }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<T> type, T fallback) { T value = get(type); return value != null ? value : fallback; }
    public <T> T set(DataComponentType<T> type, T value) { T old = get(type); if (value == null) components.remove(type); else components.put(type, value); return old; }

    /** The custom name, or the item's name. */
    public Component getHoverName() { Component name = get(DataComponents.CUSTOM_NAME); return name != null ? name : item.getName(); }

    public ItemStack copy() { if (isEmpty()) return EMPTY; ItemStack copy = new ItemStack(item, count); copy.components.putAll(components); return copy; }
    public ItemStack copyWithCount(int count) { ItemStack copy = copy(); if (!copy.isEmpty()) copy.count = count; return copy; }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return a.getItem() == b.getItem() && Objects.equals(a.components, b.components); }
    /** The item's id, count and custom data, as a tag. */
    public CompoundTag save() {
        // Unlike Minecraft, which writes every component, only custom data is kept here, so a
        // custom name does not survive save and parseOptional.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        if (has(DataComponents.CUSTOM_DATA)) tag.put("custom_data", get(DataComponents.CUSTOM_DATA).copyTag());
        return tag;
    }

    /** The stack {@link #save()} wrote; an unknown item gives an empty stack. */
    public static ItemStack parseOptional(CompoundTag tag) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(tag.getStringOr("id", "minecraft:air"))), tag.getIntOr("count", 0));
        if (tag.contains("custom_data")) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag.getCompoundOrEmpty("custom_data")));
        return stack.isEmpty() ? EMPTY : stack;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
