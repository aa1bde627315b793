/*
 * Small working replacement for the xUtils members this app calls (xUtils is not served): the
 * multipart upload is really posted, through OkHttp. The README names it.
 */
package org.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class RequestParams {

    final String uri;
    final List<String[]> queryParameters = new ArrayList<>();
    final List<Object[]> fileParameters = new ArrayList<>();
    boolean multipart;

    public RequestParams(String uri) {
        this.uri = uri;
    }

    public void addQueryStringParameter(String name, String value) {
        queryParameters.add(new String[]{name, value});
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    public void addBodyParameter(String name, File file, String contentType) {
        fileParameters.add(new Object[]{name, file, contentType});
    }

    /**
     * The uri with the query parameters added, encoded.
     */
    public HttpUrl url() {
        HttpUrl.Builder builder = HttpUrl.get(uri).newBuilder();
        for (String[] parameter : queryParameters) {
            builder.addQueryParameter(parameter[0], parameter[1]);
        }
        return builder.build();
    }

    /**
     * A multipart form of the files, or an empty body.
     */
    public RequestBody body() {
        if (!multipart && fileParameters.isEmpty()) {
            return RequestBody.create(null, new byte[0]);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Object[] parameter : fileParameters) {
            File file = (File) parameter[1];
            String contentType = parameter[2] == null ? "application/octet-stream" : (String) parameter[2];
            builder.addFormDataPart((String) parameter[0], file.getName(), RequestBody.create(MediaType.get(contentType), file));
        }
        return builder.build();
    }
}
