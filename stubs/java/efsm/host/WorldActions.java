// Host stand-in: console lines for the level: ticks and blocks.
package efsm.host;

final class WorldActions {
    private WorldActions() {}

    static void register() {
    }
}
