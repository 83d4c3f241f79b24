/* Replacement for JavaSteam's SteamUser: signs on to the Steam stand-in with a refresh token. */
package in.dragonbra.javasteam.steam.handlers.steamuser;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.SteamID;
import standin.SteamServer;

public class SteamUser {
    private final SteamClient client;

    public SteamUser(SteamClient client) {
        this.client = client;
    }

    /** The answer comes as a LoggedOnCallback. */
    public void logOn(LogOnDetails details) {
        SteamServer server = client.server();
        EResult result = server.logOn(details.getUsername(), details.getAccessToken());
        if (result == EResult.OK)
            client.loggedOn(details.getUsername(), new SteamID(server.steamId(details.getUsername())));
        client.postCallback(new LoggedOnCallback(result));
    }

    public void logOff() {
        client.loggedOn(null, null);
    }
}
