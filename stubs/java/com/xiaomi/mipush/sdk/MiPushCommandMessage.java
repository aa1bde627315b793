/*
 * Stand-in for the MiPush SDK, a push service that is not rebuilt here: only the members this app
 * calls. Registration and alias calls are recorded in memory and nothing is sent. The README names it.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushCommandMessage implements Serializable {
    public String command;
    public long resultCode;

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + command + ", resultCode=" + resultCode + "}";
    }
}
