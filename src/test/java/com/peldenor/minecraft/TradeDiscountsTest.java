/*
 * Checks the price offset TradeDiscounts puts in the merchant-offer packet. The ledger file is
 * written by hand with a quest discount for one player and one farmer. Before bind, and after
 * binding with no discount or no server player, the offset passes through unchanged. Once bound
 * with a discount, the offset is chosen so the client shows the discounted total cost, capped at a
 * stack and never below one.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TradeDiscountsTest {
    @Test void packetPriceIsTheDiscountedCostAsAnOffsetNeverBelowOne(@TempDir Path dir) throws Exception {
        var server = new MinecraftServer(dir);
        var player = new ServerPlayer(server, server.overworld(), "Ana");
        var farmer = EntityTypes.VILLAGER.create(server.overworld(), EntitySpawnReason.COMMAND);
        farmer.setVillagerData(farmer.getVillagerData().withProfession(BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.FARMER)));
        long now = System.currentTimeMillis();
        // Level 5 with one minute left, which the assertions below treat as a 25% cut.
        Files.writeString(dir.resolve("state.json"), "{\"players\":{\"" + player.getUUID() + "\":{\"discounts\":{\"" + farmer.getUUID()
                + "\":{\"level\":5,\"issuedAt\":" + now + ",\"expiresAt\":" + (now + 60_000) + "}}}}}");
        // 20 wheat for an emerald, demand 2 (2 more at multiplier 0.05); 1 emerald for bread.
        var wheat = farmer.getOffers().get(0);
        var emerald = farmer.getOffers().get(1);
        wheat.setDemand(2);
        // Before bind the villager has no player or ledger, so the native offset -1 returns as is.
        assertEquals(-1, TradeDiscounts.packetSpecialPrice(wheat, -1));
        TradeDiscounts.bind(farmer, player, new QuestLedger(dir.resolve("state.json")));
        // Native 21 at 25% is 16, sent as 16 - 20 - 2; a native cost past the stack size counts as 64 (48 after the discount).
        assertEquals(-6, TradeDiscounts.packetSpecialPrice(wheat, -1));
        // 20 + 2 + 100 = 122 exceeds a stack, so 64 is used, 48 after 25%, and 48 - 20 - 2 = 26.
        assertEquals(26, TradeDiscounts.packetSpecialPrice(wheat, 100));
        // A one-emerald price cut by 25% would fall below one, so it stays one and the offset
        // stays 0.
        assertEquals(0, TradeDiscounts.packetSpecialPrice(emerald, 0));
        // No discount, or no server player: the native special price as it came.
        TradeDiscounts.bind(farmer, player, new QuestLedger(dir.resolve("none.json")));
        assertEquals(-30, TradeDiscounts.packetSpecialPrice(wheat, -30));
        TradeDiscounts.bind(farmer, null, new QuestLedger(dir.resolve("state.json")));
        assertEquals(-1, TradeDiscounts.packetSpecialPrice(wheat, -1));
    }
}
