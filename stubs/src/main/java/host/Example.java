// The host's part, played over the stand-in host: a console program that loads the mod as the loader does, starts a
// server on a world folder with one player, and turns typed lines into that player's actions, printing what they see.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.VillagerRenderer;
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
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Client and server in one process; the mod is loaded once per process, and each instance starts a server. Printed:
 * {@code [chat]}, {@code [actionbar]}, {@code [screen]} (title, then drawn text), {@code [button ID]} (no id: inactive
 * or sends nothing), {@code [offer]}, {@code [sound]} (a sound played within 16 blocks), {@code [screen closed]},
 * {@code [plate]} and {@code [plate hidden]} (name tags shown or hidden), {@code [swing]} (an arm leaving rest),
 * {@code [png]}, {@code [server stopped]}, {@code #N name type x y z}, {@code no screen open}, {@code no button N},
 * {@code [error]}, usage.
 */
public final class Example {
    static final String USAGE = "usage: /command | tick N | wait SECONDS | spawn villager X Z [profession|baby] | spawn zombie X Z | list | tp [N] X Y Z | jump"
        + " | give ITEM COUNT | talk N | use N | click ID | press ID | key N|K | scroll | screen FILE.png | close | kill N"
        + " | place X Y Z BLOCK | break X Y Z | hoe X Y Z | explode X Y Z | useblock X Y Z | time T | stop | village X Z";
    /** The client window's size. */
    static final int WIDTH = 640, HEIGHT = 400;
    /** How far around the player the server keeps chunks loaded, in blocks. */
    static final int VIEW = 128;
    private static final IEventBus MOD_BUS = BusBuilder.builder().markerType(IModBusEvent.class).build();
    private static final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> SCREENS = new HashMap<>();
    private static final Map<EntityType<?>, EntityRenderer<?, ?>> RENDERERS = new HashMap<>();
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
    /** A new copy of the open screen, and the keys and scrolls it has had since it opened, to replay on copies. */
    private Supplier<Screen> fresh;
    private final List<Consumer<Screen>> inputs = new ArrayList<>();
    /** Per entity drawn: the name tag shown in the last frame (null: none), and whether its arm was off rest. */
    private final Map<Entity, String> plates = new HashMap<>();
    private final Set<Entity> swinging = new HashSet<>();
    private boolean stopped;

    /** Starts a server on the world folder (the game folder is its parent) and logs the player in at the origin. */
    public Example(Path world, PrintStream out) throws Exception {
        this.out = out;
        load();
        FMLPaths.loadAbsolutePaths(world.toAbsolutePath().getParent());
        // On a Windows x64 run, the stand-in engine is put where the mod's runtime keeps its bundle.
        if (System.getProperty("os.name").startsWith("Windows")) host.engine.Bundle.install(FMLPaths.GAMEDIR.get());
        server = new MinecraftServer(world);
        level = server.overworld();
        // Flat ground, loaded within the view distance of the player's spot at the origin, then what was saved.
        NativeVillage.ground(level, 0, 0, VIEW);
        WorldFile.load(level);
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
        MOD_BUS.post(new EntityAttributeCreationEvent(DefaultAttributes.SUPPLIERS));
        MOD_BUS.post(new RegisterMenuScreensEvent(SCREENS));
        // The host's own renderers first, then the mods'.
        Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers(providers);
        renderers.registerEntityRenderer(EntityTypes.VILLAGER, VillagerRenderer::new);
        MOD_BUS.post(renderers);
        providers.forEach((type, provider) -> RENDERERS.put(type, provider.create(new EntityRendererProvider.Context())));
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
                case "tick" -> { for (int i = Integer.parseInt(word[1]); i > 0; i--) step(); }
                // Real time passes at 20 ticks a second, for work the mod does in the background.
                case "wait" -> { for (int i = Integer.parseInt(word[1]) * 20; i > 0; i--) { step(); Thread.sleep(50); } }
                case "spawn" -> spawn(word);
                case "list" -> { for (Entity e : level.getAllEntities()) if (!(e instanceof Player) && !numbered.contains(e)) numbered.add(e);
                    for (Entity e : numbered) if (!e.isRemoved()) describe(e); }
                // The player, or entity N, is put there.
                case "tp" -> { Entity who = word.length > 4 ? entity(word[1]) : player; int at = word.length - 3;
                    who.setPos(Double.parseDouble(word[at]), Double.parseDouble(word[at + 1]), Double.parseDouble(word[at + 2])); }
                // The player jumps a block and a quarter and falls back onto what is below.
                case "jump" -> { player.setPos(player.getX(), player.getY() + 1.25, player.getZ()); player.setOnGround(false);
                    while (!player.onGround() && player.getY() > level.getMinY()) player.move(MoverType.SELF, new Vec3(0, -0.25, 0)); }
                case "give" -> player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(word[1])), Integer.parseInt(word[2])));
                case "talk", "use" -> { player.setShiftKeyDown(word[0].equals("talk")); player.interactOn(entity(word[1]), InteractionHand.MAIN_HAND); player.setShiftKeyDown(false); }
                case "click" -> { if (shown == 0) print("no screen open"); else client.gameMode.handleInventoryButtonClick(shown, Integer.parseInt(word[1])); }
                case "press" -> press(Integer.parseInt(word[1]));
                case "key" -> { int key = switch (word[1].toUpperCase(Locale.ROOT)) { case "N" -> GLFW.GLFW_KEY_N; case "K" -> GLFW.GLFW_KEY_K; default -> throw new IllegalArgumentException(); };
                    input(screen -> screen.keyPressed(new KeyEvent(key, 0, 0))); }
                case "scroll" -> input(screen -> screen.mouseScrolled(WIDTH / 2, HEIGHT / 2, 0, -1));
                case "screen" -> paint(Path.of(word[1]));
                case "close" -> client.player.closeContainer();
                case "kill" -> ((LivingEntity) entity(word[1])).die(new DamageSource(player, player));
                case "place" -> place(pos(word), BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, word[4], false).blockState());
                case "break" -> { BlockPos pos = pos(word);
                    if (!NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, level.getBlockState(pos), player)).isCanceled()) level.destroyBlock(pos, true); }
                // A hoe tills grass or dirt into farmland.
                case "hoe" -> { BlockPos pos = pos(word); BlockState state = level.getBlockState(pos);
                    if ((state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT)) && !NeoForge.EVENT_BUS.post(new BlockEvent.BlockToolModificationEvent(level, pos, state, player, false)).isCanceled())
                        level.setBlock(pos, Blocks.FARMLAND.defaultBlockState(), 3); }
                // An explosion there removes the blocks within 2 blocks of it that are left on the event's list.
                case "explode" -> { BlockPos at = pos(word); List<BlockPos> blocks = new ArrayList<>();
                    for (int dx = -2; dx <= 2; dx++) for (int dy = -2; dy <= 2; dy++) for (int dz = -2; dz <= 2; dz++)
                        if (dx * dx + dy * dy + dz * dz <= 4 && !level.getBlockState(at.offset(dx, dy, dz)).isAir()) blocks.add(at.offset(dx, dy, dz));
                    NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, blocks, new ArrayList<>())).getAffectedBlocks().forEach(p -> level.destroyBlock(p, false)); }
                // A use the event leaves standing opens or closes a door (both halves) or a fence gate.
                case "useblock" -> { BlockPos pos = pos(word); BlockState state = level.getBlockState(pos);
                    if (!NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, Direction.UP)).isCanceled()
                            && (state.getBlock() instanceof DoorBlock || state.getBlock() instanceof FenceGateBlock)) {
                        boolean open = !state.getValue(BlockStateProperties.OPEN);
                        level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, open), 3);
                        if (state.getBlock() instanceof DoorBlock) { BlockPos other = pos.offset(0, state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER ? 1 : -1, 0);
                            if (level.getBlockState(other).is(state.getBlock())) level.setBlock(other, level.getBlockState(other).setValue(BlockStateProperties.OPEN, open), 3); }
                    } }
                // A native plains village centred there, on flat ground 128 blocks around; its villagers are listed.
                case "village" -> { for (Villager v : NativeVillage.place(level, Integer.parseInt(word[1]), Integer.parseInt(word[2]))) { numbered.add(v); describe(v); } }
                case "time" -> { for (ServerLevel each : server.getAllLevels()) each.setDayTime(Long.parseLong(word[1])); }
                // The server saves its level last.
                case "stop" -> { NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server)); NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                    server.getPlayerList().getPlayers().remove(player); stopped = true; WorldFile.save(level); }
                default -> { if (line.startsWith("/")) commands.execute(line.strip().substring(1), new CommandSourceStack(player)); else print(USAGE); }
            }
        } catch (CommandSyntaxException failure) {
            print("[chat] " + failure.getMessage());
        } catch (IllegalArgumentException | IndexOutOfBoundsException | ClassCastException wrong) {
            print(USAGE);
        } catch (RuntimeException | IOException | InterruptedException failure) {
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
        String tag = nameTag(e, state);
        print(String.format(Locale.ROOT, "#%d %s %s %.1f %.1f %.1f", numbered.indexOf(e) + 1,
            tag != null ? tag : e.getName().getString(), e.getType(), e.getX(), e.getY(), e.getZ()));
    }

    /** The name tag drawn for the entity in that render state, or null when its name tag pass draws none. */
    private static String nameTag(Entity e, EntityRenderState state) {
        var tag = NeoForge.EVENT_BUS.post(new RenderNameTagEvent.CanRender(e, state, e.getName()));
        return tag.canRender() == TriState.TRUE ? tag.getContent().getString() : null;
    }

    private Entity entity(String number) {
        Entity e = numbered.get(Integer.parseInt(number) - 1);
        if (e.isRemoved()) throw new IllegalArgumentException();
        return e;
    }

    /**
     * The player places the block; a bed or another two-part block also gets its other half (a bed's head one step along its
     * facing, a door's upper half above), posted as one multi-place event. A canceled placement is undone.
     */
    private void place(BlockPos pos, BlockState state) {
        List<BlockSnapshot> before = new ArrayList<>(List.of(BlockSnapshot.create(level, pos)));
        level.setBlock(pos, state, 3);
        BlockPos other = null; BlockState half = null;
        if (state.getBlock() instanceof BedBlock) { boolean foot = state.getValue(BedBlock.PART) == BedPart.FOOT;
            other = pos.relative(state.getValue(BedBlock.FACING), foot ? 1 : -1); half = state.setValue(BedBlock.PART, foot ? BedPart.HEAD : BedPart.FOOT); }
        else if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) { boolean lower = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
            other = pos.offset(0, lower ? 1 : -1, 0); half = state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, lower ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER); }
        if (other != null) { before.add(BlockSnapshot.create(level, other)); level.setBlock(other, half, 3); }
        var event = other != null ? new BlockEvent.EntityMultiPlaceEvent(before, player) : new BlockEvent.EntityPlaceEvent(before.getFirst(), player);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) for (BlockSnapshot snapshot : before) level.setBlock(snapshot.getPos(), snapshot.getState(), 3);
    }

    private static BlockPos pos(String[] word) { return new BlockPos(Integer.parseInt(word[1]), Integer.parseInt(word[2]), Integer.parseInt(word[3])); }

    /** One server tick, the chunks within view of the player loaded as flat ground, then what the client shows. */
    private void step() {
        server.tickServer();
        NativeVillage.ground(level, player.getBlockX(), player.getBlockZ(), VIEW);
        show();
        frame();
    }

    /** The client's part: what was sent to the player since the last look, then a menu the server closed. */
    private void show() {
        List<Object> packets = List.copyOf(player.packets);
        player.packets.clear();
        for (Object packet : packets) {
            if (packet instanceof ClientboundSystemChatPacket chat) print((chat.overlay() ? "[actionbar] " : "[chat] ") + chat.content().getString());
            else if (packet instanceof AdvancedOpenScreenPayload open) open(open);
            else if (packet instanceof ClientboundSoundPacket sound) print("[sound] " + sound.sound().location());
            else if (packet instanceof ClientboundMerchantOffersPacket trades)
                for (MerchantOffer offer : trades.getOffers()) print("[offer] " + offer.getCostA() + " -> " + offer.getResult());
        }
        if (shown != 0 && player.containerMenu.containerId != shown) { shown = 0; client.player.closeContainer(); print("[screen closed]"); }
    }

    /**
     * Builds the client's menu from the extra data and opens the screen registered for its type at the window's size, then
     * prints it.
     */
    private void open(AdvancedOpenScreenPayload open) {
        shown = open.windowId();
        print("[screen] " + open.name().getString());
        client.setScreen(null);
        if (open.menuType() == null) return;
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(player.registryAccess());
        data.writeBytes(open.additionalData());
        AbstractContainerMenu menu = open.menuType().create(open.windowId(), client.player.getInventory(), data);
        client.player.containerMenu = menu;
        if (player.containerMenu.containerId == shown) player.containerMenu.setSynchronizer((ignored, id, value) -> menu.setData(id, value));
        MenuScreens.ScreenConstructor<?, ?> constructor = SCREENS.get(open.menuType());
        if (constructor == null) return;
        fresh = () -> screen(constructor, menu, open.name());
        inputs.clear();
        client.setScreen(fresh.get());
        printScreen();
    }

    /** Prints the open screen's drawn text (also what scrolling would show), then each widget with the text drawn on it. */
    private void printScreen() {
        Map<Button, List<String>> widgets = new LinkedHashMap<>();
        for (Button button : client.screen.children()) widgets.put(button, new ArrayList<>());
        for (GuiGraphicsExtractor.Draw draw : draws()) {
            if (!(draw instanceof GuiGraphicsExtractor.Text text)) continue;
            Button on = widgets.keySet().stream().filter(b -> text.x() >= b.getX() && text.x() < b.getX() + b.getWidth()
                && text.y() >= b.getY() && text.y() < b.getY() + b.getHeight()).findFirst().orElse(null);
            if (on == null) print("[screen] " + text.text()); else widgets.get(on).add(text.text());
        }
        int index = 0;
        for (var widget : widgets.entrySet()) {
            int id = widget.getKey().active ? probe(index) : -1;
            print("[button" + (id < 0 ? "" : " " + id) + "] " + String.join(" | ", widget.getValue()) + (widget.getKey().active ? "" : " (disabled)"));
            index++;
        }
    }

    private List<GuiGraphicsExtractor.Draw> draws() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        client.screen.extractRenderState(graphics, -1, -1, 0);
        return graphics.draws();
    }

    /**
     * Presses the widget on a fresh copy of the screen, brought to the open one's state by its inputs, against a game mode
     * that only records the button id sent.
     */
    private int probe(int index) {
        int[] sent = {-1};
        MultiPlayerGameMode real = client.gameMode;
        client.gameMode = new MultiPlayerGameMode(player) { @Override public void handleInventoryButtonClick(int containerId, int buttonId) { sent[0] = buttonId; } };
        try {
            Screen copy = fresh.get();
            inputs.forEach(input -> input.accept(copy));
            copy.children().get(index).onPress();
        } finally { client.gameMode = real; }
        return sent[0];
    }

    /** A key or scroll reaches the open screen, which is printed again while it stays open. */
    private void input(Consumer<Screen> input) {
        if (client.screen == null) { print("no screen open"); return; }
        input.accept(client.screen);
        inputs.add(input);
        if (client.screen != null) printScreen();
    }

    /** Presses the open screen's active button that sends the id; what the server answers is printed as usual. */
    private void press(int id) {
        List<Button> widgets = client.screen == null ? List.of() : client.screen.children();
        for (int index = 0; index < widgets.size(); index++) if (widgets.get(index).active && probe(index) == id) { widgets.get(index).onPress(); return; }
        print("no button " + id);
    }

    /**
     * Paints the open screen as the player sees it over a dark world: fills, 1 px outlines, the scissor's clip, and text in
     * a fixed-width font at the stand-in Font's advance, a shadow (a quarter as bright) 1 px down and right.
     */
    private void paint(Path file) {
        if (client.screen == null) { print("no screen open"); return; }
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1E2A2E));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (GuiGraphicsExtractor.Draw draw : draws()) switch (draw) {
            case GuiGraphicsExtractor.Fill f -> { g.setColor(new Color(f.color(), true)); g.fillRect(f.x1(), f.y1(), f.x2() - f.x1(), f.y2() - f.y1()); }
            case GuiGraphicsExtractor.Outline o -> { g.setColor(new Color(o.color(), true)); g.drawRect(o.x(), o.y(), o.width() - 1, o.height() - 1); }
            case GuiGraphicsExtractor.Text t -> {
                if (t.shadow()) glyphs(g, t.text(), t.x() + 1, t.y() + 1, (t.color() & 0xFCFCFC) >> 2 | t.color() & 0xFF000000);
                glyphs(g, t.text(), t.x(), t.y(), t.color());
            }
            case GuiGraphicsExtractor.Scissor c -> g.setClip(c.x1(), c.y1(), c.x2() - c.x1(), c.y2() - c.y1());
            case GuiGraphicsExtractor.DisableScissor c -> g.setClip(null);
        }
        g.dispose();
        try { ImageIO.write(image, "png", file.toFile()); } catch (IOException failure) { throw new UncheckedIOException(failure); }
        print("[png] " + file);
    }

    /** One glyph per Font.ADVANCE px, the top of the line at y. */
    private static void glyphs(Graphics2D g, String text, int x, int y, int color) {
        g.setColor(new Color(color, true));
        int[] points = text.codePoints().toArray();
        for (int i = 0; i < points.length; i++) g.drawString(Character.toString(points[i]), x + i * net.minecraft.client.gui.Font.ADVANCE, y + 8);
    }

    /**
     * One client frame: the client's player stands where the server's does, the open screen ticks, and each entity whose
     * type has a renderer is drawn from its render state, whose name tag pass then runs; changes to the name tags shown
     * and arms leaving rest are printed.
     */
    @SuppressWarnings("unchecked")
    private void frame() {
        client.player.setPos(player.getX(), player.getY(), player.getZ());
        if (client.screen != null) client.screen.tick();
        for (Entity e : level.getAllEntities()) {
            EntityRenderer<?, ?> drawn = RENDERERS.get(e.getType());
            if (drawn == null) continue;
            EntityRenderer<Entity, EntityRenderState> renderer = (EntityRenderer<Entity, EntityRenderState>) drawn;
            EntityRenderState state = renderer.createRenderState(e, 0);
            renderer.render(state);
            String plate = nameTag(e, state), before = plates.put(e, plate);
            if (!Objects.equals(plate, before)) print(plate != null ? "[plate] " + plate : "[plate hidden] " + before);
            boolean swing = drawn instanceof VillagerRenderer villager && villager.getModel().arms.xRot != villager.getModel().arms.initialXRot;
            if (swing && swinging.add(e)) print("[swing] " + (plate != null ? plate : e.getName().getString()));
            if (!swing) swinging.remove(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Screen screen(MenuScreens.ScreenConstructor constructor, AbstractContainerMenu menu, Component title) {
        Screen screen = (Screen) constructor.create(menu, client.player.getInventory(), title);
        screen.init(client, WIDTH, HEIGHT);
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
