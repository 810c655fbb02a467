// Stand-in for Minecraft (not served here): a chat text.
package net.minecraft.network.chat;

public interface Component {

    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
