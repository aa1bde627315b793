/*
 * Stand-in for the MiPush SDK, a push service that is not rebuilt here: only the members this app
 * calls. Registration and alias calls are recorded in memory and nothing is sent. The README names it.
 */
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}
