// Test hooks for the messaging stand-in's StandInPushServer (stubs/), in its package: its state lives for the process.
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.List;

public final class PushTestHooks {
    /** Makes the token known as another device's, so pushes to it are delivered (recorded). */
    public static void registerDevice(String token) { StandInPushServer.otherDevices.add(token); }

    /** The pushes delivered so far, oldest first. */
    public static List<StandInPushServer.Push> deliveredPushes() { return new ArrayList<>(StandInPushServer.delivered); }

    /** Forgets delivered pushes and registered devices (this installation's token lives in its prefs). */
    public static void reset() {
        StandInPushServer.delivered.clear();
        StandInPushServer.otherDevices.clear();
    }
}
