package cn.mirevo.trade.sal.teaching.info.dto.resp;

import java.util.List;

import lombok.Data;

/**
 * 班级订单详情响应
 */
@Data
public class ClassOrderDetailRespDto {

    /**
     * 班级编号
     */
    private String classCode;
    /**
     * 订单列表
     */
    private List<ClassOrderListRespDto> classOrderList;

}
