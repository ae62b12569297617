// Stand-in for the host game's CommandSourceStack: a permission level and where replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final int permissionLevel;
    private final Consumer<String> success;
    private final Consumer<String> failure;

    public CommandSourceStack(int permissionLevel) {
        this(permissionLevel, System.out::println);
    }

    public CommandSourceStack(int permissionLevel, Consumer<String> sink) {
        this(permissionLevel, sink, sink);
    }

    public CommandSourceStack(int permissionLevel, Consumer<String> success, Consumer<String> failure) {
        this.permissionLevel = permissionLevel;
        this.success = success;
        this.failure = failure;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess: the message is built only when sent. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        success.accept(message.get().getString());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        failure.accept(message.getString());
    }
}
