/*
 * Runs the villager quest features on a Minecraft server. Talking to a villager opens a
 * chest-style quest menu, and the quest is offered, accepted, completed or cancelled through
 * QuestLedger. QuestDrafts supplies proposals prepared ahead of time, and QuestNarrator.local
 * builds one when none is ready. tick() drives the periodic work: guard checks, village growth,
 * expiring frozen villagers, greeting walks, draft refreshes, foundation prompts and the
 * action-bar marker. Per-player maps share state between the menus and the tick: holds freeze a
 * villager's AI while its menu is open, approaches track a villager walking over to greet a
 * player, and retry spaces out prompts. After close() sets closed, talk, prepareNearby and tick
 * stop doing work.
 */
package com.peldenor.minecraft;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class QuestController implements AutoCloseable {
   private static final Logger LOG = LogUtils.getLogger();
   private final MinecraftServer server;
   private final QuestLedger ledger;
   private final QuestNarrator narrator;
   private final QuestDrafts drafts;
   private final VillageGrowth growth;
   private final VillageGuardService guards;

   /**
    * Forwards the block positions a player changed straight to VillageGrowth. Unlike talk and
    * tick, it does not check closed.
    */
   public void playerEdited(ServerLevel world, Collection<BlockPos> positions) {
      this.growth.playerEdited(world, positions);
   }
   // villagers frozen while a player has their quest menu open
   private final Map<UUID, QuestController.Hold> holds = new HashMap<>();
   // villagers walking towards a player to greet them in a new village
   private final Map<UUID, QuestController.Approach> approaches = new HashMap<>();
   /**
    * Per-player tick count before which detectFoundation and detectVillage will not prompt again.
    * It is set to ticks + 600 when a foundation prompt is shown and to ticks + 300 when a greeting
    * walk is abandoned. A missing entry reads as 0, so the player may be prompted at once.
    */
   private final Map<UUID, Long> retry = new HashMap<>();
   private boolean closed;
   /**
    * Counts tick() calls since this controller was built and is not persisted. All hold, approach
    * and retry deadlines are compared against it, so they only have meaning within this
    * controller's lifetime.
    */
   private long ticks;

   /**
    * Keeps persistent quest data under the world's data/peldenor folder, so each world has its own
    * ledger. The narrator's files live under the game directory's peldenor folder and are shared
    * across worlds.
    */
   QuestController(MinecraftServer server) throws IOException {
      this(server, server.getWorldPath(LevelResource.ROOT).resolve("data/peldenor"), FMLPaths.GAMEDIR.get().resolve("peldenor"));
   }

   /**
    * Order matters: the ledger is built first because growth and guards both receive it, and the
    * narrator is built before drafts, which wraps it. server::execute is passed to drafts as the
    * way to run work on the server thread. An IOException from any of these constructors escapes
    * and leaves the controller unbuilt.
    */
   public QuestController(MinecraftServer server, Path dataDirectory, Path engineDirectory) throws IOException {
      this.server = server;
      this.ledger = new QuestLedger(dataDirectory.resolve("state.json"));
      this.growth = new VillageGrowth(this.ledger, dataDirectory.resolve("village-construction.json"));
      this.guards = new VillageGuardService(this.ledger, dataDirectory.resolve("village-guards.json"));
      this.narrator = new QuestNarrator(engineDirectory);
      this.drafts = new QuestDrafts(this.narrator, server::execute);
   }

   /**
    * The player UUID string is the player key for every ledger call; npcId does the same for
    * villagers.
    */
   static String playerId(ServerPlayer player) {
      return player.getUUID().toString();
   }

   QuestLedger ledger() {
      return this.ledger;
   }

   /**
    * Gives the dimension identifier as text, for example "minecraft:overworld". Quests store it,
    * and completion and delivery lookups compare against it.
    */
   static String dimension(ServerPlayer player) {
      return player.level().dimension().identifier().toString();
   }

   static String npcId(Villager npc) {
      return npc.getUUID().toString();
   }

   /**
    * A custom name is passed through QuestLedger.clean with 45 as its argument. Otherwise the name
    * is the personal name plus the profession label, joined by " · ", for example "<personal name>
    * · Fazendeiro".
    */
   public static String name(Villager npc) {
      if (npc.hasCustomName()) {
         return QuestLedger.clean(npc.getCustomName().getString(), 45);
      } else {
         return VillagerNames.personalName(npc) + " · " + profession(npc);
      }
   }

   /**
    * Maps the path of the profession's registry key (for example "farmer") to a Portuguese label.
    * An unbound key becomes "none", and that case, like any profession not listed, falls to the
    * default "Morador".
    */
   public static String profession(Villager npc) {
      String profession = npc.getVillagerData().profession().unwrapKey().map(key -> key.identifier().getPath()).orElse("none");

      return switch (profession) {
         case "farmer" -> "Fazendeiro";
         case "librarian" -> "Bibliotecário";
         case "armorer" -> "Armeiro";
         case "weaponsmith" -> "Ferreiro";
         case "toolsmith" -> "Ferramenteiro";
         case "cleric" -> "Clérigo";
         case "fisherman" -> "Pescador";
         case "butcher" -> "Açougueiro";
         case "cartographer" -> "Cartógrafo";
         case "fletcher" -> "Flecheiro";
         case "leatherworker" -> "Curtidor";
         case "mason" -> "Pedreiro";
         case "shepherd" -> "Pastor";
         default -> "Morador";
      };
   }

   /**
    * Sends the text to the player's chat in aqua, prefixed with the mod's bracketed tag.
    */
   static void message(ServerPlayer player, String text) {
      player.sendSystemMessage(Component.literal("[PeldeNor] " + text).withStyle(ChatFormatting.AQUA));
   }

   /**
    * A villager counts as approachable only if it is not a GuardEntity, is alive and adult, is not
    * trading, has hurtTime 0 (it was not just hit), and has no living Monster in its bounding box
    * grown by 8 blocks. talk, draft preparation, growth work and hold expiry all use this test.
    */
   private boolean safe(Villager npc) {
      return !(npc instanceof GuardEntity) && npc.isAlive() && !npc.isBaby() && !npc.isTrading() && npc.hurtTime == 0 && npc.level()
         .getEntitiesOfClass(Monster.class, npc.getBoundingBox().inflate(8.0), monster -> monster.isAlive())
         .isEmpty();
   }

   /**
    * Returns false when a different player holds this villager in a menu or is being approached by
    * it. The caller's own entries never block it. The villager is compared by object identity, not
    * by UUID.
    */
   private boolean available(Villager npc, UUID player) {
      return this.holds.entrySet().stream().noneMatch(entry -> !entry.getKey().equals(player) && entry.getValue().npc == npc) && this.approaches.entrySet()
         .stream()
         .noneMatch(entry -> !entry.getKey().equals(player) && entry.getValue().npc == npc);
   }

   /**
    * The villager must be within 8 blocks (distance squared 64), safe and available, or the player
    * only gets the busy message. Checks run in order and the first match opens a menu: a pending
    * village-foundation request, then an active delivery addressed to this villager, then the
    * villager's own current quest, then a full journal of 8 entries. Only after all of these does
    * a new offer get made. IOExceptions and RuntimeExceptions are reported through failed.
    */
   public void talk(ServerPlayer player, Villager npc) {
      if (!this.closed && player.isAlive() && !player.isSpectator() && player.level() == npc.level() && !(player.distanceToSqr(npc) > 64.0) && this.safe(npc)
         && this.available(npc, player.getUUID())) {
         // The player is now talking to a villager directly, so any greeting walk toward them is
         // dropped and that villager's walk target is cleared.
         this.cancelApproach(player.getUUID());

         try {
            if (this.showFoundation(player, npc)) {
               return;
            }

            this.growth.bind(npc);
            this.ledger.transaction(() -> this.ledger.talk(playerId(player), dimension(player), npcId(npc)));
            // The delivery check comes before current() so that a villager who is the destination
            // of an active DELIVER quest in this dimension shows that quest. Only there can the
            // player complete it, even if this villager also has a quest of its own.
            Optional<QuestLedger.Quest> delivery = this.ledger
               .journal(playerId(player))
               .stream()
               .filter(
                  quest -> quest.status == QuestLedger.Status.ACTIVE
                     && quest.choice.kind() == QuestLedger.Kind.DELIVER
                     && dimension(player).equals(quest.dimension)
                     && npcId(npc).equals(quest.choice.destination())
               )
               .findFirst();
            if (delivery.isPresent()) {
               this.showQuest(player, npc, delivery.get());
               return;
            }

            Optional<QuestLedger.Quest> current = this.ledger.current(playerId(player), npcId(npc));
            if (current.isPresent()) {
               this.showQuest(player, npc, current.get());
               return;
            }

            // The journal cap of 8 matches the limit prepareNearby uses to stop preparing drafts.
            if (this.ledger.journal(playerId(player)).size() >= 8) {
               this.journal(player);
               return;
            }

            QuestLedger.Memory memory = this.ledger.memory(playerId(player), npcId(npc));
            List<QuestLedger.Choice> choices = this.catalog(player, npc, memory.offered);
            // Takes a proposal already prepared for this player–villager pair if one fits the
            // current context and choices. A null result means none was ready, and a local
            // proposal is then built on the spot.
            QuestNarrator.Proposal proposal = this.drafts.take(new QuestDrafts.Key(player.getUUID(), npc.getUUID()), this.draftContext(player, npc, memory), choices);
            if (proposal == null) {
               proposal = QuestNarrator.local(name(npc), choices);
            }

            // The proposal is copied into an effectively final local so the transaction lambda can
            // capture it.
            QuestNarrator.Proposal ready = proposal;
            QuestLedger.Quest quest = this.ledger
               .transaction(
                  () -> this.ledger.offer(playerId(player), npcId(npc), name(npc), dimension(player), ready.choice(), ready.title(), ready.description())
               );
            this.showQuest(player, npc, quest);
         } catch (IOException | RuntimeException failure) {
            failed(player, failure);
         }
      } else {
         message(player, "Este morador está ocupado. Tente novamente em um momento tranquilo.");
      }
   }

   private QuestDrafts.Context draftContext(ServerPlayer player, Villager npc, QuestLedger.Memory memory) {
      return new QuestDrafts.Context(dimension(player), name(npc), memory.reputation, memory.offered, memory.events);
   }

   /**
    * Called every 20 ticks from tick. It picks villagers within 24 blocks (576 is 24 squared; the
    * box test alone would allow corners) that could receive a new offer: safe, available, with no
    * current quest from them, and not the destination of an active delivery. The nearest
    * PER_PLAYER are kept, drafts for any other villager are dropped with retain, and the rest are
    * passed to consider. Dead or spectating players, or players whose journal holds 8 or more
    * quests, have all their drafts forgotten.
    */
   public void prepareNearby(ServerPlayer player) {
      if (!this.closed) {
         UUID id = player.getUUID();
         if (player.isAlive() && !player.isSpectator() && this.ledger.journal(playerId(player)).size() < 8) {
            List<QuestLedger.Quest> journal = this.ledger.journal(playerId(player));
            List<Villager> nearby = player.level()
               .getEntitiesOfClass(
                  Villager.class,
                  player.getBoundingBox().inflate(24.0),
                  candidate -> player.distanceToSqr(candidate) <= 576.0
                     && this.safe(candidate)
                     && this.available(candidate, id)
                     && this.ledger.current(playerId(player), npcId(candidate)).isEmpty()
                     && journal.stream()
                        .noneMatch(
                           quest -> quest.status == QuestLedger.Status.ACTIVE
                              && quest.choice.kind() == QuestLedger.Kind.DELIVER
                              && dimension(player).equals(quest.dimension)
                              && npcId(candidate).equals(quest.choice.destination())
                        )
               );
            nearby.sort(Comparator.comparingDouble(player::distanceToSqr));
            List<Villager> selected = nearby.stream().limit(QuestDrafts.PER_PLAYER).toList();
            HashSet<UUID> ids = new HashSet<>();
            for (Villager npc : selected) {
               ids.add(npc.getUUID());
            }
            this.drafts.retain(id, ids);

            for (Villager npc : selected) {
               QuestLedger.Memory memory = this.ledger.memory(playerId(player), npcId(npc));
               this.drafts.consider(new QuestDrafts.Key(id, npc.getUUID()), this.draftContext(player, npc, memory), this.catalog(player, npc, memory.offered));
            }
         } else {
            this.drafts.forget(id);
         }
      }
   }

   /**
    * Always builds COLLECT and KILL choices, and adds DELIVER and TALK only when another adult
    * villager is nearby, so the list has 2 or 4 entries. The resource index is floorMod(uuidHash +
    * offered, 5), so it moves by one each time offered grows. For example, hash 7 with offered 0
    * gives index 2 (OAK_LOG, 12 needed), and offered 1 gives index 3 (CARROT, 6 needed). floorMod
    * keeps negative hashes inside 0..4.
    */
   private List<QuestLedger.Choice> catalog(ServerPlayer player, Villager source, int offered) {
      Item[] resources = new Item[]{Items.WHEAT, Items.COAL, Items.OAK_LOG, Items.CARROT, Items.COBBLESTONE};
      int index = Math.floorMod(source.getUUID().hashCode() + offered, resources.length);
      Item target = resources[index];
      int amount = target == Items.OAK_LOG || target == Items.COBBLESTONE ? 12 : 6;
      String reward = reward(player);
      // Diamond and netherite scrap rewards give 1 item; raw iron and raw copper give 3.
      int rewardCount = !reward.equals("minecraft:netherite_scrap") && !reward.equals("minecraft:diamond") ? 3 : 1;
      ArrayList<QuestLedger.Choice> options = new ArrayList<>();
      options.add(
         new QuestLedger.Choice(
            QuestLedger.Kind.COLLECT,
            itemId(target),
            amount,
            null,
            null,
            "Traga " + amount + " × " + new ItemStack(target).getHoverName().getString() + " para " + name(source) + ".",
            reward,
            rewardCount
         )
      );
      options.add(
         new QuestLedger.Choice(
            QuestLedger.Kind.KILL,
            "minecraft:zombie",
            3,
            null,
            null,
            "Derrote 3 zumbis nesta dimensão e volte a " + name(source) + ".",
            reward,
            rewardCount
         )
      );
      // Destinations are living adult non-guard villagers other than the source in a box grown by
      // 40 blocks. The nearest one becomes the target of both DELIVER and TALK, and its block
      // position goes into the objective text.
      List<Villager> destinations = source.level()
         .getEntitiesOfClass(
            Villager.class, source.getBoundingBox().inflate(40.0), other -> other != source && !(other instanceof GuardEntity) && other.isAlive() && !other.isBaby()
         );
      if (!destinations.isEmpty()) {
         Villager destination = destinations.stream().min(Comparator.comparingDouble(source::distanceToSqr)).orElseThrow();
         options.add(
            new QuestLedger.Choice(
               QuestLedger.Kind.DELIVER,
               "minecraft:bread",
               3,
               npcId(destination),
               name(destination),
               "Entregue 3 pães a " + name(destination) + " (perto de " + destination.blockPosition().toShortString() + ").",
               reward,
               rewardCount
            )
         );
         options.add(
            new QuestLedger.Choice(
               QuestLedger.Kind.TALK,
               "minecraft:villager",
               1,
               npcId(destination),
               name(destination),
               "Converse com " + name(destination) + " (perto de " + destination.blockPosition().toShortString() + ") e volte a " + name(source) + ".",
               reward,
               rewardCount
            )
         );
      }

      // The choices are returned as an unmodifiable copy.
      return List.copyOf(options);
   }

   /**
    * Scans helmet, chest, legs, boots and main hand, and keeps the highest tier found by substring
    * match on the registry id. For example, an iron helmet plus a diamond sword gives tier 2, so
    * the reward is diamond. Netherite is checked first, so a netherite item never counts as a
    * lower tier. With no matching gear the reward is raw copper.
    */
   private static String reward(ServerPlayer player) {
      int tier = 0;

      for (EquipmentSlot slot : List.of(
         EquipmentSlot.HEAD,
         EquipmentSlot.CHEST,
         EquipmentSlot.LEGS,
         EquipmentSlot.FEET,
         EquipmentSlot.MAINHAND
      )) {
         String item = itemId(player.getItemBySlot(slot).getItem());
         if (item.contains("netherite_")) {
            tier = Math.max(tier, 3);
         } else if (item.contains("diamond_")) {
            tier = Math.max(tier, 2);
         } else if (item.contains("iron_")) {
            tier = Math.max(tier, 1);
         }
      }

      return switch (tier) {
         case 1 -> "minecraft:raw_iron";
         case 2 -> "minecraft:diamond";
         case 3 -> "minecraft:netherite_scrap";
         default -> "minecraft:raw_copper";
      };
   }

   private static String itemId(Item item) {
      return BuiltInRegistries.ITEM.getKey(item).toString();
   }

   /**
    * Identifier.parse throws on a malformed id, and that exception reaches whichever try block
    * called this method.
    */
   private static Item item(String id) {
      return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
   }

   /**
    * Looks only at inventory slots 0–35 (hotbar and main grid), so armor and offhand are not
    * counted. Custom-named stacks are skipped, both here and in consume, so renamed items never
    * count toward a quest or get taken.
    */
   public static int count(ServerPlayer player, String id) {
      int count = 0;

      for (int i = 0; i < 36; i++) {
         ItemStack stack = player.getInventory().getItem(i);
         if (!stack.isEmpty() && id.equals(itemId(stack.getItem())) && !stack.has(DataComponents.CUSTOM_NAME)) {
            count += stack.getCount();
         }
      }

      return count;
   }

   /**
    * Takes items slot by slot until amount reaches 0, skipping custom-named stacks like count
    * does. If fewer items are present, it takes what there is without failing.
    */
   public static void consume(ServerPlayer player, String id, int amount) {
      for (int i = 0; i < 36 && amount > 0; i++) {
         ItemStack stack = player.getInventory().getItem(i);
         if (id.equals(itemId(stack.getItem())) && !stack.has(DataComponents.CUSTOM_NAME)) {
            int take = Math.min(amount, stack.getCount());
            stack.shrink(take);
            amount -= take;
         }
      }

      player.getInventory().setChanged();
   }

   /**
    * When add reports failure, the stack is dropped as an item entity from the player instead, so
    * a full inventory still gets the reward.
    */
   private static void give(ServerPlayer player, Item item, int count) {
      ItemStack stack = new ItemStack(item, count);
      if (!player.getInventory().add(stack)) {
         player.drop(stack, false, Prediction.SERVER_ONLY);
      }
   }

   /**
    * For COLLECT and DELIVER, progress is the live inventory count capped at the required amount:
    * 9 wheat against 6 required reads as 6. KILL and TALK use the progress stored on the quest.
    */
   private int progress(ServerPlayer player, QuestLedger.Quest quest) {
      return quest.choice.kind() != QuestLedger.Kind.COLLECT && quest.choice.kind() != QuestLedger.Kind.DELIVER
         ? quest.progress
         : Math.min(quest.choice.amount(), count(player, quest.choice.target()));
   }

   /**
    * The provider lambda runs when the menu opens. It creates a fresh token, drops any earlier
    * hold this player had, and records a hold that saves the villager's previous noAi and expires
    * 2400 ticks later. It then stores a persistent flag, stops navigation and freezes the AI. The
    * close callback releases the hold only if the token matches, so closing an older menu cannot
    * free a newer hold. With npc null, as for the journal, nothing is frozen. The encoded view is
    * sent as UTF text with a 24000 character limit.
    */
   private void open(ServerPlayer player, Villager npc, QuestView view, IntConsumer action, Runnable closedAction) {
      try {
         player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> {
            UUID token = UUID.randomUUID();
            if (npc != null) {
               this.release(player.getUUID(), null);
               this.holds.put(player.getUUID(), new QuestController.Hold(token, npc, npc.isNoAi(), this.ticks + 2400L));
               npc.getPersistentData().putBoolean("peldenor:held_no_ai", npc.isNoAi());
               npc.getNavigation().stop();
               npc.setNoAi(true);
            }

            return new QuestMenu(id, inventory, view, npc, action, () -> {
               this.release(player.getUUID(), token);
               closedAction.run();
            });
         }, Component.literal("PeldeNor · " + view.section())), data -> data.writeUtf(view.encode(), 24000));
      } catch (RuntimeException failure) {
         this.release(player.getUUID(), null);
         closedAction.run();
         throw failure;
      }
   }

   /**
    * Builds a fallback title from the quest kind and hands it to QuestNarrative.grounded together
    * with the stored title, description, amount and objective.
    */
   private QuestNarrative.Text narrative(QuestLedger.Quest quest) {
      String title = switch (quest.choice.kind()) {
         case KILL -> "Proteja a vila dos zumbis";
         case COLLECT -> "Materiais para a comunidade";
         case DELIVER -> "Uma entrega para " + quest.choice.destinationName();
         case TALK -> "Uma conversa com " + quest.choice.destinationName();
      };
      return QuestNarrative.grounded(quest.choice.kind().name(), quest.choice.amount(), quest.title, quest.description, title, quest.choice.objective());
   }

   /**
    * Slot 38 is the primary button (accept, or complete), 42 declines or cancels, 48 opens the
    * journal (only outside the journal), and 49 means later or back. The primary button is enabled
    * only for offers or when the player is at the receiver, so an active quest seen elsewhere
    * shows a disabled "Volte ao morador". The receiver is the destination for DELIVER and the
    * quest giver otherwise. The 2 bread and 5 XP in the reward line match what complete grants.
    */
   private QuestView questView(ServerPlayer player, QuestLedger.Quest quest, boolean atReceiver, boolean journal) {
      boolean offered = quest.status == QuestLedger.Status.OFFERED;
      QuestNarrative.Text text = this.narrative(quest);
      ArrayList<QuestView.Action> actions = new ArrayList<>();
      boolean primaryEnabled = offered || atReceiver;
      actions.add(new QuestView.Action(38, offered ? "Aceitar" : (atReceiver ? "Concluir" : "Volte ao morador"), primaryEnabled));
      actions.add(new QuestView.Action(42, offered ? "Recusar" : "Cancelar", true));
      if (!journal) {
         actions.add(new QuestView.Action(48, "Diário", true));
      }
      actions.add(new QuestView.Action(49, journal ? "Voltar" : "Depois", true));
      String receiver = quest.choice.kind() == QuestLedger.Kind.DELIVER ? quest.choice.destinationName() : quest.npcName;
      return new QuestView(
         offered ? "NOVA MISSÃO" : "EM ANDAMENTO",
         text.title(),
         quest.npcName,
         text.description(),
         quest.choice.objective(),
         quest.choice.rewardCount()
            + " × "
            + new ItemStack(item(quest.choice.reward())).getHoverName().getString()
            + "  ·  2 pães  ·  5 XP  ·  +2 reputação",
         "Concluir com: " + receiver + ". " + (offered ? "" : "Cancelar: -1 de reputação. ") + this.ledger.discountDescription(playerId(player), quest.npc),
         this.progress(player, quest),
         quest.choice.amount(),
         !offered,
         List.of(),
         actions
      );
   }

   /**
    * Only applies when a QuestMenu is open. The supplier looks the quest up again by id on each
    * call, so progress follows ledger and inventory changes. A quest that has disappeared reads as
    * 0.
    */
   private void track(ServerPlayer player, QuestLedger.Quest quest) {
      if (player.containerMenu instanceof QuestMenu menu) {
         menu.trackProgress(() -> {
            QuestLedger.Quest current = this.ledger.get(playerId(player), quest.id);
            return current == null ? 0 : this.progress(player, current);
         });
      }
   }

   /**
    * A null token releases whatever hold the player has; a token releases only the matching hold.
    * Releasing restores the villager's saved noAi value and removes the persistent flag.
    */
   private void release(UUID player, UUID token) {
      QuestController.Hold hold = this.holds.get(player);
      if (hold != null && (token == null || hold.token.equals(token))) {
         this.holds.remove(player);
         hold.npc.setNoAi(hold.noAi);
         hold.npc.getPersistentData().remove("peldenor:held_no_ai");
      }
   }

   private void showQuest(ServerPlayer player, Villager npc, QuestLedger.Quest quest) {
      // The player counts as at the receiver when this villager is the delivery destination
      // (DELIVER) or the quest giver (every other kind).
      boolean atReceiver = npcId(npc).equals(quest.choice.kind() == QuestLedger.Kind.DELIVER ? quest.choice.destination() : quest.npc);
      this.open(player, npc, this.questView(player, quest, atReceiver, false), slot -> {
         try {
            if (slot == 49) {
               player.closeContainer();
               return;
            }

            if (slot == 48) {
               this.journal(player);
               return;
            }

            // Which action slot 38 takes depends on the status the quest had when this menu was
            // built. After a successful accept, the menu reopens with the quest read fresh from
            // the ledger, so it now shows the active version.
            if (slot == 38 && quest.status == QuestLedger.Status.OFFERED) {
               if (this.ledger.transaction(() -> this.ledger.accept(playerId(player), quest.id))) {
                  message(player, "Missão aceita: " + this.narrative(quest).title());
                  this.showQuest(player, npc, this.ledger.get(playerId(player), quest.id));
               }
            } else if (slot == 38 && quest.status == QuestLedger.Status.ACTIVE) {
               this.complete(player, npc, quest.id);
            } else if (slot == 42) {
               // Ending an offer records DECLINED and ending an accepted quest records CANCELLED.
               // The message and close happen only when the ledger reports the change took effect.
               QuestLedger.Status ending = quest.status == QuestLedger.Status.OFFERED ? QuestLedger.Status.DECLINED : QuestLedger.Status.CANCELLED;
               if (this.ledger.transaction(() -> this.ledger.end(playerId(player), quest.id, ending))) {
                  message(player, ending == QuestLedger.Status.DECLINED ? "Missão recusada." : "Missão cancelada.");
                  player.closeContainer();
               }
            }
         } catch (IOException | RuntimeException failure) {
            failed(player, failure);
         }
      }, () -> {
      });
      // Called after open so that containerMenu is the quest menu just opened and gets a progress
      // supplier.
      this.track(player, quest);
   }

   /**
    * Rechecks everything from the ledger rather than trusting the menu: the quest must be ACTIVE
    * and in the player's dimension, this villager must be the receiver, and the player must be
    * within 8 blocks. Items are taken and rewards given only after the ledger transaction marking
    * the quest COMPLETED returns true. An incomplete objective produces a message such as
    * "Objetivo ainda incompleto: 4/6".
    */
   private void complete(ServerPlayer player, Villager npc, String id) throws IOException {
      QuestLedger.Quest quest = this.ledger.get(playerId(player), id);
      if (quest != null && quest.status == QuestLedger.Status.ACTIVE && dimension(player).equals(quest.dimension)) {
         String receiver = quest.choice.kind() == QuestLedger.Kind.DELIVER ? quest.choice.destination() : quest.npc;
         if (npcId(npc).equals(receiver) && !(player.distanceToSqr(npc) > 64.0)) {
            int progress = this.progress(player, quest);
            if (progress < quest.choice.amount()) {
               message(player, "Objetivo ainda incompleto: " + progress + "/" + quest.choice.amount());
            } else if (item(quest.choice.reward()) != null && (item(quest.choice.target()) != null || (quest.choice.kind() != QuestLedger.Kind.COLLECT && quest.choice.kind() != QuestLedger.Kind.DELIVER))) {
               if (this.ledger.transaction(() -> {
                  quest.progress = progress;
                  return this.ledger.end(playerId(player), id, QuestLedger.Status.COMPLETED);
               })) {
                  if (quest.choice.kind() == QuestLedger.Kind.COLLECT || quest.choice.kind() == QuestLedger.Kind.DELIVER) {
                     consume(player, quest.choice.target(), quest.choice.amount());
                  }

                  give(player, item(quest.choice.reward()), quest.choice.rewardCount());
                  give(player, Items.BREAD, 2);
                  player.giveExperiencePoints(5);
                  player.getInventory().setChanged();
                  message(player, "Missão concluída! " + name(npc) + " vai lembrar da sua ajuda. " + this.ledger.discountDescription(playerId(player), quest.npc));
                  player.closeContainer();
                  if (quest.village != null) {
                     message(player, "Sua ajuda trouxe +1 de prosperidade para a vila.");
                  }
               }
            } else {
               throw new IllegalStateException("Um item desta missão não está disponível.");
            }
         } else {
            message(player, "Volte ao morador indicado para concluir.");
         }
      }
   }

   /**
    * Snapshots the journal so that slot 10 + i keeps pointing at the quest shown there even if the
    * ledger changes while the menu is open. Each entry is labeled as a new offer, ready to hand in
    * (progress at or above the amount), or in progress. Clicks outside the listed range are
    * ignored, and no villager is frozen because npc is null.
    */
   public void journal(ServerPlayer player) {
      List<QuestLedger.Quest> quests = List.copyOf(this.ledger.journal(playerId(player)));
      ArrayList<QuestView.Entry> entries = new ArrayList<>();

      for (int i = 0; i < quests.size(); i++) {
         QuestLedger.Quest quest = quests.get(i);
         entries.add(
            new QuestView.Entry(
               10 + i,
               this.narrative(quest).title(),
               quest.npcName,
               quest.status == QuestLedger.Status.OFFERED ? "Nova oferta" : (this.progress(player, quest) >= quest.choice.amount() ? "Pronta para entregar" : "Em andamento"),
               this.progress(player, quest),
               quest.choice.amount()
            )
         );
      }

      QuestView view = new QuestView(
         "DIÁRIO",
         "Suas aventuras",
         "",
         quests.isEmpty() ? "Seu diário está vazio. Agache e clique com o botão direito em um villager adulto para conversar." : "Escolha uma missão para ler seus detalhes.",
         "",
         "",
         "",
         0,
         0,
         false,
         entries,
         List.of(new QuestView.Action(49, "Fechar", true))
      );
      this.open(player, null, view, slot -> {
         if (slot == 49) {
            player.closeContainer();
         } else {
            int index = slot - 10;
            if (index >= 0 && index < quests.size()) {
               this.journalDetails(player, quests.get(index));
            }
         }
      }, () -> {
      });
   }

   /**
    * Checks adult non-guard villagers within 24 blocks, nearest first, binding each to growth. It
    * describes the first one the ledger records a residence for. Only IOException is caught here.
    */
   public void village(ServerPlayer player) {
      List<Villager> residents = player.level().getEntitiesOfClass(Villager.class, player.getBoundingBox().inflate(24.0), resident -> !(resident instanceof GuardEntity) && !resident.isBaby() && resident.isAlive());
      residents.sort(Comparator.comparingDouble(player::distanceToSqr));

      try {
         for (Villager npc : residents) {
            this.growth.bind(npc);
            if (this.ledger.residence(npcId(npc)) != null) {
               message(player, this.growth.describe(npc));
               return;
            }
         }

         message(player, "Aproxime-se de um morador de uma vila para acompanhar seu crescimento.");
      } catch (IOException failure) {
         failed(player, failure);
      }
   }

   /**
    * Opens the quest with atReceiver false, so an active quest cannot be completed from the
    * journal; only accept (38), cancel or decline (42) and back (49) act. After accept or end, the
    * journal is reopened.
    */
   private void journalDetails(ServerPlayer player, QuestLedger.Quest quest) {
      this.open(player, null, this.questView(player, quest, false, true), slot -> {
         try {
            if (slot == 49) {
               this.journal(player);
            }

            if (slot == 38 && quest.status == QuestLedger.Status.OFFERED) {
               this.ledger.transaction(() -> this.ledger.accept(playerId(player), quest.id));
               this.journal(player);
            }

            if (slot == 42) {
               this.ledger
                  .transaction(() -> this.ledger.end(playerId(player), quest.id, quest.status == QuestLedger.Status.OFFERED ? QuestLedger.Status.DECLINED : QuestLedger.Status.CANCELLED));
               this.journal(player);
            }
         } catch (IOException | RuntimeException failure) {
            failed(player, failure);
         }
      }, () -> {
      });
      this.track(player, quest);
   }

   /**
    * Records the kill by entity id for the player in their current dimension; a persistence
    * failure is reported to that player.
    */
   void killed(ServerPlayer player, String entityId) {
      try {
         this.ledger.transaction(() -> this.ledger.kill(playerId(player), dimension(player), entityId));
      } catch (IOException failure) {
         failed(player, failure);
      }
   }

   void guardFallen(GuardEntity guard) {
      this.guards.fallen(guard);
   }

   /**
    * With no player to notify, a persistence failure is only logged. censusChanged runs only after
    * the transaction succeeds.
    */
   void residentDied(Villager npc) {
      try {
         this.ledger.transaction(() -> {
            this.ledger.residentDied(npcId(npc));
            return true;
         });
         this.growth.censusChanged();
      } catch (IOException failure) {
         LOG.error("Could not persist resident death", failure);
      }
   }

   /**
    * ticks is incremented first, so the first call sees 1. Guards run every 100 ticks and growth
    * every tick. Growth gets two predicates: one for whether a villager may work (safe, awake, not
    * held or approaching) and one for whether a living non-spectator player is within 160 blocks
    * (25600 is 160 squared).
    */
   void tick() {
      if (!this.closed) {
         this.ticks++;
         if (this.ticks % 100L == 0L) {
            this.guards.tick(this.server);
         }

         this.growth
            .tick(
               this.server,
               npc -> this.safe(npc)
                  && !npc.isSleeping()
                  && this.holds.values().stream().noneMatch(hold -> hold.npc == npc)
                  && this.approaches.values().stream().noneMatch(approach -> approach.npc == npc),
               npc -> npc.level().players().stream().anyMatch(nearby -> nearby.isAlive() && !nearby.isSpectator() && nearby.distanceToSqr(npc) <= 25600.0)
            );
         // Every 10 ticks a hold ends when the player is gone, dead, in another level, over 8
         // blocks away, no longer in a QuestMenu, when the villager stops being safe, or when the
         // 2400-tick deadline passes. Entries are copied first because release removes from the
         // map during the loop.
         if (this.ticks % 10L == 0L) {
            for (Map.Entry<UUID, QuestController.Hold> entry : List.copyOf(this.holds.entrySet())) {
               ServerPlayer player = this.server.getPlayerList().getPlayer(entry.getKey());
               QuestController.Hold hold = entry.getValue();
               if (player == null
                  || !player.isAlive()
                  || player.level() != hold.npc.level()
                  || player.distanceToSqr(hold.npc) > 64.0
                  || !this.safe(hold.npc)
                  || this.ticks >= hold.deadline
                  || !(player.containerMenu instanceof QuestMenu)) {
                  // Only a quest menu is closed; then the hold is released with its own token.
                  if (player != null && player.containerMenu instanceof QuestMenu) {
                     player.closeContainer();
                  }

                  this.release(entry.getKey(), hold.token);
               }
            }

            // updateApproach runs every 10 ticks, while drafts, markers and prompts run every 20.
            // The marker and detection need the plain inventory screen and no active hold. A
            // player already being approached skips detectFoundation. For everyone else, the
            // marker shows only when detectFoundation did not open a prompt. detectVillage is
            // skipped while an approach is running or before the retry tick.
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
               this.updateApproach(player);
               if (this.ticks % 20L == 0L) {
                  this.prepareNearby(player);
               }

               if (this.ticks % 20L == 0L
                  && player.isAlive()
                  && !player.isSpectator()
                  && player.containerMenu instanceof InventoryMenu
                  && !this.holds.containsKey(player.getUUID())
                  && (this.approaches.containsKey(player.getUUID()) || !this.detectFoundation(player))) {
                  this.marker(player);
                  if (!this.approaches.containsKey(player.getUUID())
                     && this.ticks >= this.retry.getOrDefault(player.getUUID(), 0L)) {
                     this.detectVillage(player);
                  }
               }
            }
         }
      }
   }

   /**
    * Shows, on the action bar, the nearest living adult villager within 6 blocks. It is prefixed
    * "! " when the player has an active quest with that villager whose progress reached the
    * amount, "? " for any other current quest, and nothing otherwise.
    */
   private void marker(ServerPlayer player) {
      List<Villager> villagers = player.level().getEntitiesOfClass(Villager.class, player.getBoundingBox().inflate(6.0), villager -> villager.isAlive() && !villager.isBaby());
      Villager nearest = villagers.stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
      if (nearest != null) {
         Optional<QuestLedger.Quest> current = this.ledger.current(playerId(player), npcId(nearest));
         String marker = current.map(
               quest -> quest.status == QuestLedger.Status.ACTIVE && this.progress(player, quest) >= quest.choice.amount() ? "! " : "? "
            )
            .orElse("");
         player.sendSystemMessage(Component.literal(marker + name(nearest) + " · Agache + botão direito para conversar").withStyle(ChatFormatting.GOLD), true);
      }
   }

   /**
    * Returns false when growth has no founding request for this villager. Otherwise it opens the
    * yes, no or later dialog and returns true. Any button other than 50 or 51 counts as NO. Before
    * the answer is applied, the villager must still be safe and answerFoundation must accept the
    * request, otherwise nothing is authorized. Every path closes the menu.
    */
   private boolean showFoundation(ServerPlayer player, Villager npc) throws IOException {
      VillageConstruction.FoundingRequest request = this.growth.foundingRequest(npc);
      if (request == null) {
         return false;
      } else {
         VillageConstruction.Pos position = request.position();
         QuestView view = QuestView.message(
            "NOVA VILA",
            "Posso fundar uma vila aqui?",
            name(npc),
            "Quero estabelecer uma vila perto de X "
               + position.x()
               + ", Z "
               + position.z()
               + ". Vou construir uma casa para dois moradores, trazer um companheiro e preparar a praça antes de expandir.\n\nDepois: volto a pedir após um dia do jogo. Sim: autoriza a construção. Não: impede novas fundações num raio de 150 blocos deste local, para todos os aldeões.",
            List.of(new QuestView.Action(50, "Depois", true), new QuestView.Action(51, "Sim", true), new QuestView.Action(52, "Não", true))
         );
         this.open(player, npc, view, button -> {
            VillageConstruction.FoundingDecision answer = switch (button) {
               case 50 -> VillageConstruction.FoundingDecision.LATER;
               case 51 -> VillageConstruction.FoundingDecision.YES;
               default -> VillageConstruction.FoundingDecision.NO;
            };

            try {
               if (!this.safe(npc) || !this.growth.answerFoundation(npc, request, answer)) {
                  message(player, "O pedido mudou ou este local já pertence a uma vila. Nenhuma nova fundação foi autorizada.");
                  player.closeContainer();
                  return;
               }

               message(
                  player,
                  switch (answer) {
                     case YES -> "Fundação autorizada. O aldeão pode começar durante o dia.";
                     case NO -> "Novas fundações bloqueadas num raio de 150 blocos deste local.";
                     default -> "O aldeão voltará a pedir após um dia do jogo.";
                  }
               );
               player.closeContainer();
            } catch (IOException failure) {
               failed(player, failure);
               player.closeContainer();
            }
         }, () -> {
         });
         return true;
      }
   }

   /**
    * Candidates are safe villagers within 8 blocks that have AI on, are available, and have a
    * pending founding request. When the retry tick has not been reached, it returns false without
    * prompting. Otherwise the next prompt is pushed 600 ticks ahead; for example, a prompt at tick
    * 1000 allows the next at 1600.
    */
   private boolean detectFoundation(ServerPlayer player) {
      List<Villager> candidates = player.level()
         .getEntitiesOfClass(
            Villager.class,
            player.getBoundingBox().inflate(8.0),
            candidate -> this.safe(candidate) && !candidate.isNoAi() && this.available(candidate, player.getUUID()) && player.distanceToSqr(candidate) <= 64.0 && this.growth.foundingRequest(candidate) != null
         );
      candidates.sort(Comparator.comparingDouble(player::distanceToSqr));

      // only the nearest candidate is considered
      for (Villager npc : candidates) {
         try {
            if (this.ticks < this.retry.getOrDefault(player.getUUID(), 0L)) {
               return false;
            }

            this.retry.put(player.getUUID(), this.ticks + 600L);
            return this.showFoundation(player, npc);
         } catch (IOException failure) {
            failed(player, failure);
            return false;
         }
      }

      return false;
   }

   /**
    * Goes through villagers within 24 blocks, nearest first, looking for one standing in a village
    * structure piece. The player must be inside that structure's bounding box widened by 8 blocks
    * on X and Z. The village key is the dimension plus "/village/" plus the structure start's
    * packed chunk position, so each generated village greets a player once. The first match
    * returns either way: already welcomed, bind failed, or an approach with a 600-tick deadline
    * and a walk target at speed 0.65, stopping within 3 blocks.
    */
   private void detectVillage(ServerPlayer player) {
      List<Villager> candidates = player.level()
         .getEntitiesOfClass(Villager.class, player.getBoundingBox().inflate(24.0), candidate -> this.safe(candidate) && !candidate.isNoAi() && this.available(candidate, player.getUUID()));
      candidates.sort(Comparator.comparingDouble(player::distanceToSqr));

      for (Villager npc : candidates) {
         StructureStart start = player.level().structureManager().getStructureWithPieceAt(npc.blockPosition(), StructureTags.VILLAGE);
         if (start.isValid()) {
            BoundingBox box = start.getBoundingBox();
            if (player.getX() >= box.minX() - 8
               && player.getX() <= box.maxX() + 8
               && player.getZ() >= box.minZ() - 8
               && player.getZ() <= box.maxZ() + 8) {
               String village = dimension(player) + "/village/" + start.getChunkPos().pack();

               try {
                  this.growth.bind(npc);
               } catch (IOException failure) {
                  failed(player, failure);
                  return;
               }

               if (this.ledger.welcomed(playerId(player), village)) {
                  return;
               }

               this.approaches.put(player.getUUID(), new QuestController.Approach(npc, village, this.ticks + 600L));
               npc.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(player, 0.65F, 3));
               return;
            }
         }
      }
   }

   /**
    * The walk continues while the player is alive and visible, in the same level, within 32 blocks
    * (1024), before the deadline, on the plain inventory screen, and the villager stays safe. The
    * walk target is refreshed until the villager is within 3 blocks (9) and has line of sight. It
    * then greets once. If a condition fails, the walk is cancelled and detection waits 300 ticks.
    */
   private void updateApproach(ServerPlayer player) {
      QuestController.Approach approach = this.approaches.get(player.getUUID());
      if (approach != null) {
         Villager npc = approach.npc;
         if (player.isAlive()
            && !player.isSpectator()
            && player.level() == npc.level()
            && !(player.distanceToSqr(npc) > 1024.0)
            && this.ticks < approach.deadline
            && player.containerMenu instanceof InventoryMenu
            && this.safe(npc)) {
            if (player.distanceToSqr(npc) > 9.0 || !npc.hasLineOfSight(player)) {
               npc.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(player, 0.65F, 3));
               return;
            }

            this.cancelApproach(player.getUUID());

            try {
               // The welcome is checked again here because the player may have been welcomed to
               // this village since the approach began.
               if (this.ledger.welcomed(playerId(player), approach.village)) {
                  return;
               }

               QuestView view = QuestView.message(
                  "BEM-VINDO",
                  "Uma nova vila para conhecer",
                  name(npc),
                  "Eu sou "
                     + name(npc)
                     + ". Aqui você pode negociar, conhecer moradores e ajudar nossa comunidade. Agache + botão direito em um villager para conversar. Seu diário está em /peldenor journal. Nós vamos lembrar da sua ajuda nesta aventura.",
                  List.of(new QuestView.Action(38, "Conversar", true), new QuestView.Action(49, "Obrigado!", true))
               );
               // "Conversar" closes the greeting and then calls talk, which opens the regular
               // quest menu for the same villager.
               this.open(player, npc, view, slot -> {
                  if (slot == 38) {
                     player.closeContainer();
                     this.talk(player, npc);
                  }

                  if (slot == 49) {
                     player.closeContainer();
                  }
               }, () -> {
               });
               // The welcome is recorded only if the greeting menu actually opened, so a failed
               // open lets the player be greeted again later.
               if (player.containerMenu instanceof QuestMenu) {
                  this.ledger.transaction(() -> {
                     this.ledger.welcome(playerId(player), approach.village);
                     return true;
                  });
               }
            } catch (IOException | RuntimeException failure) {
               failed(player, failure);
               player.closeContainer();
            }
         } else {
            this.cancelApproach(player.getUUID());
            this.retry.put(player.getUUID(), this.ticks + 300L);
         }
      }
   }

   /**
    * Does nothing when the player has no approach; otherwise it clears the villager's walk target
    * and stops its navigation so it no longer follows the player.
    */
   private void cancelApproach(UUID player) {
      QuestController.Approach approach = this.approaches.remove(player);
      if (approach != null) {
         approach.npc.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
         approach.npc.getNavigation().stop();
      }
   }

   /**
    * Clears every piece of per-player state: drafts, greeting walk, frozen villager and retry
    * timer.
    */
   void disconnected(UUID player) {
      this.drafts.forget(player);
      this.cancelApproach(player);
      this.release(player, null);
      this.retry.remove(player);
   }

   /**
    * An IOException shows a generic save-failure message; any other exception shows its own
    * message, such as the unavailable-item error from complete.
    */
   private static void failed(ServerPlayer player, Exception failure) {
      LOG.error("PeldeNor operation failed", failure);
      message(player, failure instanceof IOException ? "Falha ao salvar os dados. A operação foi cancelada." : failure.getMessage());
   }

   /**
    * closed is set first so that talk, prepareNearby and tick do nothing from here on. Key sets
    * are copied because cancelApproach and release remove entries, and releasing with a null token
    * restores every held villager's AI. A failure to save the ledger is only logged.
    */
   @Override
   public void close() {
      this.closed = true;
      this.growth.close(this.server);

      for (UUID player : List.copyOf(this.approaches.keySet())) {
         this.cancelApproach(player);
      }

      for (UUID player : List.copyOf(this.holds.keySet())) {
         this.release(player, null);
      }

      this.drafts.close();
      this.retry.clear();
      this.narrator.close();

      try {
         this.ledger.save();
      } catch (IOException failure) {
         LOG.error("Cannot save PeldeNor world", failure);
      }
   }

   /**
    * A greeting walk: the villager sent toward the player, the village key to mark as welcomed,
    * and the tick after which it is abandoned.
    */
   private record Approach(Villager npc, String village, long deadline) {
   }

   /**
    * A frozen villager: the token of the menu that froze it, the noAi value to restore, and the
    * tick after which tick() releases it.
    */
   private record Hold(UUID token, Villager npc, boolean noAi, long deadline) {
   }
}
