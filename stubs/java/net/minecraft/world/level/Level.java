// Stand-in for the host game's Level: game time, players, solid blocks (full cubes), and played sounds and
// spawned particles reported as text lines to `events`.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class Level {
    /** random (seeded, so runs repeat) */
    public final RandomSource f_46441_ = RandomSource.create(0L);
    /** Where sounds and particles are reported. */
    public Consumer<String> events = System.out::println;

    private long gameTime;
    private final List<Player> players = new ArrayList<>();
    private final Map<BlockPos, Block> blocks = new HashMap<>();

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    public long getGameTime() {
        return m_46467_();
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public List<? extends Player> players() {
        return players;
    }

    public void addPlayer(Player player) {
        players.add(player);
        player.setLevel(this);
    }

    /** Places a block; air clears the position. */
    public void setBlock(BlockPos pos, Block block) {
        if (block == Blocks.AIR) blocks.remove(pos);
        else blocks.put(pos, block);
    }

    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR).defaultBlockState();
    }

    /** noCollision: true when no solid block's cube overlaps the box. */
    public boolean m_45772_(AABB box) {
        for (BlockPos pos : blocks.keySet()) {
            int x = pos.getX();
            int y = pos.getY();
            int z = pos.getZ();
            if (box.intersects(x, y, z, x + 1, y + 1, z + 1)) return false;
        }
        return true;
    }

    /** playLocalSound */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch, boolean distanceDelay) {
        events.accept(String.format(Locale.ROOT, "sound %s %s at (%.3f, %.3f, %.3f) volume %s pitch %s",
                sound, source, x, y, z, volume, pitch));
    }

    /** addParticle */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        events.accept(String.format(Locale.ROOT, "particle %s at (%.3f, %.3f, %.3f) speed (%.3f, %.3f, %.3f)",
                particle, x, y, z, dx, dy, dz));
    }
}
