// Stand-in for the host game's CommandSourceStack: a permission level and where replies go.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final int permissionLevel;

    /** A source with this permission level (the host gives 4, or 0 with --deop); replies go to the console. */
    public CommandSourceStack(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess: the message is built only when sent; printed as a plain line. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        System.out.println(message.get().getString());
    }

    /** sendFailure: printed as an error line (stderr). */
    public void m_81352_(Component message) {
        System.err.println(message.getString());
    }
}
