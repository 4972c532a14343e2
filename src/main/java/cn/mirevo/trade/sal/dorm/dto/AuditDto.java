package cn.mirevo.trade.sal.dorm.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 审核管理员
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuditDto {

    /**
     * 员工号
     */
    private String num;

    /**
     * 姓名
     */
    private String name;
}
