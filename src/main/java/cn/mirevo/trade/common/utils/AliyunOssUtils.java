/*
 * Keeps Aliyun credentials and endpoints in static fields so that plain static helpers can use
 * them without injection. Spring fills each field through the @Value setters when it creates this
 * component, so every static method depends on that bean having been created first. getSTS asks
 * the STS service for a temporary role credential. uploadFile puts a local file into the
 * configured bucket under a per-corp key and returns its public URL, and isOssUrl tests whether a
 * URL starts with that same public domain. Both network helpers build a new client for each call
 * and shut it down in a finally block.
 */
package cn.mirevo.trade.common.utils;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.auth.sts.AssumeRoleRequest;
import com.aliyuncs.auth.sts.AssumeRoleResponse;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.http.ProtocolType;
import com.aliyuncs.profile.DefaultProfile;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import java.io.File;
import java.net.URI;

/**
 * 阿里云 OSS 工具：STS 临时授权、文件上传。配置由 Spring 注入到静态字段
 */
@Component
public class AliyunOssUtils {

    /**
     * Static, so one value is shared by the whole JVM; each stays null until Spring calls the
     * matching setter below.
     */
    private static String accessKeyId;
    private static String accessKeySecret;
    private static String regionId;
    private static String stsEndpoint;
    private static String roleArn;
    private static String roleSessionName;
    private static Long durationSeconds;
    private static String ossEndpoint;
    private static String bucketName;
    private static String domain;

    @Value("${aliyun.access-key-id}")
    public void setAccessKeyId(String value) {
        accessKeyId = value;
    }

    @Value("${aliyun.access-key-secret}")
    public void setAccessKeySecret(String value) {
        accessKeySecret = value;
    }

    @Value("${aliyun.region-id}")
    public void setRegionId(String value) {
        regionId = value;
    }

    @Value("${aliyun.sts.endpoint}")
    public void setStsEndpoint(String value) {
        stsEndpoint = value;
    }

    @Value("${aliyun.sts.role-arn}")
    public void setRoleArn(String value) {
        roleArn = value;
    }

    @Value("${aliyun.sts.role-session-name}")
    public void setRoleSessionName(String value) {
        roleSessionName = value;
    }

    @Value("${aliyun.sts.duration-seconds}")
    public void setDurationSeconds(Long value) {
        durationSeconds = value;
    }

    @Value("${aliyun.oss.endpoint}")
    public void setOssEndpoint(String value) {
        ossEndpoint = value;
    }

    @Value("${aliyun.oss.bucket}")
    public void setBucketName(String value) {
        bucketName = value;
    }

    @Value("${aliyun.oss.domain}")
    public void setDomain(String value) {
        domain = value;
    }

    /**
     * 是否是本程序 OSS 上的文件地址
     */
    public static boolean isOssUrl(String url) {
        // The domain is compared with exactly one trailing slash, so a configured domain d with or
        // without a final slash matches "d/trade/a.png" but not "dx/a.png"; a null url gives
        // false.
        return StringUtils.startsWith(url, StringUtils.removeEnd(domain, "/") + "/");
    }

    /**
     * STS 获取 OSS 临时访问凭证
     */
    public static AssumeRoleResponse getSTS() throws ClientException {
        DefaultProfile profile = DefaultProfile.getProfile(regionId, accessKeyId, accessKeySecret);
        DefaultAcsClient client = new DefaultAcsClient(profile);
        AssumeRoleRequest request = new AssumeRoleRequest();
        URI uri = URI.create(stsEndpoint.contains("://") ? stsEndpoint : "https://" + stsEndpoint);
        request.setSysEndpoint(uri.getAuthority());
        request.setSysProtocol("http".equalsIgnoreCase(uri.getScheme()) ? ProtocolType.HTTP : ProtocolType.HTTPS);
        request.setSysMethod(MethodType.POST);
        request.setRoleArn(roleArn);
        request.setRoleSessionName(roleSessionName);
        request.setDurationSeconds(durationSeconds);
        // The client is shut down even when the call throws, and the ClientException still reaches
        // the caller.
        try {
            return client.getAcsResponse(request);
        } finally {
            client.shutdown();
        }
    }

    /**
     * 上传文件到 OSS，返回文件访问地址
     *
     * @param corpId   企业id，作为存储目录
     * @param file     文件
     * @param fileName 文件名
     */
    public static String uploadFile(String corpId, File file, String fileName) {
        // The key is trade/<corpId>/<fileName>. fileName may itself contain slashes, as in the
        // media download below, which passes mediaId/name.
        String key = "trade/" + corpId + "/" + fileName;
        ClientBuilderConfiguration conf = new ClientBuilderConfiguration();
        // A bare endpoint is given a scheme only so that URI can parse out the host; the builder
        // still receives the endpoint as configured.
        String host = URI.create(ossEndpoint.contains("://") ? ossEndpoint : "https://" + ossEndpoint).getHost();
        // IP 或 localhost 的服务地址不支持二级域名，使用路径方式访问 bucket
        conf.setSLDEnabled("localhost".equals(host) || host.matches("[\\d.]+"));
        OSS ossClient = new OSSClientBuilder().build(ossEndpoint, accessKeyId, accessKeySecret, conf);
        try {
            ossClient.putObject(bucketName, key, file);
        } finally {
            ossClient.shutdown();
        }
        // The URL is built from domain, not from the endpoint, and is reached only after putObject
        // returns, because an exception there skips this line.
        return StringUtils.removeEnd(domain, "/") + "/" + key;
    }
}
