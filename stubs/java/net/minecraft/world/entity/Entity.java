// Stand-in for the host game's Entity: id, level, position and on-ground flag.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private Level level;
    /**
     * Stays at the origin, since nothing here moves an entity, unlike the game's Entity.
     */
    private final Vec3 position = new Vec3(0, 0, 0);
    /**
     * Always false, as no code sets it.
     */
    private boolean onGround;

    public Entity(Level level) {
        this.level = level;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    public UUID getUUID() {
        return m_20148_();
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    public Level level() {
        return m_9236_();
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** position */
    public Vec3 m_20182_() {
        return position;
    }

    /** onGround */
    public boolean m_20096_() {
        return onGround;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.f_82479_ - x;
        double dy = position.f_82480_ - y;
        double dz = position.f_82481_ - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
