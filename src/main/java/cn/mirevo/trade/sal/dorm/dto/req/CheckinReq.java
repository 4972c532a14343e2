/*
 * Carries a check-in request for one room. validateParams first enforces the fields every resident
 * needs, then branches on residentType to require either staff contact and lock details or a
 * student id.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import cn.mirevo.trade.common.enums.DormResidentTypeEnum;

import com.google.common.base.Preconditions;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 办理入住请求
 */
@Data
public class CheckinReq {

    /**
     * 房间id
     */
    private Long roomId;

    /**
     * 住宿人类型 {@link DormResidentTypeEnum#getValue()}
     */
    private Integer residentType;

    /**
     * 学员id(住宿人为学员时)
     */
    private Long studentId;

    /**
     * 员工手机号(住宿人为员工时)
     */
    private String staffMobile;

    /**
     * 员工姓名(住宿人为员工时)
     */
    private String staffName;

    /**
     * 门锁密码(住宿人为员工时)
     */
    private String lockPwd;

    /**
     * 性别
     */
    private Integer gender;

    /**
     * 住宿类型
     */
    private Integer liveType;

    /**
     * 班级id
     */
    private Long classId;

    /**
     * 入住时间
     */
    private Date checkinTime;

    /**
     * 离宿时间
     */
    private Date checkoutTime;

    /**
     * Each check throws IllegalArgumentException on the first failure, so the order of these lines
     * decides which message the caller sees.
     */
    public void validateParams() {
        Preconditions.checkArgument(roomId != null, "房间id不能为空");
        Preconditions.checkArgument(residentType != null, "住宿人类型不能为空");
        Preconditions.checkArgument(gender != null, "性别不能为空");
        Preconditions.checkArgument(checkinTime != null, "入住时间不能为空");
        Preconditions.checkArgument(checkoutTime != null, "离宿时间不能为空");
        // Any resident type other than STAFF, including values the enum does not define, falls
        // into the student branch and must supply studentId; staffName, liveType and classId are
        // never required.
        if (DormResidentTypeEnum.STAFF.getValue() == residentType) {
            Preconditions.checkArgument(StringUtils.isNotBlank(staffMobile), "手机号不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(lockPwd), "门锁密码不能为空");
        } else {
            Preconditions.checkArgument(studentId != null, "学员id不能为空");
        }
    }
}
