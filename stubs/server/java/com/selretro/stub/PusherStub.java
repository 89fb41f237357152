/*
 * Stand-in for the Pusher service, which can't be had here: the part of the Pusher protocol
 * that the Pusher Java client uses. A connection is told it is established, a subscription is
 * answered with subscription succeeded, a ping with a pong, and send() delivers an event to the
 * channel's subscribers. StubServer starts it one port above its own HTTP port.
 */
package com.selretro.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PusherStub extends WebSocketServer {
	private final Map<WebSocket, Set<String>> subscriptions = new HashMap<>();
	/** Channels subscribed to, in order, over all connections. */
	public final List<String> subscribed = new ArrayList<>();
	public volatile int connections;

	public PusherStub(InetSocketAddress address) {
		super(address);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		synchronized (subscriptions) {
			subscriptions.put(conn, new HashSet<String>());
			connections++;
		}
		conn.send(message("pusher:connection_established", null,
				"{\"socket_id\":\"" + conn.hashCode() + ".1\",\"activity_timeout\":120}"));
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		synchronized (subscriptions) {
			subscriptions.remove(conn);
		}
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		JsonObject msg = new JsonParser().parse(text).getAsJsonObject();
		String event = msg.get("event").getAsString();
		if (event.equals("pusher:subscribe")) {
			JsonElement data = msg.get("data");
			JsonObject d = data.isJsonObject() ? data.getAsJsonObject() : new JsonParser().parse(data.getAsString()).getAsJsonObject();
			String channel = d.get("channel").getAsString();
			synchronized (subscriptions) {
				Set<String> channels = subscriptions.get(conn);
				if (channels != null) {
					channels.add(channel);
				}
				subscribed.add(channel);
			}
			conn.send(message("pusher_internal:subscription_succeeded", channel, "{}"));
		} else if (event.equals("pusher:ping")) {
			conn.send(message("pusher:pong", null, "{}"));
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
	}

	/** Sends an event to every connection subscribed to the channel; returns how many got it. */
	public int send(String channel, String event, String data) {
		int sent = 0;
		synchronized (subscriptions) {
			for (Map.Entry<WebSocket, Set<String>> e : subscriptions.entrySet()) {
				if (e.getValue().contains(channel)) {
					e.getKey().send(message(event, channel, data));
					sent++;
				}
			}
		}
		return sent;
	}

	public int openConnections() {
		synchronized (subscriptions) {
			return subscriptions.size();
		}
	}

	private static String message(String event, String channel, String data) {
		JsonObject o = new JsonObject();
		o.addProperty("event", event);
		if (channel != null) {
			o.addProperty("channel", channel);
		}
		o.addProperty("data", data);
		return new Gson().toJson(o);
	}
}
