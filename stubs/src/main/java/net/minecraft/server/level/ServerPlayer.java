// Stand-in for the host (Minecraft).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.trading.MerchantOffers;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;

/** A player on the server; what is sent to its client is kept in {@link #packets}, oldest first. */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public final List<Object> packets = new ArrayList<>();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) { super(level, name); this.server = server; }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public MinecraftServer getServer() { return server; }

    /** Sends the open menu's changes, and closes it once it is no longer valid for this player. */
    @Override public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) closeContainer();
    }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    /** With {@code overlay}, the message goes to the action bar. */
    public void sendSystemMessage(Component message, boolean overlay) { packets.add(new ClientboundSystemChatPacket(message, overlay)); }

    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, data -> {}); }

    /**
     * Closes an open menu other than the inventory, makes the new one with the next container id
     * (1 to 100) and sends its type, title and the extra data written for the client's copy.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(registryAccess());
        extraData.accept(data);
        byte[] bytes = new byte[data.readableBytes()];
        data.readBytes(bytes);
        packets.add(new AdvancedOpenScreenPayload(menu.containerId, menu.getType(), provider.getDisplayName(), bytes));
        containerMenu = menu;
        return OptionalInt.of(menu.containerId);
    }

    /** The open menu is told it was removed, and the inventory is open again. */
    @Override public void closeContainer() { containerMenu.removed(this); super.closeContainer(); }

    public void sendMerchantOffers(int containerId, MerchantOffers offers, int villagerLevel, int villagerXp, boolean showProgress, boolean canRestock) {
        packets.add(new ClientboundMerchantOffersPacket(containerId, offers, villagerLevel, villagerXp, showProgress, canRestock));
    }
}
