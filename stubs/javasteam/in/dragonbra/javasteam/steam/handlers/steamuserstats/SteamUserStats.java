/* Replacement for JavaSteam's SteamUserStats: asks the Steam stand-in for a user's stats. */
package in.dragonbra.javasteam.steam.handlers.steamuserstats;

import in.dragonbra.javasteam.base.ClientMsgProtobuf;
import in.dragonbra.javasteam.enums.EMsg;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats.CMsgClientGetUserStats;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.callback.UserStatsCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.AsyncJobSingle;
import in.dragonbra.javasteam.types.JobID;
import in.dragonbra.javasteam.types.SteamID;

public class SteamUserStats {
    private final SteamClient client;

    public SteamUserStats(SteamClient client) {
        this.client = client;
    }

    public AsyncJobSingle<UserStatsCallback> getUserStats(int app, SteamID user) {
        ClientMsgProtobuf<CMsgClientGetUserStats.Builder> req =
                new ClientMsgProtobuf<>(CMsgClientGetUserStats.class, EMsg.ClientGetUserStats);
        JobID job = client.getNextJobID();
        req.setSourceJobID(job);
        req.getBody().setGameId(app).setSteamIdForUser(user.convertToUInt64());
        // Unlike JavaSteam, where Steam's reply completes the job later, send completes it at once
        // here, so wait must exist first.
        AsyncJobSingle<UserStatsCallback> wait = new AsyncJobSingle<>(client, job);
        client.send(req);
        return wait;
    }
}
