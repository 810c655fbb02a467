// Stand-in for Minecraft (not served here): a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {

    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Kicks the player with the reason: the player leaves the server. */
    public void disconnect(Component reason) {
        System.out.println(player.getGameProfile().getName() + " was kicked: " + reason.getString());
        player.server.getPlayerList().remove(player);
    }
}
