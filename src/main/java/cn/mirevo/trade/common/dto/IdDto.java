/*
 * Request body that carries one Long id and checks it before use.
 */
package cn.mirevo.trade.common.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

@Data
public class IdDto {

    private Long id;

    /**
     * 参数校验
     */
    public void validateParams() {
        // Throws IllegalArgumentException with the given message when id is null.
        Preconditions.checkArgument(id != null, "id不能为空");
    }
}
