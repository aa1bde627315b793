/*
 * Stand-in for the MiPush SDK, a push service that is not rebuilt here: only the members this app
 * calls. Registration and alias calls are recorded in memory and nothing is sent. The README names it.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    public String title;
    public String description;
    public String content;
    /**
     * 1 for a pass-through message, 0 for a notification.
     */
    public int passThrough;

    @Override
    public String toString() {
        return "MiPushMessage{title=" + title + ", description=" + description + ", content=" + content
                + ", passThrough=" + passThrough + "}";
    }
}
