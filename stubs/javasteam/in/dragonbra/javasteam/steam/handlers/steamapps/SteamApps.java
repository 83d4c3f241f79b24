/* Replacement for JavaSteam's SteamApps: ownership tickets from the Steam stand-in. */
package in.dragonbra.javasteam.steam.handlers.steamapps;

import in.dragonbra.javasteam.steam.handlers.steamapps.callback.AppOwnershipTicketCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.AsyncJobSingle;
import in.dragonbra.javasteam.types.JobID;

public class SteamApps {
    private final SteamClient client;

    public SteamApps(SteamClient client) {
        this.client = client;
    }

    public AsyncJobSingle<AppOwnershipTicketCallback> getAppOwnershipTicket(int app) {
        JobID job = client.getNextJobID();
        AsyncJobSingle<AppOwnershipTicketCallback> wait = new AsyncJobSingle<>(client, job);
        // The job completes here before returning, not on Steam's reply, so wait must be made
        // first.
        client.completeJob(job, new AppOwnershipTicketCallback(
                client.server().ownershipTicket(client.account(), app)));
        return wait;
    }
}
