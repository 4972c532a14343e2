// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): a failed WeCom API call.
package cn.mirevo.wework.sdk.exception;

public class WeworkException extends RuntimeException {

    public WeworkException() {
    }

    public WeworkException(String message) {
        super(message);
    }
}
