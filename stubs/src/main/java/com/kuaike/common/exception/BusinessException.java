// Stand-in for the maker's shared library (com.kuaike.common): the unchecked exception that carries a user message.
package com.kuaike.common.exception;

import com.kuaike.common.errorcode.CommonErrorCode;

public class BusinessException extends RuntimeException {

    public BusinessException(CommonErrorCode errorCode, String message) {
        super(message);
    }
}
