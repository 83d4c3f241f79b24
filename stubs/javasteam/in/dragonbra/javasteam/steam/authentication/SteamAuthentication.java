/* Replacement for JavaSteam's SteamAuthentication: QR sign-in sessions of the Steam stand-in. */
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.concurrent.CompletableFuture;

public class SteamAuthentication {
    private final SteamClient client;

    public SteamAuthentication(SteamClient client) {
        this.client = client;
    }

    public CompletableFuture<QrAuthSession> beginAuthSessionViaQR(AuthSessionDetails details) {
        try {
            // Unlike JavaSteam, no request goes to Steam's authentication service here.
            return CompletableFuture.completedFuture(new QrAuthSession(client.server(), details));
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
