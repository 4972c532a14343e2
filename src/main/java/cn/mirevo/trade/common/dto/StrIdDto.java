/*
 * Request body that carries one id as a String.
 */
package cn.mirevo.trade.common.dto;

import lombok.Data;

@Data
public class StrIdDto {

    private String id;
}
