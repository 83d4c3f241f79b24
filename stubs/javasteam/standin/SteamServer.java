/*
 * Stand-in for Steam's servers (sign-in service and game server), which can't be had here: it
 * runs in the process and the replacement SteamClient talks to it. It is down until start().
 * It keeps accounts (name, owned app ids, stat values per app), the refresh tokens it issued,
 * and each app's achievement schema, read from the KeyValues text file standin/<app>.vdf.
 * QR sign-ins end when scan() is called with the challenge URL, as the user's phone would.
 */
package standin;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver.CMsgClientGamesPlayed;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats.CMsgClientGetUserStats;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats.CMsgClientGetUserStatsResponse;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats.CMsgClientStoreUserStats2;
import in.dragonbra.javasteam.steam.authentication.AuthPollResult;
import in.dragonbra.javasteam.types.KeyValue;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public final class SteamServer {

    public static final class Account {
        public final String name;
        public final long steamId;
        public final Set<Integer> apps = new HashSet<>();
        /** app id -> stat id -> value */
        public final Map<Integer, Map<Integer, Integer>> stats = new ConcurrentHashMap<>();
        /** Each games-played message, as the list of game ids it named. */
        public final List<List<Long>> gamesPlayed = new ArrayList<>();

        Account(String name, long steamId) {
            this.name = name;
            this.steamId = steamId;
        }
    }

    private static volatile SteamServer up;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** refresh token -> account name */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();
    /** challenge URL -> the sign-in waiting for it to be scanned */
    private final Map<String, CompletableFuture<AuthPollResult>> qr = new ConcurrentHashMap<>();

    /** Brings up a stand-in with no accounts; the one before it is gone. */
    public static SteamServer start() {
        return up = new SteamServer();
    }

    public static void stop() {
        up = null;
    }

    /** The stand-in, or null while it is down. */
    public static SteamServer running() {
        return up;
    }

    public Account addAccount(String name, int... apps) {
        Account a = new Account(name, 76561197960265728L + accounts.size() + 1);
        for (int app : apps) a.apps.add(app);
        accounts.put(name, a);
        return a;
    }

    public Account account(String name) {
        return accounts.get(name);
    }

    /** The URL a QR code shows; the sign-in completes once scan() names it. */
    public String beginQr(String device, CompletableFuture<AuthPollResult> result) {
        byte[] part = new byte[12];
        random.nextBytes(part);
        StringBuilder url = new StringBuilder("https://s.team/q/1/");
        for (byte b : part) url.append(String.format("%02x", b & 0xff));
        qr.put(url.toString(), result);
        result.whenComplete((r, e) -> qr.remove(url.toString()));
        return url.toString();
    }

    /** What the user's phone does: approves the sign-in shown as this URL for an account. */
    public boolean scan(String url, String accountName) {
        CompletableFuture<AuthPollResult> waiting = qr.get(url);
        if (waiting == null || !accounts.containsKey(accountName)) return false;
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        String token = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        tokens.put(token, accountName);
        return waiting.complete(new AuthPollResult(accountName, token));
    }

    public void revoke(String token) {
        revoked.add(token);
    }

    /** Only a token issued to that account signs on; a revoked one is refused as Revoked. */
    public EResult logOn(String name, String token) {
        if (token == null || !name.equals(tokens.get(token))) return EResult.AccessDenied;
        return revoked.contains(token) ? EResult.Revoked : EResult.OK;
    }

    /** The account a client signed on as; null when it has not. */
    private Account signedOn(String name) {
        return name == null ? null : accounts.get(name);
    }

    public long steamId(String name) {
        return accounts.get(name).steamId;
    }

    public EResult ownershipTicket(String name, int app) {
        Account a = signedOn(name);
        return a != null && a.apps.contains(app) ? EResult.OK : EResult.AccessDenied;
    }

    /** The user's stat values for the app, their CRC and the app's schema as binary KeyValues. */
    public CMsgClientGetUserStatsResponse userStats(CMsgClientGetUserStats req) {
        int app = (int) req.getGameId();
        CMsgClientGetUserStatsResponse.Builder out = CMsgClientGetUserStatsResponse.newBuilder()
                .setGameId(app);
        Account a = null;
        for (Account each : accounts.values())
            if (each.steamId == req.getSteamIdForUser()) a = each;
        if (a == null || !a.apps.contains(app))
            return out.setEresult(EResult.AccessDenied.code()).build();
        Map<Integer, Integer> values = new TreeMap<>(a.stats.getOrDefault(app, Map.of()));
        for (Map.Entry<Integer, Integer> v : values.entrySet())
            out.addStats(CMsgClientGetUserStatsResponse.Stats.newBuilder()
                    .setStatId(v.getKey()).setStatValue(v.getValue()));
        return out.setEresult(EResult.OK.code()).setCrcStats(crc(values)).setSchema(schema(app)).build();
    }

    public void store(String name, CMsgClientStoreUserStats2 msg) {
        Account a = signedOn(name);
        int app = (int) msg.getGameId();
        if (a == null || a.steamId != msg.getSetteeSteamId() || !a.apps.contains(app)) return;
        Map<Integer, Integer> values = new TreeMap<>(a.stats.getOrDefault(app, Map.of()));
        for (CMsgClientStoreUserStats2.Stats s : msg.getStatsList())
            values.put(s.getStatId(), s.getStatValue());
        a.stats.put(app, values);
    }

    public void gamesPlayed(String name, CMsgClientGamesPlayed msg) {
        Account a = signedOn(name);
        if (a == null) return;
        List<Long> ids = new ArrayList<>();
        for (CMsgClientGamesPlayed.GamePlayed g : msg.getGamesPlayedList()) ids.add(g.getGameId());
        synchronized (a.gamesPlayed) {
            a.gamesPlayed.add(ids);
        }
    }

    private static int crc(Map<Integer, Integer> values) {
        CRC32 crc = new CRC32();
        for (Map.Entry<Integer, Integer> v : values.entrySet())
            crc.update((v.getKey() + "=" + v.getValue() + ";").getBytes());
        return (int) crc.getValue();
    }

    private static ByteString schema(int app) {
        try (InputStream in = SteamServer.class.getResourceAsStream(app + ".vdf")) {
            KeyValue kv = new KeyValue();
            if (in == null || !kv.readAsText(in)) return ByteString.EMPTY;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            kv.saveToStream(out, true);
            return ByteString.copyFrom(out.toByteArray());
        } catch (IOException e) {
            return ByteString.EMPTY;
        }
    }
}
