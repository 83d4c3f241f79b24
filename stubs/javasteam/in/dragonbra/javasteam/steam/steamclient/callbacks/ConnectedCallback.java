/* Replacement for JavaSteam's ConnectedCallback, posted by the stand-in's SteamClient. */
package in.dragonbra.javasteam.steam.steamclient.callbacks;

public class ConnectedCallback {
}
