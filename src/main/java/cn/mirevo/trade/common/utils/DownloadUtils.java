/*
 * Downloads a file from a URL that AliyunOssUtils.isOssUrl accepts into a new random directory
 * under a relative "tmp" folder. The file gets a random UUID name plus an extension, either given
 * by the caller or taken from the URL by getSuffix.
 */
package cn.mirevo.trade.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.util.http.fileupload.IOUtils;

public class DownloadUtils {
    /**
     * 通过URL下载文件
     *
     * @param path      文件地址
     * @param extension 后缀
     * @return 文件
     */
    public static File loadFile(String path, String extension) throws IOException {
        // 只下载 OSS 上的文件，不访问请求里给的其他地址
        if (!AliyunOssUtils.isOssUrl(path)) {
            // The check happens before any connection is opened.
            throw new IOException("不支持的文件地址: " + path);
        }
        URL url = new URL(path);
        URLConnection con = url.openConnection();

        Path tmpDir = Paths.get("tmp", UUID.randomUUID().toString());
        Files.createDirectories(tmpDir);
        String fileName = UUID.randomUUID().toString();
        if (StringUtils.isBlank(extension)) {
            // getSuffix may return null. isNoneBlank then fails and the file is saved without an
            // extension.
            extension = getSuffix(path);
        }

        fileName = StringUtils.isNoneBlank(extension) ? fileName + "." + extension : fileName;
        Path destination = tmpDir.resolve(fileName);
        // Both streams close even if the copy fails, but a partially written file stays on disk.
        try (InputStream is = con.getInputStream();
             OutputStream os = Files.newOutputStream(destination)) {
            IOUtils.copy(is, os);
        }
        return destination.toFile();
    }

    public static String getSuffix(String path) {
        if (StringUtils.isNotBlank(path)) {
            int cut = StringUtils.indexOfAny(path, "?#");
            String name = cut >= 0 ? path.substring(0, cut) : path;
            int scheme = name.indexOf("://");
            int slash = scheme >= 0 ? name.indexOf("/", scheme + 3) : 0;
            name = slash >= 0 ? name.substring(name.lastIndexOf("/") + 1) : "";
            int spit = name.lastIndexOf(".");
            // A leading-dot name such as ".cfg" returns null, while "a." returns "".
            if (spit > 0) {
                path = name.substring(spit + 1);
                return path;
            } else {
                return null;
            }
        }
        return null;
    }
}
