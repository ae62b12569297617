// Stand-in for Epic Fight's AssetAccessor (host not available): only what the mod calls.
package yesman.epicfight.api.asset;

/** A handle on a loaded asset (mesh, armature, animation). */
@FunctionalInterface
public interface AssetAccessor<O> {
    O get();
}
