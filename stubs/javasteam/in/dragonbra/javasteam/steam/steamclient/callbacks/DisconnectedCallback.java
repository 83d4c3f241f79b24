/* Replacement for JavaSteam's DisconnectedCallback, posted by the stand-in's SteamClient. */
package in.dragonbra.javasteam.steam.steamclient.callbacks;

public class DisconnectedCallback {
}
