// Stand-in for the host game's Blocks: air (empty space) and one solid block for the host's test world.
package net.minecraft.world.level.block;

public final class Blocks {
    private Blocks() {
    }

    public static final Block AIR = new Block("minecraft:air");
    public static final Block STONE = new Block("minecraft:stone");
}
