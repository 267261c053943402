// Stand-in for Forge's FMLClientSetupEvent: client setup, with work queued for the main thread.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    private final List<Runnable> queued = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        queued.add(() -> {
            work.run();
            f.complete(null);
        });
        return f;
    }

    /** Runs the queued work, as the loader does on the main thread after the parallel setup. */
    public void runQueued() {
        for (Runnable r : queued) r.run();
        queued.clear();
    }
}
