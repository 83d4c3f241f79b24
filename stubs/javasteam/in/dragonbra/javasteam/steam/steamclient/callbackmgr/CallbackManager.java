/*
 * Replacement for JavaSteam's CallbackManager, for the Steam stand-in: hands each callback the
 * client posted to the subscribers of its class.
 */
package in.dragonbra.javasteam.steam.steamclient.callbackmgr;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class CallbackManager {
    private final SteamClient client;
    private final List<Object[]> subscribers = new CopyOnWriteArrayList<>();

    public CallbackManager(SteamClient client) {
        this.client = client;
    }

    public <T> Closeable subscribe(Class<T> type, Consumer<T> callback) {
        Object[] entry = {type, callback};
        subscribers.add(entry);
        return () -> subscribers.remove(entry);
    }

    /** Waits up to the given time for one callback and runs its subscribers. */
    @SuppressWarnings("unchecked")
    public void runWaitCallbacks(long millis) {
        Object callback;
        try {
            callback = client.waitCallback(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        if (callback == null) return;
        for (Object[] s : subscribers)
            if (((Class<?>) s[0]).isInstance(callback))
                ((Consumer<Object>) s[1]).accept(callback);
    }
}
