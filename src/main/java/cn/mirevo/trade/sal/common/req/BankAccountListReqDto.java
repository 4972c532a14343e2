/*
 * Carries a bank name filter and paging settings for a bank account list request.
 */
package cn.mirevo.trade.sal.common.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class BankAccountListReqDto {
    private String bankName;
    private PageDto pageDto;
}
