/*
 * Carries a refund payee's account name, bank name and card number. validateParams requires the
 * name and number, and turns a blank bank name into an empty string. validateBankNo checks the
 * number's format.
 */
package cn.mirevo.trade.sal.refund.dto;

import com.google.common.base.Preconditions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class BankAccountDto {

    /**
     * 账号姓名
     */
    private String accountName;

    /**
     * 银行名称
     */
    private String bankName;

    /**
     * 银行卡号
     */
    private String bankNo;

    /**
     * 校验参数
     */
    public void validateParams(){
        if(StringUtils.isBlank(bankName)){
            bankName = "";
        }
        Preconditions.checkArgument(StringUtils.isNotBlank(accountName), "账号姓名不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(bankNo), "账号不能为空");
    }

    /**
     * 校验银行卡号
     */
    public void validateBankNo(){
        // The whole string must be 13 to 19 ASCII digits, so 16 digits pass and 12 fail. bankNo
        // must be non-null here.
        String regex = "^[0-9]{13,19}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(bankNo);
        Preconditions.checkArgument(m.matches(), "银行卡号须为13到19位的数字");
    }
}
