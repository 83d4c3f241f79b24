/* Replacement for JavaSteam's IChallengeUrlChanged. */
package in.dragonbra.javasteam.steam.authentication;

public interface IChallengeUrlChanged {
    void onChanged(QrAuthSession session);
}
