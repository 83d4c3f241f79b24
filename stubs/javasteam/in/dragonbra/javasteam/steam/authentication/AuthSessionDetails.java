/* Replacement for JavaSteam's AuthSessionDetails: what a sign-in asks for. */
package in.dragonbra.javasteam.steam.authentication;

public class AuthSessionDetails {
    public String deviceFriendlyName;
    public boolean persistentSession;
}
