/*
 * Connects a NeoForge mod to server events: it registers content on the mod bus, and registers
 * game listeners that feed a QuestController created when the server starts and closed when it
 * stops. Player block edits and explosions go through protect, which adds the other half of doors,
 * tall plants and beds before reporting the positions to the controller. Right-clicks on blocks
 * are buffered in VillageInteractions and drained once per server tick. Sneaking interactions with
 * villagers, deaths, logins and the /peldenor commands are passed to the controller, and handlers
 * that use it check for null first.
 */
package com.peldenor.minecraft;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.HashSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod("peldenor")
public final class PeldeNor {
    /**
     * Null before the server starts, after it stops, and when construction at start-up throws, so
     * every use must check it first.
     */
    private QuestController controller;
    /**
     * Holds right-click captures between the click event and the next server tick, where drain
     * hands them to protect.
     */
    private final VillageInteractions interactions = new VillageInteractions();

    public PeldeNor(net.neoforged.bus.api.IEventBus modBus) {
        // Content registration has to go on the mod bus passed in here; the gameplay listeners
        // below go on the global NeoForge bus instead.
        VillagerNameplates.register(modBus); GuardEntities.register(modBus); QuestMenus.register(modBus);
        NeoForge.EVENT_BUS.addListener(this::started); NeoForge.EVENT_BUS.addListener(this::stopping);
        NeoForge.EVENT_BUS.addListener(this::interact); NeoForge.EVENT_BUS.addListener(this::killed);
        NeoForge.EVENT_BUS.addListener(this::guardDamage);
        NeoForge.EVENT_BUS.addListener(this::tick); NeoForge.EVENT_BUS.addListener(this::loggedIn);
        NeoForge.EVENT_BUS.addListener(this::loggedOut); NeoForge.EVENT_BUS.addListener(this::commands); NeoForge.EVENT_BUS.addListener(this::entityJoined);
        NeoForge.EVENT_BUS.addListener(this::entityTick); NeoForge.EVENT_BUS.addListener(this::siteTick);
        NeoForge.EVENT_BUS.addListener(this::blockPlaced);
        NeoForge.EVENT_BUS.addListener(this::blockBroken); NeoForge.EVENT_BUS.addListener(this::blockTool);
        NeoForge.EVENT_BUS.addListener(this::blockUsed); NeoForge.EVENT_BUS.addListener(this::exploded);
        NeoForge.EVENT_BUS.addListener(VillageFarmProtection::trample);
    }

    private void started(ServerStartedEvent event) {
        // If the constructor throws, controller stays null and the error is only logged; players
        // then get the data-failure message at login and the commands report unavailable data.
        try { controller = new QuestController(event.getServer()); TradeDiscounts.start(controller.ledger()); } catch (Exception failure) {
            LogUtils.getLogger().error("PeldeNor could not open world data", failure);
        }
    }

    private void stopping(ServerStoppingEvent event) {
        // The buffered interactions and discounts are shut down before the controller is closed
        // and nulled, so events arriving later find no controller and do nothing.
        interactions.clear(); TradeDiscounts.stop();
        if (controller != null) { controller.close(); controller = null; }
    }

    private void entityJoined(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof Villager villager) {
            VillageWorkRoutine.recoverTool(villager);
            // A stored no-AI flag is applied once on joining and its key removed, so it does not
            // override later changes on the next load.
            if (villager.getPersistentData().contains("peldenor:held_no_ai")) {
                villager.setNoAi(villager.getPersistentData().getBooleanOr("peldenor:held_no_ai", false));
                villager.getPersistentData().remove("peldenor:held_no_ai");
            }
            VillagerNameplates.ensureSynced(villager);
        }
    }

    private void entityTick(net.neoforged.neoforge.event.tick.EntityTickEvent.Post event) {
        // Runs for each villager once every 20 of its own ticks; nameplate sync runs on both
        // sides, discount sync only on the server.
        if (event.getEntity() instanceof Villager villager && villager.tickCount % 20 == 0) {
            VillagerNameplates.ensureSynced(villager);
            if (!villager.level().isClientSide()) {
                TradeDiscounts.sync(villager);
            }
        }
    }

    /**
     * Uses the Pre tick and matches any Mob, not only villagers.
     */
    private void siteTick(net.neoforged.neoforge.event.tick.EntityTickEvent.Pre event) {
        if (event.getEntity() instanceof net.minecraft.world.entity.Mob npc) VillageSiteGuard.tick(npc);
    }

    /**
     * Buffered right-click positions are reported after the tick's events have resolved, then the
     * controller advances its own per-tick work.
     */
    private void tick(ServerTickEvent.Post event) { interactions.drain(this::protect);
        if (controller != null) controller.tick(); }
    private void protect(net.minecraft.world.level.LevelAccessor level, Collection<BlockPos> positions) {
        if (controller == null || !(level instanceof ServerLevel serverLevel)) return;
        // Starts as a copy so every input position is kept; the set removes duplicates when both
        // halves of a block were already listed.
        HashSet<BlockPos> expanded = new HashSet<>(positions);
        for (BlockPos p : positions) {
            BlockState state = serverLevel.getBlockState(p);
            // A lower half at y=64 adds y=65, and an upper half at y=65 adds y=64.
            if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) expanded.add(p.offset(0,
                state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER ? 1 : -1, 0));
            // A foot adds the cell one step along FACING, and a head adds the cell one step
            // against it; a foot at (0,64,0) facing north adds (0,64,-1).
            if (state.getBlock() instanceof net.minecraft.world.level.block.BedBlock) expanded.add(p.relative(
                state.getValue(net.minecraft.world.level.block.BedBlock.FACING),
                state.getValue(net.minecraft.world.level.block.BedBlock.PART) == BedPart.FOOT ? 1 : -1));
        }
        controller.playerEdited(serverLevel, expanded);
    }

    /**
     * Only uncancelled placements by server players count; a multi-place reports every replaced
     * position instead of the single event position.
     */
    private void blockPlaced(BlockEvent.EntityPlaceEvent e) { if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer)) return;
        if (e instanceof BlockEvent.EntityMultiPlaceEvent multi) protect(e.getLevel(), multi.getReplacedBlockSnapshots().stream().map(s -> s.getPos()).toList());
        else protect(e.getLevel(), java.util.List.of(e.getPos())); }
    private void blockBroken(BreakBlockEvent e) { if (!e.isCanceled() && e.getPlayer() instanceof ServerPlayer) protect(e.getLevel(), java.util.List.of(e.getPos())); }
    /**
     * Simulated tool modifications only test the result without changing the block, so they are
     * not reported.
     */
    private void blockTool(BlockEvent.BlockToolModificationEvent e) { if (!e.isCanceled() && !e.isSimulated() && e.getPlayer() instanceof ServerPlayer)
        protect(e.getLevel(), java.util.List.of(e.getPos())); }
    private void blockUsed(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock e) {
        // Captures the clicked block, plus the neighbour on the clicked face when a face is given,
        // together with the held item; the report waits for the tick drain.
        if (!e.isCanceled() && e.getEntity() instanceof ServerPlayer player && e.getLevel() instanceof ServerLevel world)
            interactions.capture(world, e.getFace() == null ? java.util.List.of(e.getPos()) :
                java.util.List.of(e.getPos(), e.getPos().relative(e.getFace())), player.getItemInHand(e.getHand()));
    }
    /**
     * Reported for any explosion, whatever caused it.
     */
    private void exploded(ExplosionEvent.Detonate e) { protect(e.getLevel(), e.getAffectedBlocks()); }

    private void interact(PlayerInteractEvent.EntityInteract event) {
        // Guards are left entirely to default handling and are never treated as villagers here.
        if (event.getTarget() instanceof GuardEntity) return;
        // Limiting to the main hand keeps one click from being handled once per hand; without
        // sneaking, the normal trade screen opens.
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getEntity().isShiftKeyDown()) return;
        // Cancelling with SUCCESS stops the trade screen; babies fall through to default
        // behaviour.
        if (event.getTarget() instanceof Villager villager && !villager.isBaby()) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            if (event.getEntity() instanceof ServerPlayer player && controller != null) controller.talk(player, villager);
        }
    }

    private void guardDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        // Cancels damage whose causing entity is a guard that canAttack says may not target the
        // victim.
        if (event.getSource().getEntity() instanceof GuardEntity guard && !guard.canAttack(event.getEntity()))
            event.setCanceled(true);
    }

    private void killed(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        // The else-if reports an entity as a fallen guard or a dead resident, never both.
        if (controller != null && event.getEntity() instanceof GuardEntity guard) controller.guardFallen(guard);
        else if (controller != null && event.getEntity() instanceof Villager resident) controller.residentDied(resident);
        // Credits the causing entity, so a player's projectile still counts; the key is the
        // registry id, such as "minecraft:zombie".
        if (controller != null && event.getSource().getEntity() instanceof ServerPlayer player)
            controller.killed(player, BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()).toString());
    }

    private void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) QuestController.message(player, controller == null ?
            "Não foi possível carregar os dados deste mundo. Consulte o log." :
            "Agache + botão direito em um villager adulto para conversar. Diário: /peldenor journal. Guia: /peldenor help");
    }
    private void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Lets the controller drop whatever it tracks for this player's UUID.
        if (controller != null) controller.disconnected(event.getEntity().getUUID());
    }

    private void commands(RegisterCommandsEvent event) {
        // The bare /peldenor runs the journal; village returns 1 and does nothing when no
        // controller is loaded.
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("peldenor")
            .executes(context -> journal(context.getSource().getPlayerOrException()))
            .then(Commands.literal("journal").executes(context -> journal(context.getSource().getPlayerOrException())))
            .then(Commands.literal("village").executes(context -> { if (controller != null) controller.village(context.getSource().getPlayerOrException()); return 1; }))
            .then(Commands.literal("help").executes(context -> { help(context.getSource().getPlayerOrException()); return 1; }));
        // The main command has to be registered first because the alias below looks its node up on
        // the dispatcher root.
        event.getDispatcher().register(command);
        // Alias that redirects to the main command; a redirect alone runs nothing, so the bare alias
        // opens the journal like the bare main command.
        event.getDispatcher().register(Commands.literal("npcquest").executes(context -> journal(context.getSource().getPlayerOrException()))
            .redirect(event.getDispatcher().getRoot().getChild("peldenor")));
    }

    /**
     * Sends each guide line as its own chat message, in order.
     */
    private void help(ServerPlayer player) {
        for (String line : new String[]{
            "Controles: agache (Shift por padrão) e use/interaja (botão direito por padrão) com um villager adulto para conversar. Os controles remapeados funcionam.",
            "Botão direito sem agachar abre as trocas. /peldenor journal abre o diário; /peldenor village mostra a vila. /npcquest é um alias. Não há atalho J próprio.",
            "A tela de missões mostra história, objetivo, progresso e recompensa. Use os botões ou Tab/Enter; role para ler textos longos. Depois/Esc mantém a missão já salva.",
            "Pedidos dos moradores próximos são preparados em segundo plano, mesmo durante outra conversa. Se a história da IA ainda não estiver pronta, uma missão local aparece imediatamente. Fechar mantém a missão salva.",
            "Coleta: traga os itens ao emissor. Entrega: leve ao destinatário. Conversa: fale com o alvo e volte ao emissor. Abate: derrote os zumbis após aceitar, na mesma dimensão.",
            "Cumpra o objetivo e volte ao villager indicado para concluir e receber a recompensa. Abates por outros jogadores não avançam sua missão.",
            "? indica oferta ou missão em andamento; ! indica objetivo cumprido, aguardando conclusão. Diário, memória e descontos são pessoais; a prosperidade da vila é compartilhada.",
            "Recusar mantém sua reputação. Cancelar uma missão aceita reduz a reputação com o emissor em 1. O limite é 5 missões ativas e 8 entradas abertas.",
            "Nesta edição, quests não geram invasões próprias. Zumbis e ataques nativos seguem as regras do Minecraft; o sistema de defesas do Hytale ainda não foi adaptado.",
            "Moradores constroem casas com camas conforme a população, mantendo uma casa de reserva. Com comida comunitária e cama livre, aldeões se reproduzem naturalmente. Agricultores sem sementes recebem uma pequena reserva para o plantio nativo. Consulte /peldenor village.",
            "Vilas registradas recebem guardas com espada e arco: 2 inicialmente, 3 com prosperidade 15 e 4 com 35. Reposição após morte espera 20 minutos reais; guardas não oferecem trocas ou quests.",
            "Desconto: 5% por conclusão, até 25%, por 30 minutos reais com o villager emissor. Nova conclusão renova o prazo; o custo principal permanece no mínimo em 1."
        }) QuestController.message(player, line);
    }
    /**
     * Returns 0 so the command counts as failed when no data is loaded, and 1 after opening the
     * journal.
     */
    private int journal(ServerPlayer player) {
        if (controller == null) { QuestController.message(player, "Dados indisponíveis. Consulte o log."); return 0; }
        controller.journal(player); return 1;
    }
}
