/*
 * Base class for lock platform responses; errcode is kept as a String rather than a number.
 */
package cn.mirevo.trade.sal.dorm.dto.resp;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 科技侠开放平台响应, errcode为"0"表示成功
 */
@Data
public class ScienerBaseResp {

    @JsonProperty("errcode")
    private String errCode;
}
