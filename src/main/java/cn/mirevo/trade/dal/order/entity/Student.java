/*
 * Maps student rows: identity and contact data, CRM customer links, several platform open ids, and
 * usage, verify and sync flags with audit columns. The generic mapper reads the @Column fields,
 * while the unmapped oldMobile is carried only in memory so callers can compare it with mobile.
 */
package cn.mirevo.trade.dal.order.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;

@Data
@Table(name = "student")
public class Student {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "num")
    private String num;

    @Column(name = "student_name")
    private String studentName;

    /**
     * A row loaded through the mapper leaves oldMobile null, so code that detects a phone change
     * must fill oldMobile itself before comparing it with this value.
     */
    @Column(name = "mobile")
    private String mobile;

    /**
     * 修改前的手机号，不入库
     */
    @Transient
    private String oldMobile;

    @Column(name = "gender")
    private Integer gender;

    @Column(name = "id_no")
    private String idNo;

    @Column(name = "address")
    private String address;

    @Column(name = "emergency_contact")
    private String emergencyContact;

    @Column(name = "recruit_code")
    private String recruitCode;

    @Column(name = "customer_id")
    private String customerId;

    @Column(name = "customer_num")
    private String customerNum;

    @Column(name = "from_student_id")
    private Long fromStudentId;

    @Column(name = "app_id")
    private String appId;

    @Column(name = "open_id")
    private String openId;

    @Column(name = "official_open_id")
    private String officialOpenId;

    @Column(name = "union_id")
    private String unionId;

    @Column(name = "fdd_open_id")
    private String fddOpenId;

    /**
     * These counters and flags are Integer codes rather than Boolean, so their meaning rests on
     * the numbers callers write, and an unset column reads as null.
     */
    @Column(name = "usage_num")
    private Integer usageNum;

    @Column(name = "verify_status")
    private Integer verifyStatus;

    @Column(name = "is_sync_from_crm")
    private Integer isSyncFromCrm;

    @Column(name = "is_sync_to_crm")
    private Integer isSyncToCrm;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
