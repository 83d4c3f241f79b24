/*
 * Runs the Steam side of FF7 achievements from the Android app: a QR sign-in gets a refresh token,
 * and each later sync reuses it in a fresh Session that connects, logs on, reads and writes the
 * user's stats, then logs off and disconnects. The sign-in path hands its already logged-on
 * session to the same exchange step that sync uses. The parts that change preferences or the steam
 * files run under one static LOCK shared by all instances. Queued names move from pending.txt into
 * pending.sending. That file is deleted only after Steam shows the stored bits and state.txt has
 * been rewritten, so a failed round leaves the names for the next one.
 */
package com.velrilix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import in.dragonbra.javasteam.base.ClientMsgProtobuf;
import in.dragonbra.javasteam.enums.EMsg;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats;
import in.dragonbra.javasteam.steam.authentication.AuthPollResult;
import in.dragonbra.javasteam.steam.authentication.AuthSessionDetails;
import in.dragonbra.javasteam.steam.authentication.IChallengeUrlChanged;
import in.dragonbra.javasteam.steam.authentication.QrAuthSession;
import in.dragonbra.javasteam.steam.authentication.SteamAuthentication;
import in.dragonbra.javasteam.steam.handlers.steamapps.SteamApps;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.AppOwnershipTicketCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.Stats;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.SteamUserStats;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.callback.UserStatsCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;
import in.dragonbra.javasteam.types.AsyncJobSingle;
import in.dragonbra.javasteam.types.JobID;
import in.dragonbra.javasteam.types.KeyValue;
import in.dragonbra.javasteam.types.SteamID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * FF7 Steam achievements on the device: sign in with Steam from the phone, then each
 * sync sends queued unlocks to Steam and rereads the achievement state.
 *
 * A sync signs in, finds which FF7 app the account owns (the rerelease first, then the
 * 2013 original), reads its stats, declares itself playing that app if the first read
 * is refused, stores new unlocks and confirms them, then leaves again.
 *
 * Files:
 *   steam/state.txt "appid <id>", then per achievement
 *       "ach <NAME> <0|1> <Display Name>", rewritten every sync
 *   steam/pending.txt queued unlock names, one per line
 *   steam/pending.sending snapshot taken during a sync
 */
final class SteamLink {

    private static final String TAG = "FF7Steam";

    /** FF7 on Steam, newest first: the rerelease, then the 2013 original. */
    static final int APP_RERELEASE = 3837340;
    static final int APP_2013 = 39140;
    /**
     * Fixed login ID passed to every logOn made by this class.
     */
    private static final int LOGIN_ID = 0xF7F;
    /**
     * Static, so every SteamLink instance shares it and the token, appid and steam files are not
     * changed by two rounds at once.
     */
    private static final Object LOCK = new Object();

    private final Context ctx;
    /**
     * Holds "account", "token" and "appid"; clearing it on sign-out or on a rejected token also
     * drops the cached app id, so ownership is looked up again.
     */
    private final SharedPreferences prefs;

    /** app id, then one line per achievement, rewritten by every sync. */
    final File state;
    /**
     * One name per line, optionally followed by a tab and more text; only the part before the
     * first tab is used.
     */
    final File pending;
    /**
     * Holds the batch being delivered; it survives a failed or interrupted sync and is merged with
     * newer pending lines on the next one.
     */
    final File sending;
    final File dir;

    SteamLink(Context context) {
        ctx = context.getApplicationContext();
        prefs = ctx.getSharedPreferences("steam", Context.MODE_PRIVATE);
        dir = new File(Storage.root(ctx), "steam");
        state = new File(dir, "state.txt");
        pending = new File(dir, "pending.txt");
        sending = new File(dir, "pending.sending");
    }

    // --- sign in and out ---

    boolean signedIn() {
        // Signed-in status rests only on a non-empty token; the account name is not checked.
        return !prefs.getString("token", "").isEmpty();
    }

    String account() {
        return prefs.getString("account", "");
    }

    /** Ready to answer the game: signed in and a sync has written the achievements. */
    boolean active() {
        return signedIn() && state.isFile();
    }

    int[] counts() {
        // Returns null before any sync has written state, otherwise {unlocked, total}. For the
        // lines "appid 39140", "ach A 1 X", "ach B 0 Y" the appid line is skipped and the result
        // is {1, 2}. The split limit of 4 keeps display names with spaces in one part.
        if (!state.isFile()) return null;
        int total = 0;
        int unlocked = 0;
        for (String line : readLines(state)) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 3 || !parts[0].equals("ach")) continue;
            total++;
            if (parts[2].equals("1")) unlocked++;
        }
        return new int[] { unlocked, total };
    }

    /** Queued unlocks not yet delivered, including one mid-sync after a crash. */
    int waiting() {
        // Counts lines, not distinct names, so a name present in both files counts twice.
        return readLines(pending).size() + readLines(sending).size();
    }

    void signOut() {
        synchronized (LOCK) {
            // Pending and sending files are kept, so queued unlocks survive a sign-out; active()
            // turns false because state.txt is gone.
            prefs.edit().clear().apply();
            state.delete();
        }
    }

    interface QrListener {
        /** A challenge URL to show; scanning it in the Steam app signs this in. */
        void qr(String url);

        /** Sign-in finished: null when stored, otherwise why not. */
        void done(String error);
    }

    /**
     * Blocks the calling thread for the whole sign-in. Slot 0 of cancel receives the polling
     * future, so another thread can cancel it, which ends here as "cancelled". listener.done is
     * called once at the end on every path, while qr may be called several times, partly from the
     * callback thread.
     */
    void signInQr(QrListener listener, Future<?>[] cancel) {
        String error;
        // Closing the session logs off and disconnects on every exit, including cancellation and
        // errors.
        try (Session session = new Session()) {
            session.awaitConnected();
            AuthSessionDetails details = new AuthSessionDetails();
            details.deviceFriendlyName = "VelriLix";
            // Asks for a long-lived refresh token so later syncs can sign on without a new QR
            // scan.
            details.persistentSession = true;
            QrAuthSession challenge = new SteamAuthentication(session.client)
                    .beginAuthSessionViaQR(details).get(30, TimeUnit.SECONDS);
            // The challenge URL can rotate while waiting; each new one is passed on from the
            // callback thread.
            challenge.setChallengeUrlChanged(new IChallengeUrlChanged() {
                @Override
                public void onChanged(QrAuthSession c) {
                    listener.qr(c.getChallengeUrl());
                }
            });
            listener.qr(challenge.getChallengeUrl());
            CompletableFuture<AuthPollResult> polling = challenge.pollingWaitForResult();
            if (cancel != null) cancel[0] = polling;
            // Waits without a time limit until the code is approved in the Steam app or the future
            // is cancelled.
            AuthPollResult result = polling.get();
            // A rejected token here lands in the generic catch below, so nothing is stored.
            session.logOn(result.getAccountName(), result.getRefreshToken());
            // Credentials are stored only after logOn succeeded. If the first sync then fails they
            // are kept, and done gets a non-null message starting "signed in" while signedIn() is
            // already true.
            synchronized (LOCK) {
                prefs.edit()
                        .putString("account", result.getAccountName())
                        .putString("token", result.getRefreshToken())
                        .apply();
                // This session is already signed in, so run the first sync on it.
                try {
                    exchange(session);
                    error = null;
                } catch (Throwable e) {
                    Log.e(TAG, "first sync failed", e);
                    error = "signed in, but your FF7 achievements could not be read yet: "
                            + message(e) + ". Press Sync now to try again.";
                }
            }
        } catch (CancellationException e) {
            error = "cancelled";
        } catch (Throwable e) {
            Log.e(TAG, "sign-in failed", e);
            error = message(e);
        }
        listener.done(error);
    }

    // --- syncing ---

    /**
     * Sends pending unlocks to Steam, rereads the achievement state, and returns
     * the display names newly unlocked. Throws on anything that should stop the caller
     * from treating the work as delivered.
     */
    List<String> sync() throws Exception {
        // The lock is held for the whole network round, so a concurrent sign-out or sign-in store
        // waits until this returns or times out.
        synchronized (LOCK) {
            if (!signedIn()) throw new IOException("not signed in to Steam");
            try (Session session = new Session()) {
                session.awaitConnected();
                try {
                    session.logOn(account(), prefs.getString("token", ""));
                } catch (TokenRejected e) {
                    // Removes account, token and appid; state.txt remains, but active() turns
                    // false because signedIn() does. The exception is rethrown so the caller can
                    // ask for a new sign-in.
                    prefs.edit().clear().apply();
                    throw e;
                }
                return exchange(session);
            }
        }
    }

    /** Whether Steam hands out an ownership ticket for the app. */
    private static boolean owns(Session session, int app) {
        // Any failure, including the 30 s timeout, is treated as not owned.
        try {
            AppOwnershipTicketCallback ticket = session.client.getHandler(SteamApps.class)
                    .getAppOwnershipTicket(app).toFuture().get(30, TimeUnit.SECONDS);
            Log.i(TAG, "app " + app + " ownership: " + ticket.getResult());
            return ticket.getResult() == EResult.OK;
        } catch (Exception e) {
            // No answer counts as not owned.
            Log.w(TAG, "app " + app + " ownership: " + message(e));
            return false;
        }
    }

    /**
     * The FF7 app id this account owns, newest first, remembered once found.
     */
    private int ownedApp(Session session) throws IOException {
        // Zero means not found yet. For an account with only the original, the rerelease ticket is
        // not OK, 39140 is, and 39140 is stored; later syncs skip both ticket requests until prefs
        // are cleared.
        int app = prefs.getInt("appid", 0);
        if (app != 0) return app;
        app = owns(session, APP_RERELEASE) ? APP_RERELEASE
                : owns(session, APP_2013) ? APP_2013 : 0;
        if (app == 0) {
            throw new IOException("this Steam account does not own FINAL FANTASY VII on Steam,"
                    + " so it has no FF7 achievements");
        }
        prefs.edit().putInt("appid", app).apply();
        return app;
    }

    /**
     * Tells Steam this session is playing the app, or, with an empty list, that it
     * stopped playing.
     */
    private static void playing(Session session, boolean start) {
        // With start false the games list stays empty, which is how the stop is sent. The game id
        // comes from session.app, so that must be set first.
        ClientMsgProtobuf<SteammessagesClientserver.CMsgClientGamesPlayed.Builder> play =
                new ClientMsgProtobuf<>(SteammessagesClientserver.CMsgClientGamesPlayed.class,
                        EMsg.ClientGamesPlayedWithDataBlob);
        if (start) {
            play.getBody().addGamesPlayed(
                    SteammessagesClientserver.CMsgClientGamesPlayed.GamePlayed.newBuilder()
                            .setGameId(session.app));
        }
        session.client.send(play);
    }

    /** Asks Steam for the user's stats together with the schema. */
    private static UserStatsCallback stats(SteamClient client, int app, SteamID user)
            throws Exception {
        // The request has crc 0 and schema local version -1 and carries the user's 64-bit SteamID.
        ClientMsgProtobuf<SteammessagesClientserverUserstats.CMsgClientGetUserStats.Builder> req =
                new ClientMsgProtobuf<>(SteammessagesClientserverUserstats.CMsgClientGetUserStats.class,
                        EMsg.ClientGetUserStats);
        JobID job = client.getNextJobID();
        req.setSourceJobID(job);
        req.getBody().setGameId(app)
                .setSteamIdForUser(user.convertToUInt64())
                .setCrcStats(0)
                .setSchemaLocalVersion(-1);
        // The job wait is created before sending, so a reply to this job ID is caught even if it
        // arrives at once; no reply within 30 s throws TimeoutException.
        AsyncJobSingle<UserStatsCallback> wait = new AsyncJobSingle<>(client, job);
        client.send(req);
        UserStatsCallback got = wait.toFuture().get(30, TimeUnit.SECONDS);
        Log.i(TAG, "user stats: " + got.getResult()
                + ", schema " + got.getSchema().size() + " bytes"
                + ", " + got.getStats().size() + " stats"
                + ", crc " + Integer.toHexString(got.getCrcStats()));
        return got;
    }

    /**
     * The finally sends the stop only when exchangeStats declared playing; an exception from
     * exchangeStats still propagates after it.
     */
    private List<String> exchange(Session session) throws Exception {
        try {
            return exchangeStats(session);
        } finally {
            // However this ends, stop counting as playing.
            if (session.playingSent) playing(session, false);
        }
    }

    private List<String> exchangeStats(Session session) throws Exception {
        SteamUserStats handler = session.client.getHandler(SteamUserStats.class);
        SteamID self = session.client.getSteamID();

        // session.app must be set before playing() can be called below.
        session.app = ownedApp(session);
        UserStatsCallback got = stats(session.client, session.app, self);
        // One retry only, 2 s after declaring the game as played.
        if (got.getResult() != EResult.OK) {
            // Refused: declare the game as played and ask again.
            playing(session, true);
            session.playingSent = true;
            Thread.sleep(2000);
            got = stats(session.client, session.app, self);
        }
        if (got.getResult() != EResult.OK) {
            throw new IOException("Steam did not return your FF7 achievements ("
                    + got.getResult() + ")");
        }

        // Keyed by API name, the name used in the queue files.
        Map<String, Ach> schema = parseSchema(got.getSchemaKeyValues());
        if (schema.isEmpty()) throw new IOException("Steam returned no FF7 achievement list");

        // Stat id to value; each achievement is one bit of a stat's value.
        Map<Integer, Integer> values = values(got);

        dir.mkdirs();
        // Runs only after a successful read. Without a leftover snapshot the queue is renamed; if
        // a failed round left pending.sending, the new lines are appended to it and pending.txt is
        // deleted, so old and new names go out together.
        if (pending.isFile() && !sending.isFile()) pending.renameTo(sending);
        else if (pending.isFile()) {
            append(sending, readLines(pending));
            pending.delete();
        }

        // The set drops repeated names and keeps file order; "ACH_X\tmore" yields "ACH_X".
        Set<String> names = new LinkedHashSet<>();
        for (String line : readLines(sending)) {
            String name = line.split("\t", 2)[0].trim();
            if (!name.isEmpty()) names.add(name);
        }

        Map<Integer, Integer> storeValues = new HashMap<>();
        List<String> unlocked = new ArrayList<>();
        for (String name : names) {
            Ach ach = schema.get(name);
            // Unknown names are skipped and, like the rest, disappear when pending.sending is
            // deleted after success.
            if (ach == null) {
                Log.w(TAG, "not an FF7 Steam achievement: " + name);
                continue;
            }
            // Example: stat 3 holds 5 (binary 101) and the achievement is bit 1. (5 >>> 1) & 1 is
            // 0, so next is 5 | 2 = 7. Updating values lets a second name on the same stat build
            // on 7. Names whose bit is already set are neither stored nor reported.
            int val = values.containsKey(ach.stat) ? values.get(ach.stat) : 0;
            if (((val >>> ach.bit) & 1) != 0) continue;
            int next = val | (1 << ach.bit);
            values.put(ach.stat, next);
            storeValues.put(ach.stat, next);
            unlocked.add(ach.display);
        }

        if (!storeValues.isEmpty()) {
            ClientMsgProtobuf<SteammessagesClientserverUserstats.CMsgClientStoreUserStats2.Builder>
                    store = new ClientMsgProtobuf<>(
                    SteammessagesClientserverUserstats.CMsgClientStoreUserStats2.class,
                    EMsg.ClientStoreUserStats2);
            // Uses the crc from the first read; setter and settee are both the signed-in user.
            store.getBody().setGameId(session.app)
                    .setSettorSteamId(self.convertToUInt64())
                    .setSetteeSteamId(self.convertToUInt64())
                    .setCrcStats(got.getCrcStats())
                    .setExplicitReset(false);
            for (Map.Entry<Integer, Integer> s : storeValues.entrySet()) {
                store.getBody().addStats(
                        SteammessagesClientserverUserstats.CMsgClientStoreUserStats2.Stats
                                .newBuilder()
                                .setStatId(s.getKey())
                                .setStatValue(s.getValue()));
            }
            // The send has no reply to wait on; delivery is judged by the rereads below.
            session.client.send(store);
            Log.i(TAG, "sent " + unlocked.size() + " achievement(s) to Steam: " + unlocked);

            // Reread until every stored bit shows up, a few times at most.
            values = null;
            // Up to five rereads 1.5 s apart. A non-OK reread counts as a failed try. Success
            // needs every stored value's bits present: stored 7 and read 15 passes, because 15 & 7
            // is 7.
            for (int i = 0; i < 5; i++) {
                Thread.sleep(1500);
                UserStatsCallback reread = handler.getUserStats(session.app, self)
                        .toFuture().get(30, TimeUnit.SECONDS);
                if (reread.getResult() != EResult.OK) continue;
                values = values(reread);
                boolean all = true;
                for (Map.Entry<Integer, Integer> s : storeValues.entrySet()) {
                    Integer have = values.get(s.getKey());
                    if (have == null || (have & s.getValue()) != s.getValue()) {
                        all = false;
                        break;
                    }
                }
                if (all) break;
                values = null;
            }
            // pending.sending and state.txt are left untouched and no notification is shown, so
            // the same names are retried by the next sync.
            if (values == null) {
                throw new IOException("Steam did not take the achievement(s) yet; they will"
                        + " be sent again");
            }
        }

        // When nothing was stored, values still holds the first read. The state is written before
        // the snapshot is deleted, so a failed write keeps the names queued.
        writeState(session.app, schema, values);
        sending.delete();

        if (!unlocked.isEmpty()) notifyUnlocked(unlocked);
        return unlocked;
    }

    /**
     * If a stat id appears twice, the later value wins.
     */
    private static Map<Integer, Integer> values(UserStatsCallback got) {
        Map<Integer, Integer> map = new HashMap<>();
        for (Stats s : got.getStats()) map.put(s.getStatId(), s.getStatValue());
        return map;
    }

    /**
     * One achievement: its API name, shown name, and the stat and bit that hold it.
     */
    private static final class Ach {
        String name;
        String display;
        int stat;
        int bit;
    }

    /**
     * Walks stats.N.bits.M.name (+ .display.name, then .display.name.english on
     * entries that have one) out of the schema's KeyValues tree.
     */
    private static Map<String, Ach> parseSchema(KeyValue root) {
        // Insertion order follows the schema, which sets the order of lines in state.txt; a
        // repeated API name keeps the last entry.
        Map<String, Ach> out = new LinkedHashMap<>();
        // Checks the root and up to three levels below it.
        KeyValue stats = find(root, "stats", 3);
        if (stats == null) return out;
        for (KeyValue statBlock : stats.getChildren()) {
            KeyValue bits = child(statBlock, "bits");
            if (bits == null) continue;
            int stat;
            try {
                // Stat blocks with a non-numeric name are skipped, as are bits with a non-numeric
                // name below.
                stat = Integer.parseInt(statBlock.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            for (KeyValue bit : bits.getChildren()) {
                KeyValue nameKv = child(bit, "name");
                if (nameKv == null || nameKv.getValue() == null) continue;
                Ach ach = new Ach();
                ach.stat = stat;
                try {
                    ach.bit = Integer.parseInt(bit.getName());
                } catch (NumberFormatException e) {
                    continue;
                }
                ach.name = nameKv.getValue();
                ach.display = ach.name;
                // Nesting child is safe because child returns null for a null parent.
                KeyValue display = child(child(bit, "display"), "name");
                // Prefer the English display name when there is one.
                if (display != null) {
                    // The order is: API name, then a non-empty display name, then the english
                    // child whenever its value is non-null, even an empty one.
                    if (display.getValue() != null && !display.getValue().isEmpty()) {
                        ach.display = display.getValue();
                    }
                    KeyValue english = child(display, "english");
                    if (english != null && english.getValue() != null) ach.display = english.getValue();
                }
                out.put(ach.name, ach);
            }
        }
        return out;
    }

    /**
     * Returns the first direct child matching case-insensitively, or null.
     */
    private static KeyValue child(KeyValue parent, String name) {
        if (parent == null) return null;
        for (KeyValue kv : parent.getChildren()) {
            if (name.equalsIgnoreCase(kv.getName())) return kv;
        }
        return null;
    }

    /** Depth-limited, case-insensitive search for a key. */
    private static KeyValue find(KeyValue node, String name, int depth) {
        // Depth-first, returning the first match in child order; at depth 0 only the node itself
        // is checked.
        if (node == null) return null;
        if (name.equalsIgnoreCase(node.getName())) return node;
        if (depth == 0) return null;
        for (KeyValue kv : node.getChildren()) {
            KeyValue hit = find(kv, name, depth - 1);
            if (hit != null) return hit;
        }
        return null;
    }

    private void writeState(int app, Map<String, Ach> schema, Map<Integer, Integer> values)
            throws IOException {
        StringBuilder text = new StringBuilder();
        // Newlines in display names become spaces so each achievement stays on one line for
        // counts() to read.
        text.append("appid ").append(app).append('\n');
        for (Ach ach : schema.values()) {
            int val = values.containsKey(ach.stat) ? values.get(ach.stat) : 0;
            boolean got = ((val >>> ach.bit) & 1) != 0;
            text.append("ach ").append(ach.name).append(' ').append(got ? 1 : 0)
                    .append(' ').append(ach.display.replace('\n', ' ')).append('\n');
        }
        dir.mkdirs();
        // Written fully to state.tmp and then renamed over state.txt, so an interrupted write
        // leaves the previous state.txt.
        File tmp = new File(dir, "state.tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(state)) throw new IOException("cannot write " + state);
    }

    /**
     * Creating an existing channel again changes nothing, so this runs on every call. The fixed ID
     * 22506 makes a newer notice replace the previous one. Failures are only logged, so the sync
     * result is unaffected.
     */
    private void notifyUnlocked(List<String> names) {
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(
                    "steam", "Steam achievements", NotificationManager.IMPORTANCE_DEFAULT));
            String body = String.join(", ", names);
            String title = names.size() == 1 ? "Steam achievement unlocked"
                    : names.size() + " Steam achievements unlocked";
            Notification.Builder b = new Notification.Builder(ctx, "steam")
                    .setSmallIcon(android.R.drawable.star_on)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true);
            nm.notify(22506, b.build());
        } catch (Throwable e) {
            Log.w(TAG, "notification", e);
        }
    }

    // --- plumbing ---

    /** One connect-sign-on-work-disconnect round; callbacks run on their own thread,
     *  the actual work runs on the caller's thread. */
    private static final class Session implements AutoCloseable {
        /**
         * Both futures complete only once, so whichever of connect, log-on or disconnect arrives
         * first decides them; a disconnect after log-on leaves loggedOn as it was.
         */
        final SteamClient client = new SteamClient();
        final CallbackManager mgr = new CallbackManager(client);
        final SteamUser user = client.getHandler(SteamUser.class);
        final CompletableFuture<Boolean> connected = new CompletableFuture<>();
        final CompletableFuture<LoggedOnCallback> loggedOn = new CompletableFuture<>();
        /**
         * Read by the callback thread and cleared by close().
         */
        volatile boolean running = true;
        /**
         * Set by exchangeStats before any playing() call.
         */
        int app;

        /** Set once this session has told Steam it is playing, so only it undoes that. */
        boolean playingSent;

        Session() {
            // Subscriptions are made before connect(), so the ConnectedCallback cannot be missed.
            mgr.subscribe(ConnectedCallback.class, c -> connected.complete(true));
            mgr.subscribe(DisconnectedCallback.class, c -> {
                IOException gone = new IOException("disconnected from Steam");
                connected.completeExceptionally(gone);
                loggedOn.completeExceptionally(gone);
            });
            mgr.subscribe(LoggedOnCallback.class, loggedOn::complete);
            // Run callbacks until this closes.
            Thread pump = new Thread(() -> {
                while (running) mgr.runWaitCallbacks(250);
            }, "steam-callbacks");
            pump.setDaemon(true);
            pump.start();
            // Connects last, once the handlers and the callback pump are in place.
            client.connect();
        }

        void awaitConnected() throws Exception {
            // Fails with an ExecutionException wrapping the disconnect IOException, or with a
            // TimeoutException after 30 s.
            connected.get(30, TimeUnit.SECONDS);
        }

        /**
         * The refresh token goes in as the access token. Because loggedOn completes once, only one
         * logOn per session gets a real answer.
         */
        void logOn(String account, String token) throws Exception {
            LogOnDetails details = new LogOnDetails();
            details.setUsername(account);
            details.setAccessToken(token);
            details.setLoginID(LOGIN_ID);
            details.setShouldRememberPassword(true);
            user.logOn(details);
            LoggedOnCallback r = loggedOn.get(30, TimeUnit.SECONDS);
            // These four results mean the token itself is refused. Any other non-OK result is a
            // plain IOException, so sync keeps the stored token.
            if (r.getResult() == EResult.AccessDenied || r.getResult() == EResult.InvalidPassword
                    || r.getResult() == EResult.Expired
                    || r.getResult() == EResult.Revoked) {
                throw new TokenRejected(r.getResult());
            }
            if (r.getResult() != EResult.OK) {
                throw new IOException("Steam did not sign in (" + r.getResult() + ")");
            }
        }

        @Override
        public void close() {
            try {
                user.logOff();
            } catch (Throwable t) {
            }
            try {
                client.disconnect();
            } catch (Throwable t) {
            }
            running = false;
        }
    }

    /** Steam no longer accepts the stored token; the user has to sign in again. */
    static final class TokenRejected extends IOException {
        /**
         * As an IOException subclass it still reaches generic IOException handlers, while sync
         * catches it by type to clear prefs.
         */
        TokenRejected(EResult why) {
            super("Steam asks you to sign in again (" + why + ")");
        }
    }

    /**
     * A missing file or a read error gives the lines collected so far, usually none. Lines are
     * trimmed, which also drops a trailing carriage return, and blank lines are skipped.
     */
    private static List<String> readLines(File f) {
        List<String> out = new ArrayList<>();
        if (!f.isFile()) return out;
        try {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            for (String line : text.split("\n")) {
                if (!line.trim().isEmpty()) out.add(line.trim());
            }
        } catch (IOException e) {
        }
        return out;
    }

    private static void append(File f, List<String> lines) throws IOException {
        // Opens in append mode, so existing lines in the file are kept.
        try (OutputStream out = new FileOutputStream(f, true)) {
            for (String line : lines) out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Unwraps ExecutionException and message-less wrappers down to a cause with a message. For
     * example, an ExecutionException around IOException("disconnected from Steam") gives
     * "disconnected from Steam". Timeouts get the friendlier text, and a throwable with neither a
     * message nor a cause gives its toString().
     */
    static String message(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null && (t instanceof ExecutionException || t.getMessage() == null)) {
            t = t.getCause();
        }
        if (t instanceof TimeoutException) return "Steam did not answer in time (no internet?)";
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }
}
