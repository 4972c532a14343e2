/*
 * Response holding a list of position names, with accessors generated by Lombok.
 */
package cn.mirevo.trade.common.service.dto.resp;

import java.util.List;

import lombok.Data;

@Data
public class PositionRespDto {
    /**
     * 职位
     */
    private List<String> positions;
}
