/*
 * Drives the mod's cadr command tree through the Brigadier dispatcher, which is loaded once for
 * the class from TestConfigs. Before each test a new server and overworld level are built with
 * three joined players: two ops and one guest who is not an op. run() executes a command as a
 * player and returns the command's int result, while parse failures come back as
 * CommandSyntaxException. suggest() asks the dispatcher for completions, and told() reads the chat
 * each player received. The tests cover hiding the root from non-ops, Brigadier's argument errors,
 * and a debug pickup spawn that stores one market order and echoes its report to the other op
 * only.
 */
package io.github.ixtavo.createdelivery.delivery;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import io.github.ixtavo.createdelivery.TestConfigs;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeliveryZoneCommandsTest {
    /**
     * Shared by every test, while the players and their server are rebuilt per test in setUp.
     */
    private static Commands commands;
    private ServerPlayer admin;
    private ServerPlayer otherOp;
    private ServerPlayer guest;

    @BeforeAll
    static void registerCommands() {
        // the host's Commands posted RegisterCommandsEvent to the listener CreateDeliveryRequired added
        commands = TestConfigs.load().commands;
    }

    @BeforeEach
    void setUp() {
        // A new server and level per test keeps the players, the op list and the level's delivery
        // data apart, so the pickup test can expect order and zone #1.
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        admin = join(server, level, "Admin", true);
        otherOp = join(server, level, "OtherOp", true);
        guest = join(server, level, "Guest", false);
    }

    private static ServerPlayer join(MinecraftServer server, ServerLevel level, String name, boolean op) {
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().placeNewPlayer(player);
        if (op) {
            server.getPlayerList().op(player.getGameProfile());
        }
        // Clearing here means told() shows only what the test's own commands sent, not anything
        // that joining or opping produced.
        player.receivedMessages.clear();
        return player;
    }

    private int run(ServerPlayer player, String command) throws CommandSyntaxException {
        // The source is built from the player, so the player's op status decides which nodes the
        // dispatcher can see.
        return commands.getDispatcher().execute(command, player.createCommandSourceStack());
    }

    private static List<String> told(ServerPlayer player) {
        // Plain text of every received message, in the order it arrived.
        return player.receivedMessages.stream().map(Component::getString).toList();
    }

    @Test
    void onlyPermissionLevelThreeSeesCadr() throws CommandSyntaxException {
        // A non-op cannot see the root node at all, so Brigadier reports an unknown command rather
        // than a permission error.
        CommandSyntaxException denied = assertThrows(CommandSyntaxException.class, () -> run(guest, "cadr zones list"));
        assertEquals("Unknown or incomplete command, see below for error", denied.getRawMessage().getString());

        // Listing with no zones still succeeds, returns 0 and sends one line.
        assertEquals(0, run(admin, "cadr zones list"));
        assertEquals(List.of("No delivery zones."), told(admin));

        // the root's requirement also hides it from suggestions; config keys come from the mod's provider
        assertEquals(List.of(), suggest(guest, "ca"));
        assertEquals(List.of("cadr"), suggest(admin, "ca"));
        // The trailing space puts the cursor on the key argument, so these completions come from
        // the config key provider.
        assertTrue(suggest(admin, "cadr admin config get ").contains("contractorOfferRefreshMinutes"));
    }

    private static List<String> suggest(ServerPlayer player, String input) {
        CommandDispatcher<CommandSourceStack> dispatcher = commands.getDispatcher();
        // Parsing first gives the cursor context, and join() waits for the suggestion future
        // before the texts are collected.
        return dispatcher.getCompletionSuggestions(dispatcher.parse(input, player.createCommandSourceStack())).join()
                .getList().stream().map(Suggestion::getText).toList();
    }

    @Test
    void badInputGivesBrigadierErrors() {
        // performPrefixedCommand strips the slash and, instead of throwing, sends the syntax error
        // to the source as two lines: the message and the end of the input with the marker.
        commands.performPrefixedCommand(admin.createCommandSourceStack(), "/cadr zones delete 0");
        // Zone ids have a minimum of 1, so 0 fails at parse time before any lookup.
        assertEquals(List.of("Integer must not be less than 1, found 0", "...es delete 0<--[HERE]"), told(admin));

        CommandSyntaxException tooHigh = assertThrows(CommandSyntaxException.class, () -> run(admin, "cadr admin rank set Admin 8"));
        // The rank argument is capped at 7.
        assertEquals("Integer must not be more than 7, found 8", tooHigh.getRawMessage().getString());
        CommandSyntaxException noPlayer = assertThrows(CommandSyntaxException.class, () -> run(admin, "cadr admin rank set Nobody 2"));
        // The player argument resolves only players who are online, and Nobody never joined.
        assertEquals("No player was found", noPlayer.getRawMessage().getString());
        CommandSyntaxException incomplete = assertThrows(CommandSyntaxException.class, () -> run(admin, "cadr zones"));
        // A bare "zones" node cannot run by itself and needs a subcommand.
        assertEquals("Unknown or incomplete command, see below for error", incomplete.getRawMessage().getString());
    }

    @Test
    void noCargoPickupCreatesOrderAndTellsOtherOps() throws CommandSyntaxException {
        assertEquals(0, run(admin, "cadr zones show 1"));
        assertEquals(List.of("No delivery zone #1."), told(admin));

        // The debug spawn returns the new order's id as its result; in a fresh level this is 1,
        // and it also creates zone #1.
        int orderId = run(admin, "cadr debug spawn pickup item minecraft:stone 5 no-cargo");
        assertEquals(1, orderId);
        // The report is the second line sent to admin; the first one is not checked.
        String report = told(admin).get(1);
        assertTrue(report.contains("Pickup order #1 (zone #1)") && report.endsWith("5x minecraft:stone  |  no cargo (no-cargo)"), report);
        // Other ops see only the report, in the "[Name: message]" form used for admin broadcasts;
        // the guest gets nothing.
        assertEquals(List.of("[Admin: " + report + "]"), told(otherOp));
        assertEquals(List.of(), told(guest));
        assertEquals(1, DeliveryZonesSavedData.get(admin.serverLevel()).marketOrders().size());
    }
}
