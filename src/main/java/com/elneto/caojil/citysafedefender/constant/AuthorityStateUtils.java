/*
 * Subclass of JsFeature that adds no members of its own.
 */
package com.elneto.caojil.citysafedefender.constant;

import com.elneto.caojil.tools.jsinterface.JsFeature;

public class AuthorityStateUtils extends JsFeature {
}
