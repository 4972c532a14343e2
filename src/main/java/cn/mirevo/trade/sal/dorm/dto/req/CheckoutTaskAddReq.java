/*
 * Carries a checkout-task request, either from one student for a single resident or from staff for
 * a batch of residents; validateParams chooses which id field must be present.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import cn.mirevo.trade.sal.dorm.enums.ReporterTypeEnum;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 新增退房任务请求
 */
@Data
public class CheckoutTaskAddReq {

    /**
     * 申请人类型
     * {@link ReporterTypeEnum#getValue()}
     */
    private Integer reporterType;

    /**
     * 学员申请退房时的住宿学员id
     */
    private Long dormStudentId;

    /**
     * 员工批量办理退房的住宿学员ids
     */
    private List<Long> dormStudentIds;

    public void validateParams() {
        Preconditions.checkArgument(reporterType != null, "申请人类型不能为空");
        // Only the STUDENT reporter type uses dormStudentId; every other type, including unknown
        // values, must supply a non-null, non-empty dormStudentIds list.
        if (ReporterTypeEnum.STUDENT.getValue() == reporterType) {
            Preconditions.checkArgument(dormStudentId != null, "住宿学员id不能为空");
        } else {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(dormStudentIds), "请选择要退房的住宿学员");
        }
    }
}
