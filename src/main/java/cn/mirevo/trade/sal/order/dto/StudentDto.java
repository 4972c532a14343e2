/*
 * Carries a student's details for API input and output; validateParams both checks the required
 * fields and normalizes the optional ones.
 */
package cn.mirevo.trade.sal.order.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import org.springframework.util.Assert;

import java.util.Optional;

/**
 * 学员信息
 */
@ApiModel("学员信息")
@Data
public class StudentDto {

    @ApiModelProperty("学员id")
    private Long id;
    @ApiModelProperty("学员姓名")
    private String name;
    @ApiModelProperty("手机号")
    private String mobile;
    @ApiModelProperty("性别")
    private Integer gender;
    @ApiModelProperty("性别描述")
    private String genderDesc;
    @ApiModelProperty("紧急联系人")
    private String emergencyContact;
    @ApiModelProperty("身份证号")
    private String idNo;
    @ApiModelProperty("地址")
    private String address;
    @ApiModelProperty("招聘代码")
    private String recruitCode;

    public void validateParams() {
        // Spring Assert throws IllegalArgumentException when name or mobile is null, empty or only
        // whitespace, or when gender is null.
        Assert.hasText(name, "学员姓名必传");
        Assert.hasText(mobile, "学员手机号必传");
        Assert.notNull(gender, "学员性别必传");
        // Each optional text field is changed from null to an empty string, so later code receives
        // empty strings instead of null; a field that already holds text is left as it is.
        emergencyContact = Optional.ofNullable(emergencyContact).orElse("");
        idNo = Optional.ofNullable(idNo).orElse("");
        address = Optional.ofNullable(address).orElse("");
        recruitCode = Optional.ofNullable(recruitCode).orElse("");
    }
}
