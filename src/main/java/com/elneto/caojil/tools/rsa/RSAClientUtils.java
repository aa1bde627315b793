/*
 * Encrypts text for a WebView page with an RSA public key given as decimal modulus and exponent
 * strings, using PKCS#1 padding. The text's UTF-8 bytes are cut into blocks that each fit one RSA
 * operation. Each block is encrypted on its own, and the ciphertexts are joined as uppercase hex.
 * The one-argument encryptByPublicKey reads the key from the static fields, which must be set
 * first; any failure is printed and yields null.
 */
package com.elneto.caojil.tools.rsa;

import android.webkit.JavascriptInterface;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSAClientUtils {

    /**
     * Decimal strings shared by every caller in the process and read at each one-argument call.
     */
    public static String usedModulus = null;
    public static String usedPublicExponent = null;


    /**
     * 加密
     *
     * @param code 要加密的数据
     * @param pk   公钥
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    private static String encryptWithKey(String code, RSAPublicKey pk) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pk);
        // Modulus size in bytes. A 1024-bit modulus gives 128, so the text's UTF-8 bytes are cut
        // into chunks of 117 bytes, the most that PKCS#1 padding leaves room for. Each char of
        // the ISO-8859-1 string stands for one byte.
        int keyLength = pk.getModulus().bitLength() / 8;
        String[] data = splitIntoBlocks(new String(code.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1), keyLength - 11);
        String result = "";
        for (String d : data) {
            // Each ciphertext is modulus-sized, so a 1024-bit key adds 256 hex chars per block.
            // Empty text gives no blocks and an empty result.
            result += toHexString(cipher.doFinal(d.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return result;
    }

    /**
     * 将每个字节转化成HexChar
     */
    private static String toHexString(byte[] b) {
        // Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xF0 before
        // the shift keeps a negative byte's sign bits out: -1 gives 15 and 15, so "FF".
        char[] cs = new char[b.length * 2];
        for (int i = 0; i < b.length; ++i) {
            char ch = (char) (((b[i] & 0xF0) >> 4) & 0xF);
            cs[i * 2] = (char) (ch > 9 ? ch + 'A' - 10 : ch + '0');
            ch = (char) (b[i] & 0xF);
            cs[i * 2 + 1] = (char) (ch > 9 ? ch + 'A' - 10 : ch + '0');
        }
        return new String(cs);
    }

    private static RSAPublicKey buildPublicKey(String MODULUS, String PUBLIC_EXPONENT) {
        try {
            // A null or non-decimal string lands in the catch and returns null; encryptWithKey
            // then throws, and the public callers return null.
            BigInteger modulus = new BigInteger(MODULUS);
            BigInteger public_exponent = new BigInteger(PUBLIC_EXPONENT);
            RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, public_exponent);
            RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
            return publicKey;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 将文本分块为key长度的块
     */
    private static String[] splitIntoBlocks(String text, int keyLen) {
        // With 250 chars and keyLen 117 there are 2 full blocks and r is 16, so 3 blocks, the last
        // holding chars 234 to 249.
        int blocksCount = text.length() / keyLen;
        int r = text.length() % keyLen;
        blocksCount += r != 0 ? 1 : 0;
        String[] blocks = new String[blocksCount];
        for (int i = 0; i < blocksCount; i++) {
            if (i == blocksCount - 1 && r != 0) {
                blocks[i] = text.substring(i * keyLen, i * keyLen + r);
            } else {
                blocks[i] = text.substring(i * keyLen, i * keyLen + keyLen);
            }
        }
        return blocks;
    }

    /**
     * 加密
     */
    @JavascriptInterface
    public static String encryptByPublicKey(String text) {
        String encryptedData = null;
        try {
            // The key is rebuilt from the static fields on every call, so it uses whichever values
            // were stored last.
            RSAPublicKey pk = RSAClientUtils.buildPublicKey(usedModulus, usedPublicExponent);
            encryptedData = encryptWithKey(text, pk);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return encryptedData;
    }

    /**
     * 加密
     */
    @JavascriptInterface
    public static String encryptByPublicKey(String modulus, String publicExponent, String text) {
        String encryptedData = null;
        try {
            // The passed strings are used directly, and the static fields are left unchanged.
            RSAPublicKey rsaPublicKey = RSAClientUtils.buildPublicKey(modulus, publicExponent);
            encryptedData = encryptWithKey(text, rsaPublicKey);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return encryptedData;
    }
}
