// Stand-in for Minecraft (not served here): a player on the server, in offline mode.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;

/**
 * Every player here runs commands at permission level 0, where Minecraft uses the player's
 * operator level; teleportTo also ignores its level argument, which Minecraft uses to move the
 * player into that dimension.
 */
public class ServerPlayer extends Player {

    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private final GameProfile profile;
    private final String ipAddress;
    private double x, y, z;
    private float yRot, xRot;

    public ServerPlayer(MinecraftServer server, String name, String ipAddress) {
        this.server    = server;
        // An offline-mode server derives the UUID from the name alone.
        this.profile   = new GameProfile(
            UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.ipAddress = ipAddress;
    }

    public UUID getUUID()               { return profile.getId(); }
    public GameProfile getGameProfile() { return profile; }
    public String getIpAddress()        { return ipAddress; }
    public ServerLevel serverLevel()    { return server.overworld(); }
    public float getYRot()              { return yRot; }
    public float getXRot()              { return xRot; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, 0);
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[" + profile.getName() + "] " + message.getString());
    }

    /** Where the player walked to. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z,
                              Set<RelativeMovement> relative, float yRot, float xRot) {
        double toX = relative.contains(RelativeMovement.X) ? this.x + x : x;
        double toY = relative.contains(RelativeMovement.Y) ? this.y + y : y;
        double toZ = relative.contains(RelativeMovement.Z) ? this.z + z : z;
        if (toX != this.x || toY != this.y || toZ != this.z)
            System.out.println(profile.getName() + " teleported to " + toX + " " + toY + " " + toZ);
        setPos(toX, toY, toZ);
        this.yRot = relative.contains(RelativeMovement.Y_ROT) ? this.yRot + yRot : yRot;
        this.xRot = relative.contains(RelativeMovement.X_ROT) ? this.xRot + xRot : xRot;
        return true;
    }
}
