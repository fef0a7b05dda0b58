// Stand-in for the Paper API, which no registry here serves: only what KtLog calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean isOp();

    String getName();
}
