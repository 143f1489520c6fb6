/*
 * Hooks the return of SkinManager.get(GameProfile) and swaps the returned future for one that
 * waits for the original lookup, then passes the profile and its resolved value to the runtime's
 * applyFallbackResolved and completes with that result.
 */
package work.histolauncher.histoskins.fabric.mixin;

import com.mojang.authlib.GameProfile;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.SkinManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import work.histolauncher.histoskins.fabric.FabricHistoskinsClient;

/**
 * Routes the result of Minecraft's skin lookup (SkinManager.get(GameProfile))
 * through the Histoskins runtime's fallback resolution.
 */
@Mixin(SkinManager.class)
public abstract class SkinManagerMixin {
    @Inject(
            method = "get",
            at = @At("RETURN"),
            cancellable = true
    )
    private void histoskins$applyFallback(GameProfile profile, CallbackInfoReturnable<CompletableFuture<?>> cir) {
        // On an unsupported build the original future is left unchanged, and runtime() is never
        // reached, since it would throw there.
        if (!FabricHistoskinsClient.isRuntimeSupported()) {
            return;
        }

        CompletableFuture<?> original = cir.getReturnValue();
        // thenCompose runs the fallback only after the original future completes normally; if the
        // lookup fails, that failure passes through and the fallback is skipped.
        cir.setReturnValue(
                original.thenCompose(resolved ->
                        FabricHistoskinsClient
                                .runtime()
                                .applyFallbackResolved(profile, resolved)));
    }
}
