/*
 * Replacement for JavaSteam's SteamClient (the served 1.2.0 lacks what SteamLink calls). It talks
 * to the in-process Steam stand-in, standin.SteamServer, instead of Steam's servers.
 */
package in.dragonbra.javasteam.steam.steamclient;

import in.dragonbra.javasteam.base.ClientMsgProtobuf;
import in.dragonbra.javasteam.base.IClientMsg;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver.CMsgClientGamesPlayed;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats.CMsgClientGetUserStats;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats.CMsgClientStoreUserStats2;
import in.dragonbra.javasteam.steam.handlers.steamapps.SteamApps;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.SteamUserStats;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.callback.UserStatsCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;
import in.dragonbra.javasteam.types.JobID;
import in.dragonbra.javasteam.types.SteamID;
import standin.SteamServer;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class SteamClient {
    private final BlockingQueue<Object> callbacks = new LinkedBlockingQueue<>();
    private final Map<Long, CompletableFuture<Object>> jobs = new ConcurrentHashMap<>();
    private final AtomicLong nextJob = new AtomicLong(1);
    private final Map<Class<?>, Object> handlers = new ConcurrentHashMap<>();
    private volatile SteamServer server;
    private volatile String account;
    private volatile SteamID steamID;

    /**
     * Only these three handlers are registered; JavaSteam's SteamClient registers many more, such
     * as SteamFriends, and getHandler gives null for any type not put here.
     */
    public SteamClient() {
        handlers.put(SteamUser.class, new SteamUser(this));
        handlers.put(SteamApps.class, new SteamApps(this));
        handlers.put(SteamUserStats.class, new SteamUserStats(this));
    }

    public <T> T getHandler(Class<T> type) {
        return type.cast(handlers.get(type));
    }

    /** Connected when the stand-in is up; otherwise the disconnect comes at once. */
    public void connect() {
        // Unlike JavaSteam, no network connection is opened; even the ConnectedCallback is queued
        // before connect returns.
        server = SteamServer.running();
        callbacks.add(server != null ? new ConnectedCallback() : new DisconnectedCallback());
    }

    public void disconnect() {
        if (server == null) return;
        server = null;
        loggedOn(null, null);
        callbacks.add(new DisconnectedCallback());
    }

    public JobID getNextJobID() {
        return new JobID(nextJob.getAndIncrement());
    }

    public SteamID getSteamID() {
        return steamID;
    }

    /** Hands a message to the stand-in; a stats request is answered to its source job. */
    public void send(IClientMsg msg) {
        // JavaSteam sends any IClientMsg over the network; here a message that is not a
        // ClientMsgProtobuf fails this cast, and only the three message types below are handled,
        // any other throwing.
        Object body = ((ClientMsgProtobuf<?>) msg).getBody();
        switch (msg.getMsgType()) {
            case ClientGamesPlayedWithDataBlob:
                server().gamesPlayed(account, ((CMsgClientGamesPlayed.Builder) body).build());
                break;
            case ClientGetUserStats:
                completeJob(msg.getSourceJobID(), new UserStatsCallback(
                        server().userStats(((CMsgClientGetUserStats.Builder) body).build())));
                break;
            case ClientStoreUserStats2:
                server().store(account, ((CMsgClientStoreUserStats2.Builder) body).build());
                break;
            default:
                throw new UnsupportedOperationException("not handled by the stand-in: " + msg.getMsgType());
        }
    }

    /** The stand-in this client is connected to. */
    public SteamServer server() {
        SteamServer s = server;
        if (s == null) throw new IllegalStateException("not connected to Steam");
        return s;
    }

    public String account() {
        return account;
    }

    public void loggedOn(String name, SteamID id) {
        account = name;
        steamID = id;
    }

    public void postCallback(Object callback) {
        callbacks.add(callback);
    }

    public Object waitCallback(long millis) throws InterruptedException {
        return callbacks.poll(millis, TimeUnit.MILLISECONDS);
    }

    public CompletableFuture<Object> job(JobID id) {
        return jobs.computeIfAbsent(id.getValue(), k -> new CompletableFuture<>());
    }

    public void completeJob(JobID id, Object result) {
        job(id).complete(result);
        jobs.remove(id.getValue());
    }
}
