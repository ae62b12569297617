// Stand-in for the host game's SoundSource: only the category this mod uses.
package net.minecraft.sounds;

public enum SoundSource {
    PLAYERS
}
