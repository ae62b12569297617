// Host stand-in: console lines for the config screen (the mod list's Config button).
package efsm.host;

final class ScreenActions {
    private ScreenActions() {}

    static void register() {
    }
}
