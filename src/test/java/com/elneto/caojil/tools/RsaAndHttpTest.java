/*
 * Checks RSAClientUtils output against the matching private key, and HttpUtils against a local
 * HttpServer started once for the class. The server answers /echo with the method, raw query and
 * body joined by spaces, /missing with 404, and other paths with an empty body. decrypt undoes the
 * encryption block by block, so tests compare what comes back with what went in. Callback fields
 * are asserted straight after each call, so the tests expect the callbacks to have run by then.
 */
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
        // Port 0 lets the system choose a free port, which base then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            String answer = "/echo".equals(path) ? exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery()
                    + " " + new String(body, StandardCharsets.UTF_8) : "";
            int status = "/missing".equals(path) ? 404 : 200;
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, which is how every path but /echo answers.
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
        // read returns -1 at the end of the stream. It never returns 0 here, because the buffer is
        // not empty.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Each 256 hex digits form one 128-byte block of a 1024-bit key. The blocks are decrypted with
     * PKCS#1 padding and joined before UTF-8 decoding.
     */
    private static String decrypt(KeyPair pair, String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i < hex.length(); i += 256) {
            byte[] block = new BigInteger("01" + hex.substring(i, i + 256), 16).toByteArray(); // keeps leading zero bytes
            // The 01 prefix makes 129 bytes with 0x01 first, so skip is 1 and the block's own
            // leading zeros survive.
            int skip = block.length - 128;
            text.write(cipher.doFinal(block, skip, 128));
        }
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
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
        // An eleven-digit number fits in one block, so the result is 256 upper-case hex digits.
        assertEquals(256, one.length());
        assertTrue(one.matches("[0-9A-F]+"));
        assertEquals("13800000001", decrypt(pair, one));

        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 250; i++) {
            longText.append((char) ('a' + i % 26));
        }
        // The one-argument overload reads its key from these static fields, so they must be set
        // first; they stay set for the later call as well.
        RSAClientUtils.usedModulus = modulus;
        RSAClientUtils.usedPublicExponent = exponent;
        String three = RSAClientUtils.encryptByPublicKey(longText.toString());
        // A 128-byte PKCS#1 block holds at most 117 bytes, so 250 ASCII bytes need three blocks.
        assertEquals(3 * 256, three.length());
        assertEquals(longText.toString(), decrypt(pair, three));

        // 40 Chinese characters are 120 bytes in UTF-8: more than one block holds
        StringBuilder chinese = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            chinese.append("泸州江阳");
        }
        String two = RSAClientUtils.encryptByPublicKey(chinese.toString());
        assertEquals(2 * 256, two == null ? 0 : two.length());
        assertEquals(chinese.toString(), decrypt(pair, two));

        // A modulus that is not a number makes encryption return null rather than throw.
        assertNull(RSAClientUtils.encryptByPublicKey("not a number", exponent, "x"));
    }

    /** Records what a callback was told. */
    static class Result implements HttpUtils.HttpCallback {
        /**
         * Each field keeps only the last value its callback gave, and onFail drops the message.
         */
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
    public void getAndPostReportBodyFailureEmptyBodyAndMissingUrl() throws Exception {
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("a", 1);
        Result get = new Result();
        // For a GET the parameters go in the query, so /echo reports a=1 with an empty body.
        HttpUtils.get(base + "/echo", param, get, true);
        assertEquals("GET a=1 ", get.success);
        HttpRequestParam reserved = new HttpRequestParam();
        reserved.setParam("city", "泸州 江阳&b=2");
        Result encoded = new Result();
        HttpUtils.get(base + "/echo", reserved, encoded, true);
        // Encoding keeps the space, & and = inside one parameter, and the expected form writes the
        // space as %20.
        assertEquals("one parameter, its value intact", "GET city=" + java.net.URLEncoder.encode("泸州 江阳&b=2", "UTF-8").replace("+", "%20") + " ", encoded.success);

        Result post = new Result();
        HttpUtils.post(base + "/echo", param, post, true);
        // A POST sends the parameters as its body with no query, which the echo shows as null.
        assertEquals("POST null a=1", post.success);

        Result missing = new Result();
        HttpUtils.post(base + "/missing", param, missing, true);
        assertEquals(404, missing.failCode);

        Result emptyGet = new Result();
        HttpUtils.get(base + "/empty", emptyGet, true);
        // For an empty body, the test expects GET to report failure code 1 and POST to leave
        // success null and failCode 0.
        assertEquals(1, emptyGet.failCode);
        Result emptyPost = new Result();
        HttpUtils.post(base + "/empty", emptyPost, true);
        assertNull(emptyPost.success);
        assertEquals(0, emptyPost.failCode);

        Result noUrl = new Result();
        HttpUtils.get(null, noUrl, true);
        // Exceptions from the call reach onError: a null URL gives a NullPointerException and a
        // refused connection gives an IOException.
        assertTrue(noUrl.error instanceof NullPointerException);
        Result refused = new Result();
        HttpUtils.get("http://127.0.0.1:1/x", refused, true);
        assertTrue(refused.error instanceof java.io.IOException);
    }

    @Test
    public void aDownloadAsksWithAGetWhoseParametersAreInTheQuery() throws Exception {
        // The echo is written into this file, so its contents show how the download was requested.
        java.io.File file = java.io.File.createTempFile("down", ".txt");
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("fileId", "f 1");
        final boolean[] finished = new boolean[1];
        HttpUtils.downFile(file.getPath(), base + "/echo", param, new HttpUtils.HttpDownLoadCallback() {
            public void onFinished() {
                finished[0] = true;
            }

            public void onFail(int responseCode, String errorMessage) {
            }

            public void onError(Exception e) {
            }

            public void onprogress(long total, long current) {
            }
        });
        assertTrue(finished[0]);
        // The space in f 1 arrives as %20 in the query of a GET with an empty body.
        assertEquals("GET fileId=f%201 ", new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
