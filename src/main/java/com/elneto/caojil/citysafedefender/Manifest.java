/*
 * Declares the push-receive permission name as a compile-time string constant.
 */
package com.elneto.caojil.citysafedefender;

public final class Manifest {

    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.elneto.caojil.citysafedefender.permission.MIPUSH_RECEIVE";
    }
}
