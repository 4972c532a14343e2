/*
 * Lombok @Data row type: a primitive, never-null courseId plus three nullable course-group
 * settings.
 */
package cn.mirevo.trade.dal.course.entity;

import lombok.Data;

@Data
public class CourseCgroupListRespDto {
    private long courseId;

    // 专享价
    private Long frontMoney;

    // 必须全款购买
    private Integer isFullPayRequired;

    // 最大销量
    private Integer maxSaleCount;
}
