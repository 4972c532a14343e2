// Stand-in for the maker's shared library (com.kuaike.common): the error codes carried by BusinessException.
package com.kuaike.common.errorcode;

public enum CommonErrorCode {

    BUSINESS_ERROR,

    PARAM_ERROR,

    SYSTEM_ERROR,

    NOT_EXISTS_OR_DELETED
}
