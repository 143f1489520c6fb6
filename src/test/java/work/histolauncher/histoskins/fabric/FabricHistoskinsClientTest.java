package work.histolauncher.histoskins.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class FabricHistoskinsClientTest {
    @Test
    void disablesItselfWhenMinecraftLacksARequiredClass() throws Exception {
        URL classes = FabricHistoskinsClient.class.getProtectionDomain().getCodeSource().getLocation();
        // A Minecraft build without ClientAsset$ResourceTexture: the mod's classes are loaded here, apart from the test's.
        try (URLClassLoader olderGame = new URLClassLoader(new URL[] {classes}, null) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (name.equals("net.minecraft.core.ClientAsset$ResourceTexture")) {
                    throw new ClassNotFoundException(name);
                }
                return super.findClass(name);
            }
        }) {
            Class<?> client = olderGame.loadClass(FabricHistoskinsClient.class.getName());
            client.getMethod("onInitializeClient").invoke(client.getConstructor().newInstance());

            assertEquals(false, client.getMethod("isRuntimeSupported").invoke(null));
            InvocationTargetException noRuntime = assertThrows(InvocationTargetException.class, () -> client.getMethod("runtime").invoke(null));
            assertEquals(IllegalStateException.class, noRuntime.getCause().getClass());
        }
    }
}
