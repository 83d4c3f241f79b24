/* Replacement for JavaSteam's Stats: one stat id and its value. */
package in.dragonbra.javasteam.steam.handlers.steamuserstats;

public class Stats {
    private final int statId;
    private final int statValue;

    public Stats(int statId, int statValue) {
        this.statId = statId;
        this.statValue = statValue;
    }

    public int getStatId() { return statId; }
    public int getStatValue() { return statValue; }
}
