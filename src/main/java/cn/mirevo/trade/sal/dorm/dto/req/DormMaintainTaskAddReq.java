/*
 * Carries a dorm repair report and checks it before use. Callers must run validateParams first,
 * because it both rejects incomplete input and fills in a default bed id.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import cn.mirevo.trade.sal.dorm.enums.ReporterTypeEnum;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Data
public class DormMaintainTaskAddReq {

    /**
     * 学员id
     */
    private Long dormStudentId;

    /**
     * 房间id
     */
    private Long roomId;

    /**
     * 床位id
     */
    private Long bedId;

    /**
     * 状态
     */
    private Integer status;

    /**
     * 问题描述
     */
    private String questionDesc;

    /**
     * 问题配图
     */
    private String urls;

    /**
     * 报修单位
     * {@link ReporterTypeEnum#getValue()}
     */
    private Integer reporterType;

    /**
     * 床铺编号
     */
    private Integer reportBedNo;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(this.questionDesc), "问题描述不能为空");

        // reporterType must be non-null here, since unboxing it throws otherwise. Student reports
        // also need a student id and a bed number.
        if (ReporterTypeEnum.STUDENT.getValue() == this.reporterType.intValue()) {
            Preconditions.checkArgument(this.dormStudentId != null, "住宿学员id不能为空");
            Preconditions.checkArgument(this.reportBedNo != null, "床铺编号不能为空");
        } else {
            // For any other reporter type, a missing bed id becomes 0L. Validation therefore
            // changes the request instead of rejecting it.
            if (this.bedId == null) {
                this.bedId = NumberUtils.LONG_ZERO;
            }

        }

    }

}
