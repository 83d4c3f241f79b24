/* Replacement for JavaSteam's QrAuthSession: a QR sign-in at the Steam stand-in, which ends
 * when the challenge URL is scanned (SteamServer.scan) or the polling is cancelled. */
package in.dragonbra.javasteam.steam.authentication;

import standin.SteamServer;

import java.util.concurrent.CompletableFuture;

public class QrAuthSession {
    private final String challengeUrl;
    private final CompletableFuture<AuthPollResult> result;
    private IChallengeUrlChanged challengeUrlChanged;

    QrAuthSession(SteamServer server, AuthSessionDetails details) {
        result = new CompletableFuture<>();
        challengeUrl = server.beginQr(details.deviceFriendlyName, result);
    }

    public String getChallengeUrl() { return challengeUrl; }

    public void setChallengeUrlChanged(IChallengeUrlChanged listener) { challengeUrlChanged = listener; }

    public CompletableFuture<AuthPollResult> pollingWaitForResult() { return result; }
}
