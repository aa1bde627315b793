package com.elneto.caojil.citysafedefender.utils;

/**
 * The app's name for the tools package's debug log.
 */
public class LogUtils extends com.elneto.caojil.tools.LogUtils {
}
