// Stand-in for the Aliyun cloud services that AliyunOssUtils reaches through the real SDKs (aliyun-java-sdk-sts,
// aliyun-sdk-oss): one small HTTP server on this machine (plain JDK). STS AssumeRole (RPC style, HMAC-SHA1 signed with
// the configured AccessKey) answers fresh temporary credentials; OSS PutObject (path style /bucket/key, V1 signature
// by the AccessKey or by unexpired temporary credentials) keeps the object in memory and GetObject serves it back
// (public read, as the upload domain is). Start it with main() beside the application, or with start() in a test.
package com.aliyun.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AliyunStandInServer {

    /**
     * STS limits of a role session, seconds.
     */
    private static final long MIN_DURATION = 900;
    private static final long MAX_DURATION = 3600;

    private static AliyunStandInServer running;

    private final HttpServer server;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final SecureRandom random = new SecureRandom();

    /**
     * Temporary AccessKeyId -> {AccessKeySecret, SecurityToken, expiry epoch ms}.
     */
    private final Map<String, Object[]> issued = new ConcurrentHashMap<>();

    /**
     * "bucket/key" -> {content, Content-Type, ETag, last modified}.
     */
    private final Map<String, Object[]> objects = new ConcurrentHashMap<>();

    private AliyunStandInServer(int port, String accessKeyId, String accessKeySecret) throws IOException {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    /**
     * Arguments: port (9000), AccessKeyId (local-key), AccessKeySecret (local-secret): the aliyun.* settings.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        start(port, args.length > 1 ? args[1] : "local-key", args.length > 2 ? args[2] : "local-secret");
        System.out.println("Aliyun STS/OSS stand-in listening on http://127.0.0.1:" + port);
    }

    /**
     * Starts the server once per JVM; later calls answer the running one.
     */
    public static synchronized AliyunStandInServer start(int port, String accessKeyId, String accessKeySecret)
            throws IOException {
        if (running == null) {
            running = new AliyunStandInServer(port, accessKeyId, accessKeySecret);
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = new TreeMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            if (params.containsKey("Action")) {
                assumeRole(ex, params);
            } else {
                object(ex, body);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- STS

    private void assumeRole(HttpExchange ex, Map<String, String> params) throws Exception {
        String signature = params.remove("Signature");
        if (!"AssumeRole".equals(params.get("Action"))) {
            stsError(ex, 404, "InvalidAction.NotFound", "Specified api is not found, please check your url and method.");
        } else if (!accessKeyId.equals(params.get("AccessKeyId"))) {
            stsError(ex, 404, "InvalidAccessKeyId.NotFound", "Specified access key is not found.");
        } else if (!rpcSignature(ex.getRequestMethod(), params).equals(signature)) {
            stsError(ex, 400, "SignatureDoesNotMatch", "Specified signature is not matched with our calculation.");
        } else if (isBlank(params.get("RoleArn"))) {
            stsError(ex, 400, "MissingRoleArn", "RoleArn is mandatory for this action.");
        } else if (isBlank(params.get("RoleSessionName"))) {
            stsError(ex, 400, "MissingRoleSessionName", "RoleSessionName is mandatory for this action.");
        } else {
            long duration = isBlank(params.get("DurationSeconds")) ? MAX_DURATION
                : Long.parseLong(params.get("DurationSeconds"));
            if (duration < MIN_DURATION || duration > MAX_DURATION) {
                stsError(ex, 400, "InvalidParameter.DurationSeconds",
                    "The Min/Max value of DurationSeconds is 15min/1hr.");
                return;
            }
            String tempId = "STS." + token(18);
            String tempSecret = token(30);
            String securityToken = token(120);
            long expiry = System.currentTimeMillis() + duration * 1000;
            issued.put(tempId, new Object[] {tempSecret, securityToken, expiry});
            String roleArn = params.get("RoleArn");
            String session = params.get("RoleSessionName");
            String json = "{\"RequestId\":\"" + UUID.randomUUID() + "\",\"AssumedRoleUser\":{\"Arn\":\"" + roleArn + "/"
                + session + "\",\"AssumedRoleId\":\"" + Math.abs(roleArn.hashCode()) + ":" + session + "\"},"
                + "\"Credentials\":{\"AccessKeySecret\":\"" + tempSecret + "\",\"AccessKeyId\":\"" + tempId
                + "\",\"Expiration\":\"" + iso8601(new Date(expiry)) + "\",\"SecurityToken\":\"" + securityToken + "\"}}";
            send(ex, 200, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * RPC signature: HMAC-SHA1 over METHOD&%2F&encode(sorted, encoded params), keyed by secret + "&".
     */
    private String rpcSignature(String method, Map<String, String> params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(percentEncode(e.getKey())).append('=')
                .append(percentEncode(e.getValue()));
        }
        String stringToSign = method + "&" + percentEncode("/") + "&" + percentEncode(query.toString());
        return hmacSha1(accessKeySecret + "&", stringToSign);
    }

    private void stsError(HttpExchange ex, int status, String code, String message) throws IOException {
        String json = "{\"RequestId\":\"" + UUID.randomUUID() + "\",\"HostId\":\"sts.aliyuncs.com\",\"Code\":\"" + code
            + "\",\"Message\":\"" + message + "\"}";
        send(ex, status, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- OSS

    private void object(HttpExchange ex, byte[] body) throws Exception {
        String[] parts = ex.getRequestURI().getPath().replaceFirst("^/", "").split("/", 2);
        if (parts.length < 2 || parts[1].isEmpty()) {
            ossError(ex, 400, "InvalidObjectName", "The specified object is not valid.");
            return;
        }
        // A bucket never has to exist here, so any first path segment works. OSS answers
        // NoSuchBucket for a bucket that was not created.
        String bucket = parts[0];
        String key = parts[1];
        String method = ex.getRequestMethod();
        if ("PUT".equals(method)) {
            String denied = authorize(ex, bucket, key);
            if (denied != null) {
                ossError(ex, 403, denied, "The request signature we calculated does not match the signature you provided.");
                return;
            }
            // A Content-MD5 header goes into the string to sign, but it is never compared with the
            // body. OSS answers InvalidDigest when the two differ.
            String etag = hex(MessageDigest.getInstance("MD5").digest(body));
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            objects.put(bucket + "/" + key, new Object[] {body, contentType == null ? "application/octet-stream"
                : contentType, etag, new Date()});
            ex.getResponseHeaders().add("ETag", "\"" + etag + "\"");
            send(ex, 200, null, new byte[0]);
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            Object[] kept = objects.get(bucket + "/" + key);
            if (kept == null) {
                ossError(ex, 404, "NoSuchKey", "The specified key does not exist.");
                return;
            }
            ex.getResponseHeaders().add("ETag", "\"" + kept[2] + "\"");
            ex.getResponseHeaders().add("Last-Modified", rfc1123((Date) kept[3]));
            send(ex, 200, (String) kept[1], "HEAD".equals(method) ? null : (byte[]) kept[0]);
        } else {
            // Any method other than PUT, GET or HEAD gets 405 here, so DELETE leaves the object
            // kept. OSS deletes the object.
            ossError(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    /**
     * Checks the V1 signature "Authorization: OSS id:signature"; answers the error code, null when allowed.
     */
    private String authorize(HttpExchange ex, String bucket, String key) throws Exception {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("OSS ") || !authorization.contains(":")) {
            return "AccessDenied";
        }
        String id = authorization.substring(4, authorization.lastIndexOf(':'));
        String secret;
        if (accessKeyId.equals(id)) {
            secret = accessKeySecret;
        } else {
            Object[] temp = issued.get(id);
            if (temp == null || (Long) temp[2] < System.currentTimeMillis()) {
                return "InvalidAccessKeyId";
            }
            if (!temp[1].equals(ex.getRequestHeaders().getFirst("x-oss-security-token"))) {
                return "InvalidSecurityToken";
            }
            secret = (String) temp[0];
        }
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            String name = h.getKey().toLowerCase(Locale.ROOT);
            if (name.startsWith("x-oss-")) {
                ossHeaders.put(name, String.join(",", h.getValue()).trim());
            }
        }
        // The Date header is signed but never compared with the clock. OSS refuses a request whose
        // Date is far from its own time (RequestTimeTooSkewed).
        StringBuilder stringToSign = new StringBuilder(ex.getRequestMethod()).append('\n')
            .append(nullToEmpty(ex.getRequestHeaders().getFirst("Content-MD5"))).append('\n')
            .append(nullToEmpty(ex.getRequestHeaders().getFirst("Content-Type"))).append('\n')
            .append(nullToEmpty(ex.getRequestHeaders().getFirst("Date"))).append('\n');
        ossHeaders.forEach((name, value) -> stringToSign.append(name).append(':').append(value).append('\n'));
        // Query sub-resources such as acl or uploads are left out of the signed resource and never
        // handled. A request for one of them is treated as a plain object PUT or GET of the key,
        // unlike OSS.
        stringToSign.append('/').append(bucket).append('/').append(key);
        String expected = "OSS " + id + ":" + hmacSha1(secret, stringToSign.toString());
        return expected.equals(authorization) ? null : "SignatureDoesNotMatch";
    }

    private void ossError(HttpExchange ex, int status, String code, String message) throws IOException {
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        ex.getResponseHeaders().add("x-oss-request-id", requestId);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
            + message + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>127.0.0.1</HostId>\n</Error>\n";
        send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- helpers

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().add("Content-Type", contentType);
        }
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String percentEncode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String hmacSha1(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static String iso8601(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String rfc1123(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
