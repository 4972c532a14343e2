/*
 * Carries the fields of a new-classroom request and checks them in validate. toClassroom then
 * turns them into a Classroom entity, setting status, number, tenant and audit fields from the
 * current user. Callers run validate first, so name is non-blank and the optional text fields are
 * non-null before the entity is built.
 */
package cn.mirevo.trade.sal.teaching.classroom.dto.req;

import cn.mirevo.trade.dal.teaching.entity.Classroom;

import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Optional;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanUtils;

/**
 * 教室请求参数dto
 */
@Data
public class ClassroomAddReqDto {

    /**
     * 教室名称
     */
    private String name;

    /**
     * 地址
     */
    private String address;

    /**
     * 最大座位数
     */
    private Integer maxSeatCount;

    /**
     * 供应商
     */
    private String provider;

    /**
     * 全天价格
     */
    private Long totalPrice;

    /**
     * 上午价格
     */
    private Long dayPrice;

    /**
     * 下午价格
     */
    private Long nightPrice;

    /**
     * 联系人
     */
    private String contactName;

    /**
     * 联系方式
     */
    private String contactMobile;

    /**
     * 备注
     */
    private String remark;

    /**
     * 经度
     */
    private BigDecimal longitude;

    /**
     * 纬度
     */
    private BigDecimal latitude;

    /**
     * 关联的学部ID
     */
    private Long branchSchoolId;

    /**
     * 参数校验
     */
    public void validate() {
        // 校验名称等属性是否合法
        Preconditions.checkArgument(StringUtils.isNotBlank(name) && name.length() <= 128, "教室名字不合法");
        // Address is only defaulted to an empty string and has no length limit here. The service
        // then uses it with name in its duplicate lookup, so a missing address reaches that lookup
        // as an empty string.
        if (address == null) {
            address = "";
        }
        // A null optional text becomes an empty string, so the length checks below can call
        // length() without a null check. For example, a null remark passes with length 0.
        provider = Optional.ofNullable(provider).orElse("");
        contactName = Optional.ofNullable(contactName).orElse("");
        contactMobile = Optional.ofNullable(contactMobile).orElse("");
        remark = Optional.ofNullable(remark).orElse("");
        Preconditions.checkArgument(provider.length() <= 256, "供应商不合法");
        Preconditions.checkArgument(contactName.length() <= 128, "联系人不合法");
        Preconditions.checkArgument(contactMobile.length() <= 128, "联系方式不合法");
        Preconditions.checkArgument(remark.length() <= 512, "备注不合法");
    }

    /**
     * 转换为教室对象
     * @param userInfo 用户信息
     * @param num 编号
     * @return 教室对象
     */
    public Classroom toClassroom(CurrentUserInfo userInfo, String num) {
        Classroom classroom = new Classroom();
        // Every same-named, type-compatible property is copied first. The setters below therefore
        // override any copied value for status, num, tenant and audit fields.
        BeanUtils.copyProperties(this, classroom);
        // A new classroom starts with status 1 and is-deleted 0. The service's del later sets
        // is-deleted to 1 instead of removing the row.
        classroom.setStatus(NumberUtils.INTEGER_ONE);
        classroom.setNum(num);
        classroom.setBizId(userInfo.getBizId());
        classroom.setCorpId(userInfo.getCorpId());
        classroom.setIsDeleted(NumberUtils.INTEGER_ZERO);
        // One Date is used for both create and update time, so the two are equal on a new row.
        Date currentDate = new Date();
        classroom.setCreateBy(userInfo.getId());
        classroom.setCreateTime(currentDate);
        classroom.setUpdateBy(userInfo.getId());
        classroom.setUpdateTime(currentDate);
        return classroom;
    }

}
