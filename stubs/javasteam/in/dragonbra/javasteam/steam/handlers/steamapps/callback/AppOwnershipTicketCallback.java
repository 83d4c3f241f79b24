/* Replacement for JavaSteam's AppOwnershipTicketCallback: the Steam stand-in's answer. */
package in.dragonbra.javasteam.steam.handlers.steamapps.callback;

import in.dragonbra.javasteam.enums.EResult;

public class AppOwnershipTicketCallback {
    private final EResult result;

    public AppOwnershipTicketCallback(EResult result) {
        this.result = result;
    }

    public EResult getResult() {
        return result;
    }
}
