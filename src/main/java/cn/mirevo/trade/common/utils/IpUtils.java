/*
 * Picks a client IP from proxy headers and falls back to the socket address.
 */
package cn.mirevo.trade.common.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * 客户端IP工具
 */
public class IpUtils {

    /**
     * 获取客户端IP
     */
    public static String getIp(HttpServletRequest request) {
        // Each header is used only if it is non-empty and not "unknown". The value is returned
        // whole, so with several proxies it can be a comma-separated list.
        String ip = request.getHeader("x-forwarded-for");
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            // Last fallback, the address of the directly connected peer.
            ip = request.getRemoteAddr();
        }
        return ip;
    }
}
