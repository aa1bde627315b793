package com.elneto.caojil.tools;

import com.elneto.caojil.tools.rsa.RSAClientUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * RSAClientUtils against a private key, and HttpUtils against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class RsaAndHttpTest {

    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            String answer = "/echo".equals(path) ? exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery()
                    + " " + new String(body, StandardCharsets.UTF_8) : "";
            int status = "/missing".equals(path) ? 404 : 200;
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String decrypt(KeyPair pair, String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 256) {
            byte[] block = new BigInteger("01" + hex.substring(i, i + 256), 16).toByteArray(); // keeps leading zero bytes
            int skip = block.length - 128;
            text.append(new String(cipher.doFinal(block, skip, 128), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    @Test
    public void encryptionIsUpperHexOfBlocksThePrivateKeyReads() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey key = (RSAPublicKey) pair.getPublic();
        String modulus = key.getModulus().toString();
        String exponent = key.getPublicExponent().toString();

        String one = RSAClientUtils.encryptByPublicKey(modulus, exponent, "13800000001");
        assertEquals(256, one.length());
        assertTrue(one.matches("[0-9A-F]+"));
        assertEquals("13800000001", decrypt(pair, one));

        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 250; i++) {
            longText.append((char) ('a' + i % 26));
        }
        RSAClientUtils.usedModulus = modulus;
        RSAClientUtils.usedPublicExponent = exponent;
        String three = RSAClientUtils.encryptByPublicKey(longText.toString());
        assertEquals(3 * 256, three.length());
        assertEquals(longText.toString(), decrypt(pair, three));

        assertNull(RSAClientUtils.encryptByPublicKey("not a number", exponent, "x"));
    }

    /** Records what a callback was told. */
    static class Result implements HttpUtils.HttpCallback {
        String success;
        int failCode;
        Exception error;

        public void onSuccess(String resultStr) {
            success = resultStr;
        }

        public void onFail(int responseCode, String errorMessage) {
            failCode = responseCode;
        }

        public void onError(Exception e) {
            error = e;
        }
    }

    @Test
    public void getAndPostReportBodyFailureEmptyBodyAndMissingUrl() {
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("a", 1);
        Result get = new Result();
        HttpUtils.get(base + "/echo", param, get, true);
        assertEquals("GET a=1 ", get.success);

        Result post = new Result();
        HttpUtils.post(base + "/echo", param, post, true);
        assertEquals("POST null a=1", post.success);

        Result missing = new Result();
        HttpUtils.post(base + "/missing", param, missing, true);
        assertEquals(404, missing.failCode);

        Result emptyGet = new Result();
        HttpUtils.get(base + "/empty", emptyGet, true);
        assertEquals(1, emptyGet.failCode);
        Result emptyPost = new Result();
        HttpUtils.post(base + "/empty", emptyPost, true);
        assertNull(emptyPost.success);
        assertEquals(0, emptyPost.failCode);

        Result noUrl = new Result();
        HttpUtils.get(null, noUrl, true);
        assertTrue(noUrl.error instanceof NullPointerException);
        Result refused = new Result();
        HttpUtils.get("http://127.0.0.1:1/x", refused, true);
        assertTrue(refused.error instanceof java.io.IOException);
    }
}
