/* Replacement for JavaSteam's AsyncJobSingle: waits for the answer to one job id. */
package in.dragonbra.javasteam.types;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.concurrent.CompletableFuture;

public class AsyncJobSingle<T> {
    private final CompletableFuture<Object> answer;

    public AsyncJobSingle(SteamClient client, JobID job) {
        answer = client.job(job);
    }

    @SuppressWarnings("unchecked")
    public CompletableFuture<T> toFuture() {
        return answer.thenApply(a -> (T) a);
    }
}
