/*
 * Rebuilds what the game received from Robolectric's captured log, so tests can check messages
 * without a running Unity player.
 */
package com.miderio.fishingonline;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The game's side in tests: the messages that the app sent it, as "object.method(message)". */
public final class Game {
    public static List<String> messages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Only "Unity"-tagged lines that start with "UnitySendMessage " count; the prefix is
            // cut off, which leaves "object.method(message)".
            if (item.msg.startsWith("UnitySendMessage ")) {
                messages.add(item.msg.substring("UnitySendMessage ".length()));
            }
        }
        return messages;
    }

    public static String last() {
        List<String> messages = messages();
        // Returns null rather than throwing when nothing was sent.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Matches any part of a message under the given tag, not the whole line.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
