/*
 * Small working replacement for the app's backend server (/scps/...), which cannot be had here.
 * It answers on 127.0.0.1 from its own data file (stubs/server-data.json), keeps changes in memory
 * while it runs and speaks the contract the app's callers use: OperationResult
 * {opStatus, msgDesc, data} with data a JSON string, a bare PageInfo for the blacklist, HTTP 401 for
 * a missing or unknown token, RSA login with the hex chunks RSAClientUtils makes. The README names
 * it. Run alone: java -cp ... stubserver.StubServer [port] [data file]
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public class StubServer {

    public static final String CONTEXT = "/scps";
    private static final String WRONG_ACCOUNT_OR_PASSWORD = "用户名或密码错误";

    private final HttpServer server;
    private final JSONObject data;
    private final KeyPair keyPair;
    private final Map<String, String> tokens = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int nextId = 1000;

    private StubServer(int port, String dataFile) throws Exception {
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        // times in the data file are minutes before the start, so the data stays current
        for (Object message : data.getJSONArray("messages")) {
            JSONObject m = (JSONObject) message;
            m.put("abnormalTime", now - m.getLongValue("minutesAgo") * 60000L);
            m.remove("minutesAgo");
        }
        for (Object trip : data.getJSONArray("trips")) {
            JSONObject t = (JSONObject) trip;
            t.put("beginTime", now - t.getLongValue("minutesAgo") * 60000L);
            t.put("endTime", t.getLongValue("beginTime") + t.getLongValue("minutes") * 60000L);
            t.remove("minutesAgo");
            t.remove("minutes");
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(CONTEXT, this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static StubServer start(int port, String dataFile) throws Exception {
        return new StubServer(port, dataFile);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer stub = start(port, args.length > 1 ? args[1] : "stubs/server-data.json");
        System.out.println("Stub server listening on 127.0.0.1:" + stub.getPort() + CONTEXT);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The host setting the app takes: 127.0.0.1:PORT/scps.
     */
    public String getHost() {
        return "127.0.0.1:" + getPort() + CONTEXT;
    }

    /**
     * The live data, for a caller that wants to look at or change what the server holds.
     */
    public JSONObject data() {
        return data;
    }

    /**
     * The paths asked so far, in order.
     */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getRawPath().substring(CONTEXT.length());
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] upload = null;
        String uploadName = null;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String[] file = parseMultipartFile(body, contentType.substring(contentType.indexOf("boundary=") + 9));
            if (file != null) {
                uploadName = file[0];
                upload = file[1].getBytes(StandardCharsets.ISO_8859_1);
            }
        } else {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
        }
        Object answer;
        synchronized (this) {
            requests.add(path);
            try {
                answer = route(path, params, upload, uploadName);
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer = fail("服务器错误: " + e);
            }
        }
        int status = 200;
        byte[] bytes;
        String type = "application/json;charset=utf-8";
        if (answer instanceof Integer) {
            status = (Integer) answer;
            bytes = new byte[0];
        } else if (answer instanceof byte[]) {
            bytes = (byte[]) answer;
            type = "application/octet-stream";
        } else if (answer instanceof Page) {
            bytes = ((Page) answer).html.getBytes(StandardCharsets.UTF_8);
            type = "text/html;charset=utf-8";
        } else {
            bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * An OperationResult, an Integer HTTP status with no body, raw bytes or a Page.
     */
    private Object route(String path, Map<String, String> p, byte[] upload, String uploadName) {
        if (path.startsWith("/templates/")) {
            return new Page("<html><head><meta charset=\"utf-8\"></head><body><h3>" + path + "</h3><p>"
                    + p + "</p></body></html>");
        }
        switch (path) {
            case "/s/sys/config/main":
                return ok(new JSONObject().fluentPut("backHost", data.getString("standbyHost").replace("{port}", "" + getPort())));
            case "/s/appversion/checkupdate/1":
                return ok(data.getJSONObject("appVersion"));
            case "/s/bike/owner/mapper":
                return ok(data.getJSONObject("serverConfig").clone()
                        .fluentPut("contextPath", "http://" + getHost()));
            case "/s/not/loginaction":
                RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
                return ok(new JSONObject().fluentPut("modulus", key.getModulus().toString())
                        .fluentPut("publicExponent", key.getPublicExponent().toString()));
            case "/s/owner/login":
                return login(decrypt(p.get("account")), decrypt(p.get("password")));
            case "/s/weather/simple":
                return weather(p.get("city"));
            case "/s/sys/feedback/save":
                return feedback(p.get("OwnerFeedbackEntity.feedbackAccount"), p.get("OwnerFeedbackEntity.content"));
        }
        JSONObject owner = find("owners", "ownerId", tokens.get(p.get("token")));
        if (owner == null) {
            return 401;
        }
        String ownerId = owner.getString("ownerId");
        int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 1;
        String segment = path.substring(0, path.lastIndexOf('/'));
        String last = path.substring(path.lastIndexOf('/') + 1);
        switch (segment) {
            case "/s/gprs/marker":
                return position(find(ownBikes(ownerId), "gprsImei", last));
            case "/s/mobiletag/marker":
                return position(find(ownBikes(ownerId), "mainTag", last));
        }
        JSONObject bike = find(ownBikes(ownerId), "regiId", p.get("regiId"));
        switch (path) {
            case "/s/owner/ownerinfo":
                JSONObject shown = owner.clone();
                shown.remove("password");
                return ok(new JSONObject().fluentPut("owner", shown));
            case "/s/owner/saveowner":
                return saveOwner(owner, p);
            case "/s/owner/updatepsw":
                if (!owner.getString("password").equals(decrypt(p.get("oldPsw")))) {
                    return fail("原密码错误");
                }
                owner.put("password", decrypt(p.get("newPsw")));
                return ok(null);
            case "/s/registation/registationlist":
                return ok(page(ownBikes(ownerId), page, intParam(p, "pageSize", 200)));
            case "/s/registation/active":
                return activate(ownBikes(ownerId), bike);
            case "/s/registation/protect":
            case "/s/registation/unprotect":
                if (bike == null) {
                    return fail("车辆不存在");
                }
                bike.put("isProtect", path.endsWith("/protect") ? 1 : 0);
                return ok(null);
            case "/s/blacklist/ownerreport":
                return report(owner, bike);
            case "/s/blacklist/retrive":
                return retrieve(ownerId, p.get("blacklistId"));
            case "/s/blacklist/list":
                return blacklist(ownerId, p.get("notInState"), page, intParam(p, "rows", 200));
            case "/s/abnormal/list":
                return history("messages", "abnormalTime", bike, Long.parseLong(p.get("beginTimestamp")), null, page, intParam(p, "rows", 200));
            case "/s/abnormal/delete":
                return delete("messages", "abnormalId", ownerId, p.get("abnomalIds"));
            case "/s/registation/triplist":
                return history("trips", "beginTime", bike, Long.parseLong(p.get("beginTime")), p.get("dateTime"), page, intParam(p, "rows", 200));
            case "/s/registation/tripdel":
                return delete("trips", "id", ownerId, p.get("ids"));
            case "/s/registation/dissummary":
                return distance(bike, p.get("timeBegin"), p.get("timeEnd"));
            case "/s/sys/area/root":
                return ok(data.getJSONObject("areas").getJSONObject("root"));
            case "/s/sys/area/child":
                JSONArray children = data.getJSONObject("areas").getJSONObject("children").getJSONArray(p.get("parent"));
                return ok(children == null ? new JSONArray() : children);
            case "/s/sys/file/upload":
                return upload(owner, p.get("moduleCode"), upload, uploadName);
            case "/s/sys/file/list":
                return listFiles(p.get("relationId"), p.get("moduleCode"));
            case "/s/sys/file/relation":
                return relate(p.get("relationId"), p.get("fileIds"));
            case "/s/sys/file/remove":
                JSONObject related = find("files", "id", p.get("fileId"));
                if (related == null) {
                    return fail("文件不存在");
                }
                related.remove("relationId");
                return ok(null);
            case "/s/sys/file/download":
                JSONObject file = find("files", "id", p.get("fileId"));
                return file == null ? (Object) 404 : Base64.getDecoder().decode(file.getString("content"));
            default:
                return 404;
        }
    }

    private JSONObject login(String account, String password) {
        JSONObject owner = find("owners", "account", account);
        if (owner == null || !owner.getString("password").equals(password)) {
            return fail(WRONG_ACCOUNT_OR_PASSWORD);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, owner.getString("ownerId"));
        JSONObject result = ok(null);
        result.put("data", token);
        return result;
    }

    private JSONObject weather(String city) {
        JSONObject now = city == null ? null : data.getJSONObject("weather").getJSONObject(city);
        if (now == null) {
            return fail("没有该地区的天气");
        }
        JSONObject heWeather = new JSONObject().fluentPut("now", new JSONObject()
                .fluentPut("cond", new JSONObject().fluentPut("txt", now.getString("cond")))
                .fluentPut("tmp", now.getString("tmp")));
        return ok(new JSONObject().fluentPut("HeWeather5", new JSONArray().fluentAdd(heWeather)));
    }

    private JSONObject feedback(String account, String content) {
        if (content == null || content.isEmpty()) {
            return fail("意见内容为空");
        }
        data.getJSONArray("feedback").add(new JSONObject().fluentPut("feedbackAccount", account)
                .fluentPut("content", content).fluentPut("createTime", System.currentTimeMillis()));
        return ok(null);
    }

    private JSONObject saveOwner(JSONObject owner, Map<String, String> p) {
        if (!owner.getString("ownerId").equals(p.get("owner.ownerId"))) {
            return fail("只能修改自己的资料");
        }
        if (p.get("owner.nickname") != null) {
            owner.put("nickname", p.get("owner.nickname"));
        }
        owner.put("sex", Integer.parseInt(p.get("owner.sex")));
        owner.put("areaCode", p.get("owner.areaCode"));
        return ok(null);
    }

    /**
     * Makes the bike the owner's active one; the other usable bikes become "0", disabled ones stay
     * "2".
     */
    private JSONObject activate(List<JSONObject> bikes, JSONObject bike) {
        if (bike == null || "2".equals(bike.getString("isActive"))) {
            return fail("车辆不可用");
        }
        for (JSONObject other : bikes) {
            if (!"2".equals(other.getString("isActive"))) {
                other.put("isActive", "0");
            }
        }
        bike.put("isActive", "1");
        return ok(null);
    }

    private JSONObject position(JSONObject bike) {
        if (bike == null || bike.getString("lat") == null) {
            return fail("没有位置数据");
        }
        return ok(new JSONObject().fluentPut("imeiId", bike.getString("gprsImei")).fluentPut("lat", bike.getString("lat"))
                .fluentPut("lng", bike.getString("lng")).fluentPut("recTime", System.currentTimeMillis()));
    }

    /**
     * A stolen report alarms the bike and opens a blacklist entry for it.
     */
    private JSONObject report(JSONObject owner, JSONObject bike) {
        if (bike == null) {
            return fail("车辆不存在");
        }
        if (bike.getIntValue("state") == 1) {
            return fail("车辆已在报警中");
        }
        bike.put("state", 1);
        data.getJSONArray("blacklist").add(new JSONObject().fluentPut("blackId", "b" + nextId++)
                .fluentPut("regiId", bike.getString("regiId")).fluentPut("ownerId", owner.getString("ownerId"))
                .fluentPut("account", owner.getString("account")).fluentPut("mobile", owner.getString("mobile"))
                .fluentPut("plateNo", bike.getString("plateNo")).fluentPut("carType", bike.getString("carType"))
                .fluentPut("mainTag", bike.getString("mainTag")).fluentPut("state", "1")
                .fluentPut("createTime", System.currentTimeMillis()));
        return ok(null);
    }

    /**
     * Found: the entry is closed (state 5) and its bike's alarm ends.
     */
    private JSONObject retrieve(String ownerId, String blackId) {
        JSONObject entry = find("blacklist", "blackId", blackId);
        if (entry == null || !ownerId.equals(entry.getString("ownerId")) || "5".equals(entry.getString("state"))) {
            return fail("黑名单记录不存在");
        }
        entry.put("state", "5");
        entry.put("retriveTime", System.currentTimeMillis());
        JSONObject bike = find("bikes", "regiId", entry.getString("regiId"));
        if (bike != null) {
            bike.put("state", 0);
        }
        return ok(null);
    }

    private JSONObject blacklist(String ownerId, String notInState, int page, int rows) {
        List<String> excluded = notInState == null ? new ArrayList<String>() : Arrays.asList(notInState.split(","));
        List<JSONObject> entries = new ArrayList<>();
        for (Object item : data.getJSONArray("blacklist")) {
            JSONObject entry = (JSONObject) item;
            if (ownerId.equals(entry.getString("ownerId")) && !excluded.contains(entry.getString("state"))) {
                entries.add(entry);
            }
        }
        return new JSONObject().fluentPut("pageNumber", "" + page).fluentPut("pageSize", "" + rows)
                .fluentPut("totalRecord", "" + entries.size())
                .fluentPut("totalPage", "" + (entries.size() + rows - 1) / rows)
                .fluentPut("pageData", page(entries, page, rows));
    }

    /**
     * The bike's messages or trips at or after the time (and, with a month "yyyy-MM", in it),
     * newest first, one page of rows. Messages answer {total, rows}, trips a TrackPageInfo.
     */
    private JSONObject history(String table, String timeKey, JSONObject bike, long from, String month, int page, int rows) {
        if (bike == null) {
            return fail("车辆不存在");
        }
        long monthStart = Long.MIN_VALUE, monthEnd = Long.MAX_VALUE;
        if (month != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(Integer.parseInt(month.substring(0, 4)), Integer.parseInt(month.substring(5, 7)) - 1, 1);
            monthStart = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, 1);
            monthEnd = calendar.getTimeInMillis();
        }
        List<JSONObject> found = new ArrayList<>();
        for (Object item : data.getJSONArray(table)) {
            JSONObject row = (JSONObject) item;
            long time = row.getLongValue(timeKey);
            if (bike.getString("regiId").equals(row.getString("regiId")) && time >= from && time >= monthStart && time < monthEnd) {
                found.add(row);
            }
        }
        found.sort((a, b) -> Long.compare(b.getLongValue(timeKey), a.getLongValue(timeKey)));
        if (month == null) {
            return ok(new JSONObject().fluentPut("total", found.size()).fluentPut("rows", page(found, page, rows)));
        }
        return ok(new JSONObject().fluentPut("fullListSize", "" + found.size()).fluentPut("objectsPerPage", "" + rows)
                .fluentPut("pageNumber", "" + page).fluentPut("list", page(found, page, rows)));
    }

    /**
     * Removes the rows with these comma-separated ids that belong to the owner's bikes.
     */
    private JSONObject delete(String table, String idKey, String ownerId, String ids) {
        if (ids == null || ids.isEmpty()) {
            return fail("没有要删除的记录");
        }
        List<String> idList = Arrays.asList(ids.split(","));
        List<String> regiIds = new ArrayList<>();
        for (JSONObject bike : ownBikes(ownerId)) {
            regiIds.add(bike.getString("regiId"));
        }
        data.getJSONArray(table).removeIf(item -> idList.contains(((JSONObject) item).getString(idKey))
                && regiIds.contains(((JSONObject) item).getString("regiId")));
        return ok(null);
    }

    private JSONObject distance(JSONObject bike, String timeBegin, String timeEnd) {
        if (bike == null) {
            return fail("车辆不存在");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            long begin = format.parse(timeBegin).getTime();
            long end = format.parse(timeEnd).getTime();
            BigDecimal total = BigDecimal.ZERO;
            for (Object item : data.getJSONArray("trips")) {
                JSONObject trip = (JSONObject) item;
                long time = trip.getLongValue("beginTime");
                if (bike.getString("regiId").equals(trip.getString("regiId")) && time >= begin && time < end) {
                    total = total.add(trip.getBigDecimal("distance"));
                }
            }
            return ok(new JSONObject().fluentPut("distance", total));
        } catch (ParseException | NullPointerException e) {
            return fail("时间格式错误");
        }
    }

    private JSONObject upload(JSONObject owner, String moduleCode, byte[] content, String name) {
        if (content == null) {
            return fail("没有上传文件");
        }
        String id = "f" + nextId++;
        data.getJSONArray("files").add(new JSONObject().fluentPut("id", id).fluentPut("name", name)
                .fluentPut("moduleCode", moduleCode).fluentPut("uploadUser", owner.getString("account"))
                .fluentPut("uploadTime", "" + System.currentTimeMillis()).fluentPut("status", "1")
                .fluentPut("content", Base64.getEncoder().encodeToString(content)));
        return ok(new JSONArray().fluentAdd(id));
    }

    private JSONObject listFiles(String relationId, String moduleCode) {
        JSONArray files = new JSONArray();
        for (Object item : data.getJSONArray("files")) {
            JSONObject file = (JSONObject) item;
            if (relationId != null && relationId.equals(file.getString("relationId"))
                    && (moduleCode == null || moduleCode.equals(file.getString("moduleCode")))) {
                JSONObject shown = file.clone();
                shown.remove("content");
                files.add(shown);
            }
        }
        files.sort((a, b) -> Long.compare(((JSONObject) b).getLongValue("uploadTime"), ((JSONObject) a).getLongValue("uploadTime")));
        return ok(files);
    }

    private JSONObject relate(String relationId, String fileIds) {
        JSONArray related = new JSONArray();
        for (String id : fileIds == null ? new String[0] : fileIds.split(",")) {
            JSONObject file = find("files", "id", id);
            if (file != null) {
                file.put("relationId", relationId);
                related.add(id);
            }
        }
        return related.isEmpty() ? fail("文件不存在") : ok(related);
    }

    private List<JSONObject> ownBikes(String ownerId) {
        List<JSONObject> bikes = new ArrayList<>();
        for (Object item : data.getJSONArray("bikes")) {
            if (ownerId.equals(((JSONObject) item).getString("ownerId"))) {
                bikes.add((JSONObject) item);
            }
        }
        return bikes;
    }

    private JSONObject find(String table, String key, String value) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object item : data.getJSONArray(table)) {
            rows.add((JSONObject) item);
        }
        return find(rows, key, value);
    }

    private static JSONObject find(List<JSONObject> rows, String key, String value) {
        for (JSONObject row : rows) {
            if (value != null && value.equals(row.getString(key))) {
                return row;
            }
        }
        return null;
    }

    private static List<JSONObject> page(List<JSONObject> rows, int page, int size) {
        int from = Math.min(rows.size(), Math.max(0, (page - 1) * size));
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    private static int intParam(Map<String, String> p, String key, int fallback) {
        return p.containsKey(key) ? Integer.parseInt(p.get(key)) : fallback;
    }

    private static JSONObject ok(Object data) {
        return new JSONObject().fluentPut("opStatus", "0").fluentPut("msgDesc", "成功")
                .fluentPut("data", data == null ? null : JSON.toJSONString(data));
    }

    private static JSONObject fail(String message) {
        return new JSONObject().fluentPut("opStatus", "1").fluentPut("msgDesc", message);
    }

    /**
     * Decrypts the concatenated hex of RSA blocks, each as long as the modulus.
     */
    private String decrypt(String hex) {
        if (hex == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            int block = ((RSAPublicKey) keyPair.getPublic()).getModulus().bitLength() / 8 * 2;
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            for (int i = 0; i + block <= hex.length(); i += block) {
                // Each block keeps its leading zero bytes: the cipher takes only full-length blocks.
                byte[] bytes = new byte[block / 2];
                for (int j = 0; j < bytes.length; j++) {
                    bytes[j] = (byte) Integer.parseInt(hex.substring(i + 2 * j, i + 2 * j + 2), 16);
                }
                plain.write(cipher.doFinal(bytes));
            }
            return new String(plain.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }

    /**
     * Splits "a=1&b=2". The app percent-encodes query values; form bodies go as they are, with a
     * few values encoded by their callers. Either way only %XX sequences and '+' are decoded.
     */
    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
    }

    /**
     * Decodes '+' as a space and the %XX sequences of a string whose chars are bytes (ISO-8859-1),
     * then reads the bytes as UTF-8.
     */
    private static String decode(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '%' && i + 2 < bytes.length && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0) {
                out.write(Integer.parseInt(new String(bytes, i + 1, 2, StandardCharsets.ISO_8859_1), 16));
                i += 2;
            } else {
                out.write(bytes[i] == '+' ? ' ' : bytes[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The first file part of a multipart body: {file name, content as ISO-8859-1 chars}.
     */
    private static String[] parseMultipartFile(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("filename=\"");
            if (headerEnd > 0 && nameAt > 0 && nameAt < headerEnd) {
                String name = part.substring(nameAt + 10, part.indexOf('"', nameAt + 10));
                return new String[]{name, part.substring(headerEnd + 4, part.length() - 2)};
            }
        }
        return null;
    }

    private static final class Page {
        final String html;

        Page(String html) {
            this.html = html;
        }
    }
}
