// Host stand-in: console lines for rendering the local player (frame, climbing, the off hand).
package efsm.host;

final class DrawActions {
    private DrawActions() {}

    static void register() {
    }
}
