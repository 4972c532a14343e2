/*
 * Carries the filters for a class feedback query: class identity, teacher, the class open and
 * close date ranges, approval status, corp id and paging. Lombok @Data generates the getters,
 * setters, equals, hashCode and toString.
 */
package cn.mirevo.trade.dal.teaching.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;

import lombok.Data;

@Data
public class ClassFeedbackQueryParam {

    /**
     * 班级id
     */
    private Long classId;

    /**
     * 班号
     */
    private String classCode;

    /**
     * 班级名称
     */
    private String className;

    /**
     * 班主任id
     */
    private Long teacherId;

    /**
     * 开班开始日
     */
    private Date startDateBegin;

    /**
     * 开班结束日
     */
    private Date startDateEnd;

    /**
     * 结班开始日
     */
    private Date endDateBegin;

    /**
     * 结班结束日
     */
    private Date endDateEnd;

    /**
     * 审批状态
     */
    private Integer approveStatus;

    /**
     * 分页信息
     */
    private PageDto pageDto;

    /**
     * 企业id
     */
    private String corpId;

    /**
     * 是否查询班级表
     */
    private boolean joinClassInfo = false;
}
