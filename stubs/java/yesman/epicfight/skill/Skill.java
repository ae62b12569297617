// Stand-in for Epic Fight's Skill (host not available): only what the mod calls.
package yesman.epicfight.skill;

/** A skill; one instance is shared by every container that holds it. */
public class Skill {
    private final String name;
    private final float consumption;

    public Skill(String name, float consumption) {
        this.name = name;
        this.consumption = consumption;
    }

    /** Called when a container takes this skill. */
    public void onInitiate(SkillContainer container) {
    }

    /** Called when a container lets this skill go. */
    public void onRemoved(SkillContainer container) {
    }

    /** The resource needed to use the skill. */
    public float getConsumption() {
        return consumption;
    }

    /** Sets the container's resource, capped at the consumption. */
    public void setConsumption(SkillContainer container, float value) {
        container.setResource(Math.min(value, consumption));
    }

    @Override
    public String toString() {
        return name;
    }
}
