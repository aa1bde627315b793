/*
 * Sends GET and POST requests built from an HttpRequestParam and downloads a URL into a file,
 * reporting each outcome through a callback. The public get and post overloads run on a new thread
 * unless isSync is true. Every request follows the same steps: build the parameter string, open an
 * HttpURLConnection with 5-second connect and read timeouts, read the body on status 200, call
 * onFail with the code and message otherwise, and send an IOException to onError. downFile takes
 * no isSync flag and always runs on the calling thread.
 */
package com.elneto.caojil.tools;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 发送 GET、POST 请求及下载文件
 */
public class HttpUtils {

    /**
     * onSuccess gets the body with its line breaks removed, because readLine drops line
     * terminators and the lines are joined with nothing between them.
     */
    public interface HttpCallback {
        public void onSuccess(String resultStr);

        public void onFail(int responseCode, String errorMessage);

        public void onError(Exception e);

    }

    /**
     * downFile calls onFinished only after the whole body is written and both streams are closed.
     */
    public interface HttpDownLoadCallback {
        public void onFinished();

        public void onFail(int responseCode, String errorMessage);

        public void onError(Exception e);

        public void onprogress(long total, long current);

    }

    private static void doGet2(String urlStr, HttpRequestParam params, HttpCallback callback) {
        // With a null callback, doGet2 returns without making any request.
        if (callback != null) {
            // A null or empty URL produces onError with a NullPointerException, and no connection
            // is opened.
            if (urlStr != null && !"".equals(urlStr)) {

                // 请求的参数连接
                StringBuilder param = new StringBuilder();

                if (params != null && params.getParams().size() > 0) {

                    boolean isFirst = true;
                    // HashMap iteration order is unspecified, so the order of parameters in the
                    // query can differ between runs.
                    for (String key : params.getParams().keySet()) {
                        if (isFirst) {
                            isFirst = false;
                            // This produces "?a=1&b=2", appended straight to urlStr. Values
                            // are percent-encoded as UTF-8; keys are not.
                            param.append("?");
                        } else {
                            param.append("&");
                        }

                        param.append(key);
                        param.append("=");
                        // String.valueOf turns a null value into the text "null".
                        param.append(Uri.encode(String.valueOf(params.getParams().get(key))));

                    }
                }

                LogUtils.debugPrint(" doGet() urlStr==== " + urlStr);
                try {
                    // The parameter string always starts with "?", even if urlStr already contains
                    // a query.
                    URL url = new URL(urlStr + param.toString());
                    // 打开连接
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    // 设置请求的方式
                    con.setRequestMethod("GET");
                    // 设置超时时间
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(5000);
                    con.setDoInput(true);
                    con.setRequestProperty("Charset", "utf-8");
                    // 连接
                    con.connect();

                    // The builder is emptied here so it can collect the response body.
                    param.delete(0, param.length());

                    // 得到响应码
                    int responseCode = con.getResponseCode();
                    // Only status 200 counts as success. Any other status, including other 2xx
                    // codes, goes to onFail.
                    if (responseCode == 200) {

                        // 返回的数据
                        BufferedReader br = new BufferedReader(new InputStreamReader(
                                con.getInputStream()));
                        // InputStreamReader decodes the body with the platform's default charset.
                        String line;
                        while ((line = br.readLine()) != null) {
                            param.append(line);
                        }
                        br.close();

                        if (param.length() > 0) {
                            LogUtils.debugPrint("read line  =====" + param.toString());
                            callback.onSuccess(param.toString());
                        } else {
                            // A 200 response with an empty body is reported as onFail with code 1
                            // and an empty message.
                            callback.onFail(1, param.toString());
                        }
                    } else {
                        callback.onFail(con.getResponseCode(), con.getResponseMessage());
                    }

                    con.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    callback.onError(e);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            } else {
                LogUtils.debugPrint("doGet===urlStr===" + urlStr);
                LogUtils.debugPrint("doGet===callback===" + callback);
                callback.onError(new NullPointerException("url is null"));
            }
        }
    }

    public static void get(final String urlStr, final HttpRequestParam params, final HttpCallback callback) {
        get(urlStr, params, callback, false);
    }

    public static void get(final String urlStr, final HttpRequestParam params, final HttpCallback callback, boolean isSync) {
        LogUtils.debugPrint("get===sync==" + isSync);
        // A synchronous call does its network work on the caller's thread. Android does not allow
        // network access on the main thread, so call it from a background thread.
        if (isSync) {
            doGet2(urlStr, params, callback);
            LogUtils.debugPrint("get===sync==false doGet end===");
        } else {
            // Each asynchronous request gets its own new thread, and callbacks run on that thread,
            // so UI work in a callback has to be posted to the main thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    doGet2(urlStr, params, callback);
                    LogUtils.debugPrint("get===sync==true doGet end===");
                }
            }).start();
        }
    }

    public static void get(String urlStr, final HttpCallback callback) {
        get(urlStr, null, callback, false);
    }

    public static void get(String urlStr, final HttpCallback callback, boolean isSync) {
        get(urlStr, null, callback, isSync);
    }

    /**
     * Here the callback may be null, so every callback call is guarded and the request still goes
     * out without one.
     */
    private static void doPost2(String urlStr, HttpRequestParam params, HttpCallback callback) {
        if (urlStr != null && !"".equals(urlStr)) {

            StringBuilder param = new StringBuilder();

            if (params != null && params.getParams().size() > 0) {

                boolean isFirst = true;
                for (String key : params.getParams().keySet()) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        param.append("&");
                    }

                    param.append(key);
                    param.append("=");
                    // Values are added to the body as they are, without the percent-encoding
                    // doGet2 applies. A null value is appended as the text "null".
                    param.append(params.getParams().get(key));

                }
            }

            LogUtils.debugPrint(" doPost() param==== " + param.toString());
            LogUtils.debugPrint(" doPost() urlStr==== " + urlStr);

            try {
                URL url = new URL(urlStr);
                // 打开连接
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                // 设置超时时间
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.setDoInput(true);
                con.setDoOutput(true);
                // Marks the body as form-encoded, which matches the key=value&key=value format
                // built above.
                con.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=" + "UTF-8");
                con.setRequestProperty("Charset", "utf-8");
                // 连接
                con.connect();

                // The body is written only when there are parameters. getBytes uses the platform's
                // default charset.
                if (param.length() > 0) {
                    DataOutputStream dos = new DataOutputStream(con.getOutputStream());
                    dos.write(param.toString().getBytes());
                    dos.flush();
                    dos.close();
                }
                param.delete(0, param.length());
                // 得到响应码
                int responseCode = con.getResponseCode();
                if (responseCode == 200) {
                    // 返回的数据
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            con.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        param.append(line);
                    }
                    br.close();
                    // A 200 response with an empty body triggers no callback at all, unlike
                    // doGet2, which reports it as onFail with code 1.
                    if (param.length() > 0 && callback != null) {
                        callback.onSuccess(param.toString());
                    }
                } else {
                    if (callback != null) {
                        callback.onFail(con.getResponseCode(), con.getResponseMessage());
                    }
                }
                // 关闭连接
                con.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(e);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(e);
                }
            }
        } else {
            if (callback != null) {
                callback.onError(new NullPointerException("url is null"));
            }
        }
    }

    public static void post(final String urlStr, final HttpRequestParam params, final HttpCallback callback) {
        post(urlStr, params, callback, false);
    }

    public static void post(final String urlStr, final HttpRequestParam params, final HttpCallback callback, boolean isSync) {
        if (isSync) {
            doPost2(urlStr, params, callback);
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    doPost2(urlStr, params, callback);
                }
            }).start();
        }
    }

    public static void post(String urlStr, final HttpCallback callback) {
        post(urlStr, null, callback, false);
    }

    public static void post(String urlStr, final HttpCallback callback, boolean isSync) {
        post(urlStr, null, callback, isSync);
    }

    /**
     * Runs synchronously on the caller's thread, so from UI code it must be called on a background
     * thread. The file name is checked before the URL, and each missing one gets its own onError
     * message.
     */
    public static void downFile(final String fileName, final String urlStr, final HttpRequestParam params,
                                final HttpDownLoadCallback callback) {
        if (fileName != null && !"".equals(fileName)) {

            if (urlStr != null && !"".equals(urlStr)) {

                StringBuilder param = new StringBuilder();

                if (params != null && params.getParams().size() > 0) {

                    boolean isFirst = true;
                    for (String key : params.getParams().keySet()) {
                        if (isFirst) {
                            isFirst = false;
                            // A GET carries its parameters in the query string, as doGet2 builds it.
                            param.append("?");
                        } else {
                            param.append("&");
                        }

                        param.append(key);
                        param.append("=");
                        // Values are encoded exactly as in doGet2, so a download URL and a GET URL
                        // built from the same parameters are identical.
                        param.append(Uri.encode(String.valueOf(params.getParams().get(key))));

                    }
                }

                LogUtils.debugPrint(" doPost() urlStr==== " + urlStr);

                try {
                    URL url = new URL(urlStr + param.toString());
                    // 打开连接
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    con.setRequestMethod("GET");
                    // 设置超时时间
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(5000);
                    con.setDoInput(true);
                    con.setRequestProperty("Charset", "utf-8");
                    // 连接
                    con.connect();

                    param.delete(0, param.length());
                    // 得到响应码
                    int responseCode = con.getResponseCode();
                    if (responseCode == 200) {

                        // 下载文件
                        InputStream in = con.getInputStream();
                        byte[] b = new byte[1024];
                        int len = 0;
                        File saveFile = new File(fileName);
                        // Only the file is created, not its parent folders. A missing folder makes
                        // this throw IOException, which is sent to onError. Opening
                        // FileOutputStream on an existing file truncates it.
                        if (!saveFile.exists()) {
                            saveFile.createNewFile();
                        }
                        OutputStream out = new FileOutputStream(saveFile);
                        // Copies in chunks of up to 1024 bytes and stops when read returns -1 at
                        // the end of the stream.
                        while ((len = in.read(b)) > 0) {
                            out.write(b, 0, len);
                        }
                        in.close();
                        out.close();
                        if (callback != null) {
                            callback.onFinished();
                        }
                    } else {
                        if (callback != null) {
                            callback.onFail(con.getResponseCode(), con.getResponseMessage());
                        }
                    }
                    // 关闭连接
                    con.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(e);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onError(new NullPointerException("url is null"));
                }
            }
        } else {
            if (callback != null) {
                callback.onError(new NullPointerException("filePath is null"));
            }
        }
    }

    /**
     * Downloads with no query parameters by passing null, which skips the parameter-building loop.
     */
    public static void downFile(final String fileName, final String urlStr, final HttpDownLoadCallback callback) {
        downFile(fileName, urlStr, null, callback);
    }

}
