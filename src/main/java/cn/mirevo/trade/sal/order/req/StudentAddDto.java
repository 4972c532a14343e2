/*
 * Carries a new student added by a salesperson; validateParams checks the required fields and
 * fills in defaults for the rest.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;
import lombok.Data;
import org.apache.commons.lang3.StringUtils;

import java.util.Objects;

/**
 * 添加学员
 */
@Data
public class StudentAddDto {

    /**
     * 销售编号
     */
    private String user;

    private String name;

    private String mobile;

    private Integer gender;

    private String emergencyContact;

    private String idNo;

    private String address;

    private String recruitCode;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(user), "销售不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "手机号不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "学员姓名不能为空");
        // A missing gender defaults to 0, and each null optional text becomes an empty string, so
        // after validation none of this object's fields is null.
        if (Objects.isNull(gender)) {
            gender = 0;
        }
        emergencyContact = StringUtils.defaultString(emergencyContact);
        idNo = StringUtils.defaultString(idNo);
        address = StringUtils.defaultString(address);
        recruitCode = StringUtils.defaultString(recruitCode);
    }
}
