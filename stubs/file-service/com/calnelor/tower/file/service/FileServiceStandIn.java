/*
 * Stand-in for the servers that the storage library talks to and that can't be had here: the
 * gateway that hands out app tokens, the file service at file.domain and the object store behind
 * the URLs that the file service signs (an OSS bucket taking browser form uploads, a MinIO bucket
 * taking signed PUTs). All three are served on one loopback port, in memory.
 */
package com.calnelor.tower.file.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.tower.file.client.model.FileChannel;
import com.calnelor.tower.file.client.model.FileUserRelEntity;
import com.calnelor.tower.file.client.model.Policy;
import com.calnelor.tower.file.client.model.RecordEntity;
import com.calnelor.tower.file.client.model.Response;
import com.calnelor.tower.file.client.model.ResponseCodes;
import com.calnelor.tower.file.client.model.SignatureResult;
import com.calnelor.tower.file.client.model.StorageOrig;
import com.calnelor.tower.file.client.model.WaterMarkStyle;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.geometry.Positions;

import org.apache.commons.fileupload.MultipartStream;

/**
 * Serves the gateway login, the file service routes and the object buckets from one HttpServer,
 * routing each request in handle by its path. File service calls need a token that an earlier
 * login issued. Uploads pass only with a URL or form that writeSignature produced, because both
 * sides sign with a random key made for each instance. Records created through /files point by
 * their url to keys in the same object map that the buckets read and write, so a test can inspect
 * stored bytes, ACLs and watermark styles directly.
 */
public class FileServiceStandIn {

    private static final String FAILURE = "STORAGEFILE0500";
    /** OSS's public and internal endpoints, served as path prefixes of the one port. */
    private static final String OSS_BUCKET = "/oss-cn-local.aliyuncs.com";
    private static final String OSS_INTERNAL_BUCKET = "/oss-cn-local-internal.aliyuncs.com";
    private static final String MINIO_BUCKET = "/minio";
    private static final long DEFAULT_LIFETIME_SECONDS = 300;
    private static final Pattern FILE_SERVICE = Pattern.compile("/api/(\\d+)/storage/v1/file(/.*)");
    private static final Pattern RECORD = Pattern.compile("/records/(\\d+)/(.+)");
    private static final Pattern RESIZE = Pattern.compile("image/resize,m_fill,h_(\\d+),w_(\\d+).*");

    private final String clientId;
    private final String secret;
    private final Set<String> minioApps;
    private final String accessKeyId = "stand-in-access-key";
    private final byte[] accessKeySecret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger logins = new AtomicInteger();
    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, Map<Long, Record>> records = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> acls = new ConcurrentHashMap<>();
    private volatile boolean refuseWrites;
    private HttpServer server;

    /** A record as the file service keeps it: the listed entity, its grants and its watermark style. */
    private static class Record {
        RecordEntity entity;
        Set<Long> granted = ConcurrentHashMap.newKeySet();
        String style;
    }

    /**
     * Starts on a free loopback port; the gateway accepts clientId and secret, and the apps named
     * in minioApps use MinIO, all others OSS.
     */
    public static FileServiceStandIn start(String clientId, String secret, String... minioApps) throws IOException {
        FileServiceStandIn standIn = new FileServiceStandIn(clientId, secret, minioApps);
        standIn.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        return standIn;
    }

    private FileServiceStandIn(String clientId, String secret, String... minioApps) {
        this.clientId = clientId;
        this.secret = secret;
        this.minioApps = new HashSet<>(Arrays.asList(minioApps));
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many logins the gateway has granted. */
    public int logins() {
        return logins.get();
    }

    /** The bytes stored at a key, null when none. */
    public byte[] object(String key) {
        return objects.get(key);
    }

    /** The object ACL that the OSS form upload of a key asked for, null when none. */
    public String acl(String key) {
        return acls.get(key);
    }

    /** While set, the object store refuses every upload, as a bucket policy denying writes does. */
    public void refuseWrites(boolean refuse) {
        refuseWrites = refuse;
    }

    /** The watermark style kept with a record, null when none. */
    public String watermarkStyle(Long tenantId, Long id) {
        return record(tenantId, id).style;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Matcher fileService = FILE_SERVICE.matcher(path);
            if ("/api/client/login".equals(path)) {
                login(exchange);
            } else if (fileService.matches()) {
                if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("x-app-token")))) {
                    send(exchange, 401, "no valid token");
                    return;
                }
                try {
                    fileService(exchange, Long.valueOf(fileService.group(1)), fileService.group(2), query);
                } catch (RuntimeException e) {
                    answer(exchange, FAILURE, String.valueOf(e), null);
                }
            } else if (path.equals(OSS_BUCKET) && "POST".equals(exchange.getRequestMethod())) {
                ossFormUpload(exchange);
            } else {
                objectStore(exchange, path, query);
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        JSONObject body = JSON.parseObject(text(exchange));
        JSONObject answer = new JSONObject();
        if (clientId.equals(body.getString("clientId")) && secret.equals(body.getString("secret"))) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            logins.incrementAndGet();
            answer.put("code", "1");
            answer.put("data", token);
        } else {
            answer.put("code", "0");
            answer.put("message", "wrong clientId or secret");
        }
        send(exchange, 200, answer.toJSONString());
    }

    private void fileService(HttpExchange exchange, Long tenantId, String path, Map<String, String> query)
            throws IOException, GeneralSecurityException {
        String method = exchange.getRequestMethod();
        Matcher recordPath = RECORD.matcher(path);
        if ("/channel".equals(path)) {
            ok(exchange, minioApps.contains(query.get("appId")) ? FileChannel.MINIO : FileChannel.OSS);
        } else if ("/files".equals(path)) {
            Record record = new Record();
            record.entity = JSON.parseObject(body(exchange), RecordEntity.class);
            record.entity.setId(ids.incrementAndGet());
            records.computeIfAbsent(tenantId, t -> new ConcurrentHashMap<>()).put(record.entity.getId(), record);
            ok(exchange, Arrays.asList(record.entity.getId()));
        } else if ("/records".equals(path) && "POST".equals(method)) {
            ok(exchange, list(tenantId, query, JSON.parseArray(text(exchange), Long.class)));
        } else if ("/records".equals(path) && "DELETE".equals(method)) {
            for (Long id : JSON.parseArray(text(exchange), Long.class)) {
                Record removed = tenantRecords(tenantId).remove(id);
                if (removed != null) {
                    objects.remove(removed.entity.getUrl());
                }
            }
            ok(exchange, null);
        } else if ("/exist".equals(path)) {
            send(exchange, 200, String.valueOf(objects.containsKey(query.get("filePath"))));
        } else if ("/signature/w".equals(path)) {
            writeSignature(exchange, query);
        } else if (recordPath.matches()) {
            recordJob(exchange, record(tenantId, Long.valueOf(recordPath.group(1))), recordPath.group(2), query);
        } else {
            send(exchange, 404, "no such path");
        }
    }

    private List<RecordEntity> list(Long tenantId, Map<String, String> query, List<Long> wanted) {
        String key = query.get("key");
        String keyPrefix = query.get("keyPrefix");
        String storageOrig = query.get("storageOrig") == null ? null : StorageOrig.valueOf(query.get("storageOrig")).value();
        List<RecordEntity> found = tenantRecords(tenantId).values().stream().map(r -> r.entity)
                .filter(e -> wanted == null || wanted.isEmpty() || wanted.contains(e.getId()))
                .filter(e -> key == null || key.equals(e.getUrl()))
                .filter(e -> keyPrefix == null || e.getUrl().startsWith(keyPrefix))
                .filter(e -> storageOrig == null || storageOrig.equals(e.getStorageOrig()))
                .sorted((a, b) -> a.getId().compareTo(b.getId()))
                .collect(Collectors.toList());
        if (query.get("page") == null || query.get("size") == null) {
            return found;
        }
        int size = Integer.parseInt(query.get("size"));
        int from = Math.min(found.size(), (Integer.parseInt(query.get("page")) - 1) * size);
        return found.subList(from, Math.min(found.size(), from + size));
    }

    private void writeSignature(HttpExchange exchange, Map<String, String> query) throws IOException, GeneralSecurityException {
        StorageOrig storageOrig = StorageOrig.valueOf(query.get("storageOrig"));
        String key = query.get("filePath");
        long expires = expiry(storageOrig, Long.parseLong(query.get("expireTime")));
        if (FileChannel.getFileChannel(storageOrig) == FileChannel.MINIO) {
            ok(exchange, baseUrl() + MINIO_BUCKET + "/" + encodeKey(key) + signedQuery("PUT", key, expires));
            return;
        }
        JSONObject policy = new JSONObject();
        policy.put("expiration", Instant.ofEpochSecond(expires).toString());
        policy.put("conditions", Arrays.asList(Arrays.asList("eq", "$key", key)));
        SignatureResult result = new SignatureResult();
        result.setUrlStr(baseUrl() + OSS_BUCKET);
        result.setFilePath(key);
        result.setEncodePolicy(Base64.getEncoder().encodeToString(policy.toJSONString().getBytes(StandardCharsets.UTF_8)));
        result.setoSSAccessKeyId(accessKeyId);
        result.setSignature(sign(result.getEncodePolicy()));
        ok(exchange, result);
    }

    private void recordJob(HttpExchange exchange, Record record, String job, Map<String, String> query)
            throws IOException, GeneralSecurityException {
        RecordEntity entity = record.entity;
        StorageOrig recordOrig = StorageOrig.getStorageOrig(entity.getStorageOrig());
        if ("signature/r".equals(job)) {
            StorageOrig storageOrig = StorageOrig.valueOf(query.get("storageOrig"));
            long expires = expiry(storageOrig, Long.parseLong(query.get("expireTime")));
            boolean open = Policy.getPolicy(recordOrig) == Policy.PUBLIC_POLICY;
            ok(exchange, objectUrl(recordOrig, entity.getUrl()) + (open ? "" : signedQuery("GET", entity.getUrl(), expires)));
        } else if ("thumbnail".equals(job)) {
            long expires = Instant.now().getEpochSecond() + DEFAULT_LIFETIME_SECONDS;
            ok(exchange, objectUrl(recordOrig, entity.getUrl()) + signedQuery("GET", entity.getUrl(), expires)
                    + "&x-oss-process=image/resize,m_fill,h_" + query.get("height") + ",w_" + query.get("width"));
        } else if ("priviledge".equals(job) && "POST".equals(exchange.getRequestMethod())) {
            FileUserRelEntity grant = JSON.parseObject(body(exchange), FileUserRelEntity.class);
            for (String userId : grant.getUserIds().split(",")) {
                record.granted.add(Long.valueOf(userId.trim()));
            }
            ok(exchange, null);
        } else if ("priviledge".equals(job)) {
            Long userId = Long.valueOf(query.get("userId"));
            send(exchange, 200, String.valueOf(userId.equals(entity.getUserId()) || record.granted.contains(userId)));
        } else if ("watermark".equals(job)) {
            WaterMarkStyle style = JSON.parseObject(body(exchange), WaterMarkStyle.class);
            objects.put(entity.getUrl(), watermark(objects.get(entity.getUrl()), style.getStyle(), entity.getUrl()));
            record.style = style.getStyle();
            ok(exchange, null);
        } else {
            send(exchange, 404, "no such path");
        }
    }

    /**
     * Draws the text of a style such as "image/watermark,text_BASE64,color_FF0000,size_30" across
     * the image, in its color and size when given.
     */
    private byte[] watermark(byte[] image, String style, String key) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (String option : style.substring(style.indexOf(',') + 1).split(",")) {
            options.put(option.substring(0, option.indexOf('_')), option.substring(option.indexOf('_') + 1));
        }
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
        String format = key.substring(key.lastIndexOf('.') + 1);
        BufferedImage marked = new BufferedImage(source.getWidth(), source.getHeight(),
                "png".equals(format) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = marked.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.setColor(options.containsKey("color") ? new Color(Integer.parseInt(options.get("color"), 16)) : Color.WHITE);
        g.setFont(new Font("SansSerif", Font.PLAIN, options.containsKey("size") ? Integer.parseInt(options.get("size")) : 40));
        g.drawString(new String(Base64.getUrlDecoder().decode(options.get("text")), StandardCharsets.UTF_8), 0, source.getHeight() / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(marked, format, out);
        return out.toByteArray();
    }

    /** The OSS browser form upload: checks the signed policy, then stores the file part. */
    private void ossFormUpload(HttpExchange exchange) throws IOException, GeneralSecurityException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(contentType);
        boundary.find();
        MultipartStream stream = new MultipartStream(exchange.getRequestBody(),
                boundary.group(1).getBytes(StandardCharsets.ISO_8859_1), 4096, null);
        Map<String, byte[]> form = new HashMap<>();
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        // Parts are collected in any order, and fields after the file part are still read. OSS
        // itself requires the file field to be the last field of the form.
        for (boolean more = stream.skipPreamble(); more; more = stream.readBoundary()) {
            Matcher partName = name.matcher(stream.readHeaders());
            partName.find();
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            stream.readBodyData(part);
            form.put(partName.group(1), part.toByteArray());
        }
        String policy = field(form, "policy");
        JSONObject decoded = JSON.parseObject(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8));
        String key = field(form, "key");
        // Of the policy conditions, only the first is checked, and it is expected to be [eq, $key,
        // key]. OSS enforces every condition in the policy.
        if (refuseWrites || !accessKeyId.equals(field(form, "OSSAccessKeyId")) || !sign(policy).equals(field(form, "signature"))
                || Instant.parse(decoded.getString("expiration")).isBefore(Instant.now())
                || !key.equals(decoded.getJSONArray("conditions").getJSONArray(0).getString(2))) {
            send(exchange, 403, "AccessDenied");
            return;
        }
        objects.put(key, form.get("file"));
        acls.put(key, field(form, "x-oss-object-acl"));
        String status = field(form, "success_action_status");
        // Any integer given is sent back as the status. OSS accepts only 200, 201 or 204 here and
        // answers 204 for any other value.
        send(exchange, status == null ? 204 : Integer.parseInt(status), "");
    }

    /** Signed MinIO PUTs, and GETs from either bucket: private keys only on a valid signature. */
    private void objectStore(HttpExchange exchange, String path, Map<String, String> query)
            throws IOException, GeneralSecurityException {
        String bucket = path.startsWith(OSS_BUCKET + "/") ? OSS_BUCKET
                : path.startsWith(OSS_INTERNAL_BUCKET + "/") ? OSS_INTERNAL_BUCKET
                : path.startsWith(MINIO_BUCKET + "/") ? MINIO_BUCKET : null;
        if (bucket == null) {
            send(exchange, 404, "no such path");
            return;
        }
        String key = path.substring(bucket.length() + 1);
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method) && bucket.equals(MINIO_BUCKET)) {
            if (refuseWrites || !validSignature("PUT", key, query)) {
                send(exchange, 403, "AccessDenied");
                return;
            }
            objects.put(key, body(exchange));
            send(exchange, 200, "");
            return;
        }
        // Whether a key can be read without a signature depends here on its public/ prefix. OSS
        // and MinIO decide this from bucket or object ACLs and policies instead.
        boolean open = key.startsWith(Policy.PUBLIC_POLICY.value() + "/");
        if (!"GET".equals(method) || !open && !validSignature("GET", key, query)) {
            send(exchange, 403, "AccessDenied");
            return;
        }
        byte[] object = objects.get(key);
        if (object == null) {
            send(exchange, 404, "NoSuchKey");
            return;
        }
        String process = query.get("x-oss-process");
        if (process != null) {
            // Only the fill resize is processed, with height before width; any other x-oss-process
            // value gets a 400. OSS accepts many more operations.
            Matcher resize = RESIZE.matcher(process);
            if (!resize.matches()) {
                send(exchange, 400, "unknown x-oss-process");
                return;
            }
            ByteArrayOutputStream resized = new ByteArrayOutputStream();
            Thumbnails.of(new ByteArrayInputStream(object))
                    .size(Integer.parseInt(resize.group(2)), Integer.parseInt(resize.group(1)))
                    .crop(Positions.CENTER).toOutputStream(resized);
            object = resized.toByteArray();
        }
        exchange.sendResponseHeaders(200, object.length);
        exchange.getResponseBody().write(object);
    }

    private String objectUrl(StorageOrig storageOrig, String key) throws UnsupportedEncodingException {
        String bucket = FileChannel.getFileChannel(storageOrig) == FileChannel.MINIO ? MINIO_BUCKET : OSS_BUCKET;
        return baseUrl() + bucket + "/" + encodeKey(key);
    }

    /** The expiry in epoch seconds: OSS counts expireTime in milliseconds, MinIO in seconds; 0 is the default. */
    private long expiry(StorageOrig storageOrig, long expireTime) {
        long seconds = FileChannel.getFileChannel(storageOrig) == FileChannel.OSS ? expireTime / 1000 : expireTime;
        return Instant.now().getEpochSecond() + (expireTime == 0 ? DEFAULT_LIFETIME_SECONDS : seconds);
    }

    /**
     * Signed URLs here carry only Expires and Signature, an HMAC-SHA1 over method, key and expiry.
     * MinIO's presigned URLs use Signature V4 query parameters, and OSS's also carry
     * OSSAccessKeyId and sign a canonical string that names the bucket.
     */
    private String signedQuery(String method, String key, long expires) throws GeneralSecurityException, UnsupportedEncodingException {
        return "?Expires=" + expires + "&Signature=" + URLEncoder.encode(sign(method + "\n" + key + "\n" + expires), "UTF-8");
    }

    private boolean validSignature(String method, String key, Map<String, String> query) throws GeneralSecurityException {
        String expires = query.get("Expires");
        return expires != null && Long.parseLong(expires) >= Instant.now().getEpochSecond()
                && sign(method + "\n" + key + "\n" + expires).equals(query.get("Signature"));
    }

    private String sign(String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(accessKeySecret, "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private Map<Long, Record> tenantRecords(Long tenantId) {
        return records.getOrDefault(tenantId, new HashMap<>());
    }

    private Record record(Long tenantId, Long id) {
        Record record = tenantRecords(tenantId).get(id);
        if (record == null) {
            throw new IllegalArgumentException("no record " + id + " in tenant " + tenantId);
        }
        return record;
    }

    private static String encodeKey(String key) throws UnsupportedEncodingException {
        List<String> segments = new ArrayList<>();
        for (String segment : key.split("/", -1)) {
            segments.add(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        return String.join("/", segments);
    }

    private static String field(Map<String, byte[]> form, String name) {
        return form.containsKey(name) ? new String(form.get(name), StandardCharsets.UTF_8) : null;
    }

    /** Query parameters, decoded; one with no value or an empty one is left out. */
    private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && eq < pair.length() - 1) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static String text(HttpExchange exchange) throws IOException {
        return new String(body(exchange), StandardCharsets.UTF_8);
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void ok(HttpExchange exchange, Object result) throws IOException {
        answer(exchange, ResponseCodes.SUCCESS.value(), "success", result);
    }

    private static void answer(HttpExchange exchange, String code, String message, Object result) throws IOException {
        Response<Object> response = new Response<>();
        response.setCode(code);
        response.setMessage(message);
        response.setResult(result);
        send(exchange, 200, JSON.toJSONString(response));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
    }
}
