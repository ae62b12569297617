// Host stand-in: reports which mixins the Mixin library merged into a loaded class (from the
// @MixinMerged marks it leaves) and the interfaces it added.
package efsm.host;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.TreeSet;

import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

final class Mixins {
    private Mixins() {}

    static String describe(String className) {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new Console.UsageException("no class " + className);
        }
        TreeSet<String> mixins = new TreeSet<>();
        for (Method method : type.getDeclaredMethods()) {
            MixinMerged merged = method.getAnnotation(MixinMerged.class);
            if (merged != null) mixins.add(merged.mixin().substring(merged.mixin().lastIndexOf('.') + 1));
        }
        return type.getSimpleName() + " mixins " + mixins + " interfaces "
                + Arrays.stream(type.getInterfaces()).map(Class::getSimpleName).toList();
    }
}
