/* Replacement for JavaSteam's UserStatsCallback: reads a user-stats answer of the Steam
 * stand-in, whose schema is binary KeyValues as on the wire. */
package in.dragonbra.javasteam.steam.handlers.steamuserstats.callback;

import com.google.protobuf.ByteString;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats.CMsgClientGetUserStatsResponse;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.Stats;
import in.dragonbra.javasteam.types.KeyValue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class UserStatsCallback {
    private final CMsgClientGetUserStatsResponse msg;

    public UserStatsCallback(CMsgClientGetUserStatsResponse msg) {
        this.msg = msg;
    }

    public EResult getResult() { return EResult.from(msg.getEresult()); }
    public int getCrcStats() { return msg.getCrcStats(); }
    public ByteString getSchema() { return msg.getSchema(); }

    public KeyValue getSchemaKeyValues() {
        KeyValue kv = new KeyValue();
        try {
            if (!kv.tryReadAsBinary(msg.getSchema().newInput())) return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return kv;
    }

    public List<Stats> getStats() {
        List<Stats> out = new ArrayList<>();
        for (CMsgClientGetUserStatsResponse.Stats s : msg.getStatsList())
            out.add(new Stats(s.getStatId(), s.getStatValue()));
        return out;
    }
}
