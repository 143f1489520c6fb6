/*
 * Checks once, on first use, that three Minecraft classes can be found, caches the answer, and
 * only then lazily builds one shared FabricHistoskinsRuntime. onInitializeClient and both static
 * accessors go through that check first, so on a build lacking any of those classes nothing is
 * initialized and runtime() throws instead of constructing a runtime.
 */
package work.histolauncher.histoskins.fabric;

import net.fabricmc.api.ClientModInitializer;

/**
 * Client initializer that starts the Histoskins runtime, and disables itself
 * when the Minecraft classes it depends on are missing.
 */
public final class FabricHistoskinsClient implements ClientModInitializer {
    private static final System.Logger LOGGER = System.getLogger(FabricHistoskinsClient.class.getName());
    private static final String[] REQUIRED_RUNTIME_CLASSES = {
            "net.minecraft.client.resources.SkinManager",
            "net.minecraft.world.entity.player.PlayerSkin",
            "net.minecraft.core.ClientAsset$ResourceTexture"
    };

    private static volatile FabricHistoskinsRuntime runtime;
    private static volatile boolean runtimeSupported = true;
    /**
     * Written only after runtimeSupported, inside the lock; because both fields are volatile, a
     * thread that sees this flag true also sees the final runtimeSupported value without locking.
     */
    private static volatile boolean runtimeSupportChecked;

    @Override
    public void onInitializeClient() {
        if (!supportsCurrentRuntime()) {
            return;
        }
        runtime().initialize();
    }

    public static boolean isRuntimeSupported() {
        return supportsCurrentRuntime();
    }

    public static FabricHistoskinsRuntime runtime() {
        if (!supportsCurrentRuntime()) {
            throw new IllegalStateException("Histoskins runtime is unavailable on this Minecraft build.");
        }

        // Reading the volatile field once into a local gives a fast path, so the lock is taken
        // only while no runtime exists yet.
        FabricHistoskinsRuntime current = runtime;
        if (current != null) {
            return current;
        }

        synchronized (FabricHistoskinsClient.class) {
            // Rechecked under the lock so two threads racing past the fast path still create only
            // one runtime.
            if (runtime == null) {
                runtime = new FabricHistoskinsRuntime();
            }
            return runtime;
        }
    }

    private static boolean supportsCurrentRuntime() {
        if (runtimeSupportChecked) {
            return runtimeSupported;
        }

        synchronized (FabricHistoskinsClient.class) {
            if (runtimeSupportChecked) {
                return runtimeSupported;
            }

            // Set to true before scanning, so the loop only has to record a missing class.
            runtimeSupported = true;
            for (String className : REQUIRED_RUNTIME_CLASSES) {
                if (!classExists(className)) {
                    runtimeSupported = false;
                    LOGGER.log(
                            System.Logger.Level.WARNING,
                            "Histoskins is disabling itself because required runtime class {0} is missing.",
                            className
                    );
                    // Stops at the first missing class, so only that one is logged.
                    break;
                }
            }

            runtimeSupportChecked = true;
            return runtimeSupported;
        }
    }

    private static boolean classExists(String className) {
        try {
            // Passing false skips static initialization, so the probe only tests whether the class
            // can be found and runs none of its code.
            Class.forName(className, false, FabricHistoskinsClient.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }
}
