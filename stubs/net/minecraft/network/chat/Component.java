// Stand-in for Minecraft's Component (1.20.1): literal text trees with a Style.
package net.minecraft.network.chat;

import java.util.List;

import com.mojang.brigadier.Message;

public interface Component extends Message {

    /** literal. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** empty. */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }

    /** This node's own literal text, without the siblings. */
    String getText();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text of the whole tree. */
    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(getText());
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
        return sb.toString();
    }
}
