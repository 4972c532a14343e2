/*
 * Carries optional filter criteria and paging settings for a list query, serializable and with
 * Lombok-generated accessors; isNeedQueryStudentIds reports whether any class, student or
 * chargeManId filter is set.
 */
package cn.mirevo.trade.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@ApiModel("退房任务实体")
@Data
public class DormCheckoutListReq implements Serializable {
    /**
     * Starts as false rather than null, so an unset flag reads as false.
     */
    private Boolean isExport = false;
    private String num;
    private Set<Long> manageUserIds;
    @ApiModelProperty("班级名称")
    private String className;
    @ApiModelProperty("班级编号")
    private String classCode;
    @ApiModelProperty("上报时间")
    private Date reportTimeBegin;
    private Date reportTimeEnd;
    @ApiModelProperty("状态：1-待处理，2-处理中，3-已处理")
    private Integer status;
    @ApiModelProperty("学生姓名/手机号")
    private String studentQuery;

    @ApiModelProperty("教务老师id")
    private Long chargeManId;
    private Long followUserId;

    private PageDto pageDto;

    /**
     * True when className, classCode or studentQuery holds non-whitespace text, or chargeManId is
     * non-null; e.g. studentQuery "  " alone yields false.
     */
    public boolean isNeedQueryStudentIds() {
        return StringUtils.isNotBlank(className) || StringUtils.isNotBlank(classCode)
                || StringUtils.isNotBlank(studentQuery) || Objects.nonNull(chargeManId);
    }
}
