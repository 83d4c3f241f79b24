/* Replacement for JavaSteam's LogOnDetails, with the access token the served 1.2.0 lacks. */
package in.dragonbra.javasteam.steam.handlers.steamuser;

/**
 * Only four fields are kept; JavaSteam's LogOnDetails also has a password and other sign-in
 * settings.
 */
public class LogOnDetails {
    private String username;
    private String accessToken;
    private Integer loginID;
    private boolean shouldRememberPassword;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public Integer getLoginID() { return loginID; }
    public void setLoginID(Integer loginID) { this.loginID = loginID; }
    public boolean isShouldRememberPassword() { return shouldRememberPassword; }
    public void setShouldRememberPassword(boolean remember) { shouldRememberPassword = remember; }
}
