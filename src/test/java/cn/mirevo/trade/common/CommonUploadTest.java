/*
 * Checks that the upload service hands out temporary OSS credentials a client can upload with, and
 * that the uploaded file can be read back over HTTP. Before each test, setUp starts the server
 * that AliyunStandInServer provides, on the port of the aliyun.oss.endpoint property and with the
 * configured access key pair. The test then gets STS credentials from CommonUploadService and
 * builds its own OSS client from them. It puts an object with that client and fetches it back
 * through download from the aliyun.oss.domain address.
 */
package cn.mirevo.trade.common;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.service.CommonUploadService;
import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.standin.AliyunStandInServer;
import com.aliyuncs.auth.sts.AssumeRoleResponse;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.Environment;
import org.springframework.util.StreamUtils;

import javax.annotation.Resource;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
public class CommonUploadTest {

    @Resource
    private CommonUploadService commonUploadService;
    @Resource
    private Environment env;

    /**
     * Starts the Aliyun stand-in where the aliyun.* settings point (once per JVM).
     */
    public static void startAliyun(Environment env) throws Exception {
        // getPort() returns -1 when the endpoint URI names no explicit port, so the endpoint
        // property must carry one.
        AliyunStandInServer.start(URI.create(env.getProperty("aliyun.oss.endpoint")).getPort(),
                env.getProperty("aliyun.access-key-id"), env.getProperty("aliyun.access-key-secret"));
    }

    /**
     * Reads a file back from its OSS address (the key may hold Chinese).
     */
    static InputStream download(String fileUrl) throws Exception {
        URL url = new URL(fileUrl);
        // The multi-argument URI constructor quotes characters that are illegal in a path, and
        // toASCIIString turns non-ASCII characters into percent-encoded UTF-8, so openStream gets
        // a valid request line. Any query or fragment of the input is dropped because both are
        // passed as null.
        return new URL(new URI(url.getProtocol(), url.getAuthority(), url.getPath(), null, null).toASCIIString()).openStream();
    }

    @BeforeEach
    void setUp() throws Exception {
        startAliyun(env);
    }

    @Test
    void clientsGetTemporaryCredentialsThatUploadToOss() throws Exception {
        AssumeRoleResponse.Credentials credentials = commonUploadService.getSTSFromOss();
        // STS access key ids carry the "STS." prefix, and the expiration is an ISO-8601 UTC time
        // ending in "Z".
        assertTrue(credentials.getAccessKeyId().startsWith("STS."));
        assertTrue(credentials.getExpiration().endsWith("Z"));

        ClientBuilderConfiguration conf = new ClientBuilderConfiguration();
        // Second-level-domain mode puts the bucket in the request path instead of in a subdomain
        // of the endpoint host.
        conf.setSLDEnabled(true);
        String endpoint = env.getProperty("aliyun.oss.endpoint");
        String bucket = env.getProperty("aliyun.oss.bucket");
        // nanoTime keeps the key distinct between runs, so the read-back cannot find an object
        // left by an earlier run.
        String key = "client/" + System.nanoTime() + ".txt";
        OSS oss = new OSSClientBuilder().build(endpoint, credentials.getAccessKeyId(), credentials.getAccessKeySecret(),
                credentials.getSecurityToken(), conf);
        try {
            oss.putObject(bucket, key, new ByteArrayInputStream("uploaded".getBytes(StandardCharsets.UTF_8)));
        } finally {
            // Shutting down in finally releases the client even when putObject throws.
            oss.shutdown();
        }
        try (InputStream in = download(env.getProperty("aliyun.oss.domain") + "/" + key)) {
            assertEquals("uploaded", StreamUtils.copyToString(in, StandardCharsets.UTF_8));
        }
    }
}
