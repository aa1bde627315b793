/*
 * Declares an empty class with no fields or methods.
 */
package com.elneto.caojil.citysafedefender.adapter;

public class GuidPageAdapter {
}
