/*
 * Validates a numeric password in two modes, one keyed by student id and one by room id.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class GeneratePwdReq {

    private Long roomId;

    private Long dormStudentId;

    private String password;

    public void validateParams() {
        Preconditions.checkArgument(this.dormStudentId != null, "住宿学员id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.password), "密码不能为空");
        // isNumeric accepts digits only, with no sign or decimal point. So "0123" passes, and the
        // length check then limits it to 4 to 9 characters.
        Preconditions.checkArgument(StringUtils.isNumeric(password), "密码需为数字");
        Preconditions.checkArgument(password.length() >= 4 && password.length() <= 9, "密码长度需为4到9位的数字");
    }

    /**
     * Uses the same password rules as validateParams but requires roomId instead of dormStudentId.
     * Neither method checks the other id.
     */
    public void validateRoomAndPassword() {
        Preconditions.checkArgument(this.roomId != null, "房间id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.password), "密码不能为空");
        Preconditions.checkArgument(StringUtils.isNumeric(password), "密码需为数字");
        Preconditions.checkArgument(password.length() >= 4 && password.length() <= 9, "密码长度需为4到9位的数字");
    }
}
