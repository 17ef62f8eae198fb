// The host's part, played over the stand-in host: a console program that loads the mod as the loader does, starts a
// server on a world folder with one player, and turns typed lines into that player's actions, printing what they see.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Client and server in one process; the mod is loaded once per process, and each instance starts a server. Printed:
 * {@code [chat]}, {@code [actionbar]}, {@code [screen]} (title, then drawn text), {@code [button ID]} (no id: inactive
 * or sends nothing), {@code [offer]}, {@code [screen closed]}, {@code #N name type x y z}, {@code [error]}, usage.
 */
public final class Example {
    static final String USAGE = "usage: /command | tick N | spawn villager X Z [profession|baby] | spawn zombie X Z | list | tp X Y Z"
        + " | give ITEM COUNT | talk N | use N | click ID | close | kill N | place X Y Z BLOCK | break X Y Z | useblock X Y Z | time T | stop"
        + " | village X Z";
    private static final IEventBus MOD_BUS = BusBuilder.builder().markerType(IModBusEvent.class).build();
    private static final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> SCREENS = new HashMap<>();
    private static boolean loaded;
    private final PrintStream out;
    private final StringBuilder printed = new StringBuilder();
    private final MinecraftServer server;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final Minecraft client = Minecraft.getInstance();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final List<Entity> numbered = new ArrayList<>();
    /** The container id of the client's open menu, or 0. */
    private int shown;
    private boolean stopped;

    /** Starts a server on the world folder (the game folder is its parent) and logs the player in at the origin. */
    public Example(Path world, PrintStream out) throws Exception {
        this.out = out;
        load();
        FMLPaths.loadAbsolutePaths(world.toAbsolutePath().getParent());
        server = new MinecraftServer(world);
        level = server.overworld();
        // Flat ground, loaded 64 blocks around the origin: dirt up to y=62, grass at 63.
        for (int x = -64; x < 64; x++) for (int z = -64; z < 64; z++) for (int y = 60; y < 64; y++)
            level.setBlock(new BlockPos(x, y, z), (y < 63 ? Blocks.DIRT : Blocks.GRASS_BLOCK).defaultBlockState(), 3);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        player = new ServerPlayer(server, level, "Jogador");
        player.setPos(0.5, 64, 0.5);
        server.getPlayerList().getPlayers().add(player);
        level.addFreshEntity(player);
        client.player = new LocalPlayer(player);
        client.gameMode = new MultiPlayerGameMode(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        show();
        flush();
    }

    /** Reads lines from standard input until {@code stop} or its end; the world folder is the first argument. */
    public static void main(String[] args) throws Throwable {
        // The loader runs the game under Mixin, so the mod's mixins apply to the host classes.
        if (host.mixin.MixinHost.relaunch(Example.class, "main", (Object) args)) return;
        Example host = new Example(Path.of(args.length > 0 ? args[0] : "run/world"), new PrintStream(System.out, true, "UTF-8"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; !host.stopped && (line = in.readLine()) != null; ) host.run(line);
        if (!host.stopped) host.run("stop");
    }

    /**
     * The loader's part, once: constructs each {@code @Mod} class found beside {@code META-INF/neoforge.mods.toml} with the
     * mod bus, registers the static {@code @SubscribeEvent} methods of its {@code @EventBusSubscriber} classes (both
     * sides, as client and server share this process) on the mod bus or the game bus by event type, then posts the
     * registration events.
     */
    private static synchronized void load() throws Exception {
        if (loaded) return;
        loaded = true;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) try { FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException open) {}
            Path root = Path.of(uri).getParent().getParent();
            try (var files = Files.walk(root)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                    // Annotations are found in the class file, so no class is loaded that is not annotated.
                    String bytes = new String(Files.readAllBytes(file), "ISO-8859-1");
                    if (!bytes.contains("Lnet/neoforged/fml/common/Mod;") && !bytes.contains("Lnet/neoforged/fml/common/EventBusSubscriber;")) continue;
                    String name = root.relativize(file).toString().replace('\\', '/').replace('/', '.');
                    classes.add(Class.forName(name.substring(0, name.length() - 6), false, loader));
                }
            }
        }
        for (Class<?> type : classes) if (type.isAnnotationPresent(Mod.class)) type.getConstructor(IEventBus.class).newInstance(MOD_BUS);
        for (Class<?> type : classes) if (type.isAnnotationPresent(EventBusSubscriber.class))
            for (Method method : type.getDeclaredMethods())
                if (Modifier.isStatic(method.getModifiers()) && method.isAnnotationPresent(SubscribeEvent.class)) subscribe(method, method.getParameterTypes()[0].asSubclass(Event.class));
        for (Registry<?> registry : List.of(BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.MENU, NeoForgeRegistries.ATTACHMENT_TYPES)) MOD_BUS.post(new RegisterEvent(registry));
        MOD_BUS.post(new EntityAttributeCreationEvent(new HashMap<>()));
        MOD_BUS.post(new RegisterMenuScreensEvent(SCREENS));
    }

    private static <T extends Event> void subscribe(Method method, Class<T> type) {
        SubscribeEvent subscription = method.getAnnotation(SubscribeEvent.class);
        (IModBusEvent.class.isAssignableFrom(type) ? MOD_BUS : NeoForge.EVENT_BUS).addListener(subscription.priority(), subscription.receiveCanceled(), type, event -> {
            try { method.invoke(null, event); } catch (ReflectiveOperationException failure) { throw new IllegalStateException(failure.getCause()); }
        });
    }

    /** Runs one typed line and returns what it printed (also printed on the stream). */
    public String run(String line) {
        String[] word = line.strip().split("\\s+");
        try {
            switch (word[0]) {
                case "tick" -> { for (int i = Integer.parseInt(word[1]); i > 0; i--) { server.tickServer(); show(); } }
                case "spawn" -> spawn(word);
                case "list" -> { for (Entity e : level.getAllEntities()) if (!(e instanceof Player) && !numbered.contains(e)) numbered.add(e);
                    for (Entity e : numbered) if (!e.isRemoved()) describe(e); }
                case "tp" -> player.setPos(Double.parseDouble(word[1]), Double.parseDouble(word[2]), Double.parseDouble(word[3]));
                case "give" -> player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(word[1])), Integer.parseInt(word[2])));
                case "talk", "use" -> { player.setShiftKeyDown(word[0].equals("talk")); player.interactOn(entity(word[1]), InteractionHand.MAIN_HAND); player.setShiftKeyDown(false); }
                case "click" -> { if (shown == 0) print("no screen open"); else client.gameMode.handleInventoryButtonClick(shown, Integer.parseInt(word[1])); }
                case "close" -> client.player.closeContainer();
                case "kill" -> ((LivingEntity) entity(word[1])).die(new DamageSource(player, player));
                case "place" -> { BlockPos pos = pos(word); BlockSnapshot before = BlockSnapshot.create(level, pos);
                    level.setBlock(pos, BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, word[4], false).blockState(), 3);
                    if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(before, player)).isCanceled()) level.setBlock(pos, before.getState(), 3); }
                case "break" -> { BlockPos pos = pos(word);
                    if (!NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, level.getBlockState(pos), player)).isCanceled()) level.destroyBlock(pos, true); }
                case "useblock" -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos(word), Direction.UP));
                // A native plains village centred there, on flat ground 128 blocks around; its villagers are listed.
                case "village" -> { for (Villager v : NativeVillage.place(level, Integer.parseInt(word[1]), Integer.parseInt(word[2]))) { numbered.add(v); describe(v); } }
                case "time" -> { for (ServerLevel each : server.getAllLevels()) each.setDayTime(Long.parseLong(word[1])); }
                case "stop" -> { NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server)); NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                    server.getPlayerList().getPlayers().remove(player); stopped = true; }
                default -> { if (line.startsWith("/")) commands.execute(line.strip().substring(1), new CommandSourceStack(player)); else print(USAGE); }
            }
        } catch (CommandSyntaxException failure) {
            print("[chat] " + failure.getMessage());
        } catch (IllegalArgumentException | IndexOutOfBoundsException | ClassCastException wrong) {
            print(USAGE);
        } catch (RuntimeException failure) {
            print("[error] " + failure);
        }
        show();
        if (stopped) print("[server stopped]");
        return flush();
    }

    private void spawn(String[] word) {
        EntityType<? extends Mob> type = switch (word[1]) { case "villager" -> EntityTypes.VILLAGER; case "zombie" -> EntityTypes.ZOMBIE; default -> throw new IllegalArgumentException(); };
        int x = Integer.parseInt(word[2]), z = Integer.parseInt(word[3]);
        Mob mob = type.create(level, EntitySpawnReason.COMMAND);
        if (word.length > 4 && mob instanceof Villager villager) {
            if (word[4].equals("baby")) villager.setAge(-24000);
            else villager.setVillagerData(villager.getVillagerData().withProfession(BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(
                ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.parse(word[4])))));
        }
        mob.setPos(x + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z + 0.5);
        if (!level.addFreshEntity(mob)) return;
        numbered.add(mob);
        describe(mob);
    }

    /** The entity's line: number, the name the client shows for it (its name tag when one is drawn), type and position. */
    private void describe(Entity e) {
        EntityRenderState state = new EntityRenderState();
        state.distanceToCameraSq = e.distanceToSqr(player);
        var tag = NeoForge.EVENT_BUS.post(new RenderNameTagEvent.CanRender(e, state, e.getName()));
        print(String.format(Locale.ROOT, "#%d %s %s %.1f %.1f %.1f", numbered.indexOf(e) + 1,
            (tag.canRender() == TriState.TRUE ? tag.getContent() : e.getName()).getString(), e.getType(), e.getX(), e.getY(), e.getZ()));
    }

    private Entity entity(String number) {
        Entity e = numbered.get(Integer.parseInt(number) - 1);
        if (e.isRemoved()) throw new IllegalArgumentException();
        return e;
    }

    private static BlockPos pos(String[] word) { return new BlockPos(Integer.parseInt(word[1]), Integer.parseInt(word[2]), Integer.parseInt(word[3])); }

    /** The client's part: what was sent to the player since the last look, then a menu the server closed. */
    private void show() {
        List<Object> packets = List.copyOf(player.packets);
        player.packets.clear();
        for (Object packet : packets) {
            if (packet instanceof ClientboundSystemChatPacket chat) print((chat.overlay() ? "[actionbar] " : "[chat] ") + chat.content().getString());
            else if (packet instanceof AdvancedOpenScreenPayload open) open(open);
            else if (packet instanceof ClientboundMerchantOffersPacket trades)
                for (MerchantOffer offer : trades.getOffers()) print("[offer] " + offer.getCostA() + " -> " + offer.getResult());
        }
        if (shown != 0 && player.containerMenu.containerId != shown) { shown = 0; client.player.closeContainer(); print("[screen closed]"); }
    }

    /**
     * Builds the client's menu from the extra data and opens the screen registered for its type at 640×400; prints the
     * drawn text (also what scrolling would show), then each widget with the text drawn on it.
     */
    private void open(AdvancedOpenScreenPayload open) {
        shown = open.windowId();
        print("[screen] " + open.name().getString());
        if (open.menuType() == null) return;
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(player.registryAccess());
        data.writeBytes(open.additionalData());
        AbstractContainerMenu menu = open.menuType().create(open.windowId(), client.player.getInventory(), data);
        client.player.containerMenu = menu;
        if (player.containerMenu.containerId == shown) player.containerMenu.setSynchronizer((ignored, id, value) -> menu.setData(id, value));
        MenuScreens.ScreenConstructor<?, ?> constructor = SCREENS.get(open.menuType());
        if (constructor == null) return;
        Screen screen = screen(constructor, menu, open.name());
        client.setScreen(screen);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, -1, -1, 0);
        Map<Button, List<String>> widgets = new LinkedHashMap<>();
        for (Button button : screen.children()) widgets.put(button, new ArrayList<>());
        for (GuiGraphicsExtractor.Draw draw : graphics.draws()) {
            if (!(draw instanceof GuiGraphicsExtractor.Text text)) continue;
            Button on = widgets.keySet().stream().filter(b -> text.x() >= b.getX() && text.x() < b.getX() + b.getWidth()
                && text.y() >= b.getY() && text.y() < b.getY() + b.getHeight()).findFirst().orElse(null);
            if (on == null) print("[screen] " + text.text()); else widgets.get(on).add(text.text());
        }
        int index = 0;
        for (var widget : widgets.entrySet()) {
            int id = widget.getKey().active ? probe(constructor, menu, open.name(), index) : -1;
            print("[button" + (id < 0 ? "" : " " + id) + "] " + String.join(" | ", widget.getValue()) + (widget.getKey().active ? "" : " (disabled)"));
            index++;
        }
    }

    /** Presses the widget on a fresh copy of the screen against a game mode that only records the button id sent. */
    private int probe(MenuScreens.ScreenConstructor<?, ?> constructor, AbstractContainerMenu menu, Component title, int index) {
        int[] sent = {-1};
        MultiPlayerGameMode real = client.gameMode;
        client.gameMode = new MultiPlayerGameMode(player) { @Override public void handleInventoryButtonClick(int containerId, int buttonId) { sent[0] = buttonId; } };
        try {
            screen(constructor, menu, title).children().get(index).onPress();
        } finally { client.gameMode = real; }
        return sent[0];
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Screen screen(MenuScreens.ScreenConstructor constructor, AbstractContainerMenu menu, Component title) {
        Screen screen = (Screen) constructor.create(menu, client.player.getInventory(), title);
        screen.init(client, 640, 400);
        return screen;
    }

    private void print(String line) { printed.append(line).append('\n'); }

    private String flush() {
        String text = printed.toString();
        printed.setLength(0);
        out.print(text);
        out.flush();
        return text;
    }
}
