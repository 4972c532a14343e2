// Stand-in for the maker's shared library (com.kuaike.common): a remote call's result with its page.
package com.kuaike.common.utils;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import lombok.Data;

@Data
public class ApiResult {

    private Object data;

    private PageDto pageDto;
}
