/*
 * Wraps the future that fetchSkinTextures returns, so each resolved result passes through the
 * runtime's fallback step together with its profile before callers receive it.
 */
package work.histolauncher.histoskins.fabric.mixin;

import com.mojang.authlib.GameProfile;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1071;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import work.histolauncher.histoskins.fabric.FabricHistoskinsClient;

@Mixin(class_1071.class)
public abstract class PlayerSkinProviderMixin {

    /**
     * Injecting at RETURN with cancellable set lets the handler replace the finished future.
     */
    @Inject(method = "fetchSkinTextures", at = @At("RETURN"), cancellable = true)
    private void histoskins$applyFallback(
        GameProfile profile,
        CallbackInfoReturnable<CompletableFuture<?>> callbackInfo
    ) {
        CompletableFuture<?> original = callbackInfo.getReturnValue();
        // thenCompose waits for the fallback's own future, and if the original fails, the fallback
        // never runs.
        callbackInfo.setReturnValue(
            original.thenCompose(resolved ->
                FabricHistoskinsClient.runtime().applyFallbackResolved(profile, resolved)
            )
        );
    }
}
