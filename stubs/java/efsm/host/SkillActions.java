// Host stand-in: console lines for Epic Fight's skills and key input.
package efsm.host;

final class SkillActions {
    private SkillActions() {}

    static void register() {
    }
}
