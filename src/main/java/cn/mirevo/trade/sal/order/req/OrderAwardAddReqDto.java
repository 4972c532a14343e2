/*
 * Carries the input for creating a referral reward record: source and reward order numbers,
 * referrer identity, reward amount, payout details (JD card, bank account or delivery address) and
 * a present. Lombok @Data supplies the accessors, and validate enforces only a small required
 * subset of these fields.
 */
package cn.mirevo.trade.sal.order.req;

import org.apache.commons.lang3.StringUtils;
import com.google.common.base.Preconditions;

import lombok.Data;

/**
 * 新增转介绍 奖励单入参
 *
 */
@Data
public class OrderAwardAddReqDto {

    /**
     * 来源订单编号
     */
    private String fromOrderNo;

    /**
     * 奖励订单编号
     */
    private String awardOrderNo;

    /**
     * 归属项目名称
     */
    private String belongProjectName;

    /**
     * 支付公司
     */
    private String payCompany;

    /**
     * 推荐人姓名
     */
    private String recmomenderName;

    /**
     * 手机号码;推荐人的手机号码
     */
    private String recmomenderMobile;

    /**
     * 身份证号码;推荐人身份证号
     */
    private String recmomenderIdCard;

    /**
     * 转介绍学员;转介绍学员的姓名
     */
    private String fromStudentName;

    /**
     * 来源项目名称
     */
    private String fromProjectName;

    /**
     * 商品分类
     */
    private String productTypeName;

    /**
     * 实付金额
     */
    private String paidAmount;

    /**
     * 课程名称
     */
    private String courseName;

    /**
     * 推荐海报图片地址
     */
    private String recommendImageUrl;

    /**
     * 奖励金额
     */
    private Float amount;

    /**
     * 支付方式
     */
    private String payType;

    /**
     * 京东卡号
     */
    private String jdCardNo;

    /**
     * 京东卡密码
     */
    private String jdCardPassword;

    /**
     * 银行卡号
     */
    private String bankNo;

    /**
     * 所属银行
     */
    private String bankName;

    /**
     * 开户人姓名
     */
    private String accountName;

    /**
     * 收款账户类型
     */
    private String accountTypeStr;


    /**
     * 联系人姓名
     */
    private String name;

    /**
     * 联系人电话
     */
    private String mobile;

    /**
     * 收货地址;联系人收货地址
     */
    private String address;


    /**
     * 赠送的实物
     */
    private String present;

    /**
     * Each check throws IllegalArgumentException with its message at the first failure, so later
     * fields go unchecked. Null, empty or whitespace-only strings fail. amount only has to be
     * non-null, so 0 or a negative value passes. Bank, card and address fields are not required
     * here.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(fromOrderNo), "来源订单编号不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(awardOrderNo), "奖励订单编号不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(payType), "支付方式不能为空");
        Preconditions.checkArgument(amount != null, "支付金额不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(accountTypeStr), "收款账户类型不能为空");
    }
}
