// Stand-in for Minecraft's dedicated server (not served here): the host's part and no more. It constructs
// the mod as NeoForge does, posts the lifecycle events, ticks 20 times a second and reads a console:
//   join NAME IP | leave NAME | move NAME X Y Z | NAME /command | /command | stop
// Every message a player or the console gets, each kick and each teleport that moved a player is printed.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {

    private final Path worldDir = Path.of("world");
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel();
    private final Commands commands = new Commands();
    private final CommandSourceStack console = new CommandSourceStack(this, null, 4);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer();
        server.start(args[0]);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line;
                    server.execute(() -> {
                        try {
                            server.console(command);
                        } catch (NumberFormatException e) {
                            System.out.println("Not a number in: " + command);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            server.execute(() -> server.console("stop"));
        }, "Server console");
        reader.setDaemon(true);
        reader.start();
        while (server.isRunning()) {
            server.tickServer();
            Thread.sleep(50);
        }
        server.stop();
    }

    /** Constructs the mod with its bus and container, registers the commands and starts the server. */
    public void start(String modClassName) throws ReflectiveOperationException {
        NeoForge.EVENT_BUS = new EventBus();
        Class<?> modClass = Class.forName(modClassName);
        modClass.getConstructor(IEventBus.class, ModContainer.class)
            .newInstance(new EventBus(), new ModContainer(modClass.getAnnotation(Mod.class).value()));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        ServerLifecycleHooks.handleServerAboutToStart(this);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        System.out.println("Done: the server is running. Type join NAME IP, leave NAME, move NAME X Y Z, "
            + "NAME /command, /command or stop");
    }

    /** One tick: the tick event, then the tasks queued for the server thread. */
    public void tickServer() {
        // Only the Post tick event is posted; NeoForge also posts ServerTickEvent.Pre before the
        // tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        ServerLifecycleHooks.handleServerStopped(this);
    }

    public boolean isRunning() {
        return running;
    }

    /** Runs a task on the server thread, at the end of the tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One console line; a line that does not fit is said so, and the server goes on. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        ServerPlayer named = words.length > 1 ? playerList.getPlayerByName(words[1]) : null;
        ServerPlayer typing = playerList.getPlayerByName(words[0]);
        if (words[0].startsWith("/")) {
            commands.performPrefixedCommand(console, line.trim());
        } else if (words[0].equals("stop")) {
            running = false;
        } else if (words[0].equals("join") && words.length == 3) {
            ServerPlayer player = new ServerPlayer(this, words[1], words[2]);
            BlockPos spawn = overworld.getSharedSpawnPos();
            player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
            playerList.placeNewPlayer(player);
        } else if (words[0].equals("leave") && named != null) {
            playerList.remove(named);
        } else if (words[0].equals("move") && named != null && words.length == 5) {
            named.setPos(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
        } else if (typing != null && words.length > 1 && words[1].startsWith("/")) {
            commands.performPrefixedCommand(typing.createCommandSourceStack(),
                line.trim().substring(words[0].length()).trim());
        } else {
            System.out.println("Unknown console line (or no such player): " + line);
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public String getMotd() {
        // Fixed here; Minecraft reads it from server.properties, with this text as default.
        return "A Minecraft Server";
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }
}
