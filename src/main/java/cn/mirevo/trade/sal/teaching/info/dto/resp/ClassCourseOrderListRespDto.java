/*
 * Adds class name, class code and display strings to the class course order entity for list
 * results.
 */
package cn.mirevo.trade.sal.teaching.info.dto.resp;

import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import lombok.Data;

/**
 * Generated equals and hashCode compare only the four fields declared here and ignore the
 * inherited ones.
 */
@Data
public class ClassCourseOrderListRespDto extends ClassCourseOrder {

    /**
     * 班级名称
     */
    private String className;

    /**
     * 班级编码
     */
    private String classCode;

    /**
     * 上课状态描述
     */
    private String onClassStatusStr;

    /**
     * 使用老师
     */
    private String chargeManStr;
}
