// Stand-in for SmartBrainLib's BrainActivityGroup (net.tslat.smartbrainlib.api.core): the tasks of one activity.
package net.tslat.smartbrainlib.api.core;

import net.minecraft.world.entity.LivingEntity;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;

import java.util.List;

public class BrainActivityGroup<T extends LivingEntity> {
    /**
     * This enum stands in for Minecraft's Activity, which SmartBrainLib's groups use, so only
     * these three activities exist here.
     */
    public enum Activity { CORE, IDLE, FIGHT }

    private final Activity activity;
    private final List<ExtendedBehaviour<? super T>> behaviours;

    public BrainActivityGroup(Activity activity, List<ExtendedBehaviour<? super T>> behaviours) {
        this.activity = activity;
        this.behaviours = behaviours;
    }

    public Activity getActivity() { return activity; }
    public List<ExtendedBehaviour<? super T>> getBehaviours() { return behaviours; }

    public static <T extends LivingEntity> BrainActivityGroup<T> empty() { return new BrainActivityGroup<>(Activity.IDLE, List.of()); }

    @SafeVarargs
    public static <T extends LivingEntity> BrainActivityGroup<T> coreTasks(ExtendedBehaviour<? super T>... behaviours) { return new BrainActivityGroup<T>(Activity.CORE, java.util.Arrays.asList(behaviours)); }
    @SafeVarargs
    public static <T extends LivingEntity> BrainActivityGroup<T> idleTasks(ExtendedBehaviour<? super T>... behaviours) { return new BrainActivityGroup<T>(Activity.IDLE, java.util.Arrays.asList(behaviours)); }
    @SafeVarargs
    public static <T extends LivingEntity> BrainActivityGroup<T> fightTasks(ExtendedBehaviour<? super T>... behaviours) { return new BrainActivityGroup<T>(Activity.FIGHT, java.util.Arrays.asList(behaviours)); }
}
