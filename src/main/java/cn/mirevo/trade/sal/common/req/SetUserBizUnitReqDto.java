/*
 * Request that replaces an employee's allowed project codes; only userId is validated, so a null
 * or empty bizUnitCodes set is accepted.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;

import java.util.Set;

import lombok.Data;

@Data
public class SetUserBizUnitReqDto {

    /**
     * 员工id
     */
    private Long userId;

    /**
     * 可用的业务单元（项目）编码
     */
    private Set<String> bizUnitCodes;

    public void validateParams() {
        Preconditions.checkArgument(userId != null, "员工id不能为空");
    }
}
