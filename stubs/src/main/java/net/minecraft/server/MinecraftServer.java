// Stand-in for the host (Minecraft).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** A server with the three dimensions of a world saved in a folder. */
public class MinecraftServer {
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
    private final Scoreboard scoreboard = new Scoreboard();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Durations of recent ticks, in nanoseconds, filled by the tick loop. */
    protected final long[] tickTimesNanos = new long[100];
    private int tickCount;

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
    }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public PlayerList getPlayerList() { return playerList; }
    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.id()).normalize(); }
    public Scoreboard getScoreboard() { return scoreboard; }
    public StructureTemplateManager getStructureManager() { return structureTemplateManager; }
    public ServerTickRateManager tickRateManager() { return tickRateManager; }

    /** Queues the task for the server thread. */
    public void execute(Runnable task) { tasks.add(task); }
    /** Runs the queued tasks on the calling (server) thread. */
    public void runAllTasks() { for (Runnable task; (task = tasks.poll()) != null; ) task.run(); }

    /** One server tick: the levels (clock, then entities), {@link ServerTickEvent.Post}, then the queued tasks. */
    public void tickServer() {
        long start = System.nanoTime();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        runAllTasks();
        tickTimesNanos[tickCount++ % tickTimesNanos.length] = System.nanoTime() - start;
    }

    public long getAverageTickTimeNanos() { long sum = 0; for (long t : tickTimesNanos) sum += t; return sum / tickTimesNanos.length; }
}
