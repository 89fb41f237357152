/*
 * Runs MainActivity under Robolectric against the test server's stubbed Pusher. It checks that a
 * "reload" event on the shared "SelreTro" channel, and then on the client's own channel, is
 * followed by a "GET /api4/modified" request. Closing every socket must lead to a fresh
 * connection, and pausing the activity must leave no socket open.
 */
package com.selretro.client;

import com.pusher.java_websocket.WebSocket;
import com.selretro.AppTestBase;
import com.selretro.app.MainActivity;
import com.selretro.sdk.SelreTro;
import com.selretro.stub.PusherStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushReloadTest extends AppTestBase {
    /**
     * Only requests logged from index request onward count, so a modified-fetch from before the
     * event was sent cannot satisfy the check.
     */
    private boolean fetchedSince(int request) {
        return server.requests.subList(request, server.requests.size()).contains("GET /api4/modified");
    }

    @Test
    public void reloadEventsOnBothChannelsFetchAndPausingDisconnects() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        PusherStub pusher = server.pusher();
        // The per-client channel name is the shared name plus a dash and the SDK's client ID.
        String own = "SelreTro-" + SelreTro.getInstance(null).getClientID();
        waitFor(() -> pusher.subscribed.contains("SelreTro") && server.requests.contains("GET /images"));
        for (String channel : new String[] {"SelreTro", own}) {
            // The client's own channel follows the AuthenticationOK of a fetch.
            waitFor(() -> pusher.subscribed.contains(channel));
            // before is taken ahead of the send, so only fetches that follow this channel's event
            // are counted.
            int before = server.requests.size();
            // The event is resent until send returns 1, because the subscription may not be ready
            // on the first attempt.
            waitFor(() -> pusher.send(channel, "reload", "{}") == 1);
            waitFor(() -> fetchedSince(before));
        }

        // A dropped connection is made again.
        int connections = pusher.connections;
        for (WebSocket socket : pusher.connections()) {
            socket.close(1000);
        }
        // Both conditions are needed: a count above the old one proves a new connection was made,
        // and exactly one open socket rules out duplicates.
        waitFor(() -> pusher.connections > connections && pusher.openConnections() == 1);

        screen.pause();
        waitFor(() -> pusher.openConnections() == 0);
    }
}
