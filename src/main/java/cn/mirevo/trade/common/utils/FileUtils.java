package cn.mirevo.trade.common.utils;

import java.net.URL;
import java.net.URLDecoder;

/**
 * Inspects URL strings. isImage tests the path's extension against a fixed list of image types,
 * ignoring case. getFileName returns the last path segment, URL-decoded as UTF-8. Both print the
 * stack trace and return a fallback, false or null, when parsing fails.
 */
public class FileUtils {
    public static boolean isImage(String urlStr) {
        String[] imageExtensions = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "tiff"};
        try {
            URL url = new URL(urlStr);
            // getPath drops the query and fragment, so "a.png?v=1" is still checked as "png".
            String path = url.getPath();
            String fileExtension = getFileExtension(path);
            for (String extension : imageExtensions) {
                if (extension.equalsIgnoreCase(fileExtension)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getFileName(String urlStr) {
        try {
            URL url = new URL(urlStr);
            String path = url.getPath();
            // 获取最后一个斜杠后的字符，即文件名
            String fileName = path.substring(path.lastIndexOf('/') + 1);
            // 对文件名进行解码，以处理URL编码的字符
            return URLDecoder.decode(fileName, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getFileExtension(String path) {
        // The whole path is searched, so a dot in a directory name counts: "/a.b/c" gives "b/c".
        // No dot gives an empty string.
        if (path.lastIndexOf('.') > 0) {
            return path.substring(path.lastIndexOf('.') + 1);
        }
        return "";
    }

    public static void main(String[] args) {
        // 测试用例
        String testUrl = "http://oss.example/demo/2024-09-11/396c6b10-703c-11ef-ab2f-0122279c6bec/%E7%94%A8%E6%88%B7%E5%88%97%E8%A1%A8.xlsx";
        System.out.println("Is image: " + isImage(testUrl));
        System.out.println("File name: " + getFileName(testUrl));
    }

}
