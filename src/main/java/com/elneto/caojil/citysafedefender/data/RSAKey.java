/*
 * Holds an RSA public key's modulus and public exponent as plain strings; nothing here converts or
 * checks them before callers read them through the accessors.
 */
package com.elneto.caojil.citysafedefender.data;

public class RSAKey {
    private String modulus;
    private String publicExponent;

    public String getModulus() {
        return modulus;
    }

    public String getPublic_exponent() {
        return publicExponent;
    }

    public void setModulus(String modulus) {
        this.modulus = modulus;
    }

    public void setPublic_exponent(String pub) {
        publicExponent = pub;
    }

    public RSAKey() {

    }
}
