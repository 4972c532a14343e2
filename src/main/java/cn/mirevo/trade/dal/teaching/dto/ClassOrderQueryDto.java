/*
 * Groups order, class, student, sales and responsible-person identifiers into one mutable object,
 * with boxed types so any unset field stays null.
 */
package cn.mirevo.trade.dal.teaching.dto;

import lombok.Data;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString from these fields.
 */
@Data
public class ClassOrderQueryDto {
    // 班课订单id
    private Long classCourseOrderId;
    // 班课名称
    private String className;
    // 责任人user_id
    private Long chargeManId;
    // 订单编号
    private String orderNo;
    // 学员ID
    private Long studentId;
    private String mobile;
    //销售ID
    private Long salesId;

    private String salesNodeName;

    // 销售节点的ID
    private Long salesNodeId;

    // 班课ID
    private Long classId;


}
