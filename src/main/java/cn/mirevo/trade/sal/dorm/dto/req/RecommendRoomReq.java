/*
 * Carries the class and gender used to recommend a room; validateParams throws
 * IllegalArgumentException if either one is null.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

/**
 * 推荐房间请求
 */
@Data
public class RecommendRoomReq {

    /**
     * 班级id
     */
    private Long classId;

    /**
     * 性别
     */
    private Integer gender;

    public void validateParams() {
        Preconditions.checkArgument(classId != null, "班级id不能为空");
        Preconditions.checkArgument(gender != null, "性别不能为空");
    }
}
