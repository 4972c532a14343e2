/*
 * Holds the fields of a request to create an order, checks and fills them in place, then turns
 * them into an Order entity. validateParam rejects missing required values by throwing
 * IllegalArgumentException from Spring's Assert, and it replaces several nulls with empty strings
 * or zero. toEntity reads studentDto without a null check, which validateParam enforces, and it
 * copies whatever defaults validateParam wrote, so validateParam has to run first. toEntity copies
 * matching properties onto a new Order with Spring's BeanUtils and then sets tenant, creator, time
 * and deletion fields from the current user. equals, hashCode and toString cover every field, so
 * their results change whenever validateParam rewrites one.
 */
package cn.mirevo.trade.sal.order.req;

import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.sal.discount.dto.DiscountDto;
import cn.mirevo.trade.sal.discount.dto.QualifierDto;
import cn.mirevo.trade.sal.order.dto.StudentDto;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.util.Assert;

/**
 * Mutable request body: every field has a public setter and none is final, so validation holds
 * only until the next setter call, and nothing re-checks a value set after validateParam.
 */
@ApiModel("订单新增请求")
public class OrderAddReqDto {

    /**
     * Required: validateParam rejects null, empty or whitespace-only values through
     * Assert.hasText.
     */
    @ApiModelProperty("课程编号")
    private String courseCode;
    /**
     * Optional; validateParam turns null into an empty string, so the copied entity receives an
     * empty string rather than null.
     */
    @ApiModelProperty("职位id")
    private String positionId;
    /**
     * When this is null or empty and validateParam gets no orderNo, discountAmount must be zero.
     */
    @ApiModelProperty("优惠编号,优惠购买记录")
    private List<DiscountDto> discountDtos;
    @ApiModelProperty("学员资格信息")
    private QualifierDto qualifierDto;
    /**
     * Must be non-null before toEntity, which reads its mobile without checking; how deeply it is
     * validated depends on whether originOrderNo is set.
     */
    @ApiModelProperty("学员信息")
    private StudentDto studentDto;
    /**
     * Required, but validateParam checks only that it is present.
     */
    @ApiModelProperty("学费合计")
    private Long totalAmount;
    /**
     * Defaults to 0 when absent; a non-zero value is rejected only when there are no discounts and
     * no orderNo, e.g. 500 with an empty discount list fails.
     */
    @ApiModelProperty("优惠金额")
    private Long discountAmount;
    /**
     * Defaults to 0 when absent, like carriedAmount; neither has any other check.
     */
    @ApiModelProperty("已付定金金额")
    private Long paidFrontAmount;
    @ApiModelProperty("结转金额")
    private Long carriedAmount;
    /**
     * Required; validateParam checks only that it is present.
     */
    @ApiModelProperty("已收金额")
    private Long paidAmount;
    /**
     * Required and must be zero or more; zero passes.
     */
    @ApiModelProperty("应收金额")
    private Long shouldPayAmount;
    /**
     * A non-blank value marks a transfer order; null or whitespace-only input is normalised to an
     * empty string.
     */
    @ApiModelProperty("转班订单的源订单")
    private String originOrderNo;
    /**
     * Required from the caller only on transfer orders; on every other order validateParam
     * overwrites it with 1 and ignores any value sent.
     */
    @ApiModelProperty("订单是否有效")
    private Integer isEffective;
    /**
     * Required on every order.
     */
    @ApiModelProperty("成单人id")
    private Long salesId;
    @ApiModelProperty("业绩分校id")
    private Long performanceNodeId;
    /**
     * Null becomes an empty string in validateParam, as it does for remark.
     */
    @ApiModelProperty("代理商")
    private String agentMerchant;
    @ApiModelProperty("备注信息")
    private String remark;
    /**
     * May stay null in the request; toEntity writes 0 onto the entity when the copied value is
     * null.
     */
    @ApiModelProperty("订单类型")
    private Integer orderType;
    @ApiModelProperty("是否发待支付消息提醒")
    private Boolean isSendWaitPayMessage;
    @ApiModelProperty("附件url")
    private String attachmentUrl;
    @ApiModelProperty("附件名称")
    private String attachmentName;
    @ApiModelProperty("住宿费")
    private Long stayFee;
    @ApiModelProperty("学阶学科")
    private String studyPhaseSubject;
    @ApiModelProperty("分享人")
    private Set<Long> shareUserIds;
    /**
     * Not passed through to the entity: toEntity sets the entity's protocolOrderNo to an empty
     * string after copying, so any value here is replaced.
     */
    @ApiModelProperty("主订单")
    private String protocolOrderNo;
    @ApiModelProperty("签约分校")
    private Long signNodeId;
    @ApiModelProperty("企业标签")
    private String companyTag;

    /**
     * Checks required fields and fills defaults in place, stopping with IllegalArgumentException
     * and the given message at the first rule that fails; later rules do not run, so fields after
     * the failure keep their nulls. orderNo is used only to decide whether a non-zero
     * discountAmount is allowed without discount records.
     */
    public void validateParam(String orderNo) {
        Assert.hasText(courseCode, "课程编号必传");
        // Defaulting happens here rather than at declaration, so a null the client sent explicitly
        // is also replaced.
        positionId = Optional.ofNullable(positionId).orElse("");

        // Checked before the transfer branch below, which dereferences studentDto on both paths.
        Assert.notNull(studentDto, "学员信息必传");

        Assert.notNull(totalAmount, "订单总价必传");
        // Must default before the comparison below, because unboxing a null Long there would throw
        // NullPointerException instead of a validation error.
        discountAmount = Optional.ofNullable(discountAmount).orElse(0L);
        // A non-empty discount list or a non-empty orderNo each skips the check: discountAmount
        // 300 with one DiscountDto passes, and so does 300 with no discounts but orderNo set.
        if (CollectionUtils.isEmpty(discountDtos) && StringUtils.isEmpty(orderNo)) {
            Assert.isTrue(discountAmount == 0, "优惠金额不合法");
        }
        // These two defaults apply before the transfer branch, so both kinds of order get them.
        paidFrontAmount = Optional.ofNullable(paidFrontAmount).orElse(0L);
        carriedAmount = Optional.ofNullable(carriedAmount).orElse(0L);
        // 转课订单标识 源订单号不为空认为是转课订单
        if (StringUtils.isNotBlank(originOrderNo)) {
            // A transfer order keeps the caller's isEffective, whatever integer it is; only its
            // presence is checked.
            Assert.notNull(this.isEffective, "转课订单是否有效必传");
            // On this path only the student id is required, and StudentDto's own validateParams is
            // not run.
            Assert.notNull(studentDto.getId(), "转课时，学员id必传");
        } else {
            // Normalises null or whitespace so the entity copy receives an empty string.
            originOrderNo = "";
            // 正常下单的订单，不传默认为是有效
            isEffective = 1;
            // Full student validation runs only for non-transfer orders and is delegated to
            // StudentDto.
            studentDto.validateParams();
        }
        // These checks run after the branch, so a transfer order missing its student id fails
        // before a missing paidAmount is reported.
        Assert.notNull(paidAmount, "已收金额必传");
        Assert.notNull(shouldPayAmount, "应收金额必传");
        // Unboxing here relies on the line above having rejected null; swapping the two lines
        // would turn a missing value into a NullPointerException.
        Assert.isTrue(shouldPayAmount >= 0, "应收金额需大于等于0");
        Assert.notNull(salesId, "成单人不能为空");
        // Fields not touched here, such as qualifierDto, orderType, stayFee, shareUserIds,
        // signNodeId and companyTag, pass to toEntity unchanged, null or not.
        agentMerchant = Optional.ofNullable(agentMerchant).orElse("");
        remark = Optional.ofNullable(remark).orElse("");

    }

    /**
     * Builds a new Order for the given user; currentUserInfo and studentDto must both be non-null
     * or a NullPointerException follows.
     */
    public Order toEntity(CurrentUserInfo currentUserInfo) {
        Order order = new Order();
        // Spring copies each readable property of this object onto the Order property of the same
        // name when Order has a matching writable property of compatible type; unmatched names are
        // skipped without error, so renaming a field here can silently drop it from the entity.
        // The explicit setters below run afterwards and replace anything copied.
        BeanUtils.copyProperties(this, order);
        // Tenant fields come from the logged-in user, not from the request.
        order.setBizId(currentUserInfo.getBizId());
        order.setCorpId(currentUserInfo.getCorpId());
        // Mobile is taken from the nested student, because BeanUtils copies only top-level
        // properties.
        order.setMobile(this.studentDto.getMobile());
        // The entry node is the current user's node, separate from signNodeId and
        // performanceNodeId in the request.
        order.setEntryNodeId(currentUserInfo.getUserNodeId());
        // Replaces whatever protocolOrderNo was copied from the request, so it is always empty on
        // an entity built here.
        order.setProtocolOrderNo("");
        // Creator and updater are the same user when the entity is built.
        order.setCreateBy(currentUserInfo.getId());
        // createTime and updateTime each call new Date(), so they can differ by a millisecond or
        // so.
        order.setCreateTime(new Date());
        order.setUpdateBy(currentUserInfo.getId());
        order.setUpdateTime(new Date());
        // Marks the new entity as not deleted with the constant 0.
        order.setIsDeleted(NumberUtils.INTEGER_ZERO);
        // Read back from the entity after copying: a request with orderType 2 keeps 2, and one
        // with null gets 0.
        if (order.getOrderType() == null) {
            order.setOrderType(NumberUtils.INTEGER_ZERO);
        }
        // The entity is new and unsaved; this method does not persist it.
        return order;
    }

    /**
     * These getters are what BeanUtils.copyProperties, equals, hashCode and toString read, so a
     * getter that returned something other than its field would change all four.
     */
    public String getCourseCode() {
        return courseCode;
    }

    public String getPositionId() {
        return positionId;
    }

    public List<DiscountDto> getDiscountDtos() {
        return discountDtos;
    }

    public QualifierDto getQualifierDto() {
        return qualifierDto;
    }

    public StudentDto getStudentDto() {
        return studentDto;
    }

    public Long getTotalAmount() {
        return totalAmount;
    }

    public Long getDiscountAmount() {
        return discountAmount;
    }

    public Long getPaidFrontAmount() {
        return paidFrontAmount;
    }

    public Long getCarriedAmount() {
        return carriedAmount;
    }

    public Long getPaidAmount() {
        return paidAmount;
    }

    public Long getShouldPayAmount() {
        return shouldPayAmount;
    }

    public String getOriginOrderNo() {
        return originOrderNo;
    }

    public Integer getIsEffective() {
        return isEffective;
    }

    public Long getSalesId() {
        return salesId;
    }

    public Long getPerformanceNodeId() {
        return performanceNodeId;
    }

    public String getAgentMerchant() {
        return agentMerchant;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getOrderType() {
        return orderType;
    }

    public Boolean getIsSendWaitPayMessage() {
        return isSendWaitPayMessage;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public Long getStayFee() {
        return stayFee;
    }

    public String getStudyPhaseSubject() {
        return studyPhaseSubject;
    }

    public Set<Long> getShareUserIds() {
        return shareUserIds;
    }

    public String getProtocolOrderNo() {
        return protocolOrderNo;
    }

    public Long getSignNodeId() {
        return signNodeId;
    }

    public String getCompanyTag() {
        return companyTag;
    }

    /**
     * Setters store values as given, with no checks or defaults; validation happens only in
     * validateParam.
     */
    public void setCourseCode(final String courseCode) {
        this.courseCode = courseCode;
    }

    public void setPositionId(final String positionId) {
        this.positionId = positionId;
    }

    public void setDiscountDtos(final List<DiscountDto> discountDtos) {
        this.discountDtos = discountDtos;
    }

    public void setQualifierDto(final QualifierDto qualifierDto) {
        this.qualifierDto = qualifierDto;
    }

    public void setStudentDto(final StudentDto studentDto) {
        this.studentDto = studentDto;
    }

    public void setTotalAmount(final Long totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setDiscountAmount(final Long discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void setPaidFrontAmount(final Long paidFrontAmount) {
        this.paidFrontAmount = paidFrontAmount;
    }

    public void setCarriedAmount(final Long carriedAmount) {
        this.carriedAmount = carriedAmount;
    }

    public void setPaidAmount(final Long paidAmount) {
        this.paidAmount = paidAmount;
    }

    public void setShouldPayAmount(final Long shouldPayAmount) {
        this.shouldPayAmount = shouldPayAmount;
    }

    public void setOriginOrderNo(final String originOrderNo) {
        this.originOrderNo = originOrderNo;
    }

    public void setIsEffective(final Integer isEffective) {
        this.isEffective = isEffective;
    }

    public void setSalesId(final Long salesId) {
        this.salesId = salesId;
    }

    public void setPerformanceNodeId(final Long performanceNodeId) {
        this.performanceNodeId = performanceNodeId;
    }

    public void setAgentMerchant(final String agentMerchant) {
        this.agentMerchant = agentMerchant;
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }

    public void setOrderType(final Integer orderType) {
        this.orderType = orderType;
    }

    public void setIsSendWaitPayMessage(final Boolean isSendWaitPayMessage) {
        this.isSendWaitPayMessage = isSendWaitPayMessage;
    }

    public void setAttachmentUrl(final String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public void setAttachmentName(final String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public void setStayFee(final Long stayFee) {
        this.stayFee = stayFee;
    }

    public void setStudyPhaseSubject(final String studyPhaseSubject) {
        this.studyPhaseSubject = studyPhaseSubject;
    }

    public void setShareUserIds(final Set<Long> shareUserIds) {
        this.shareUserIds = shareUserIds;
    }

    public void setProtocolOrderNo(final String protocolOrderNo) {
        this.protocolOrderNo = protocolOrderNo;
    }

    public void setSignNodeId(final Long signNodeId) {
        this.signNodeId = signNodeId;
    }

    public void setCompanyTag(final String companyTag) {
        this.companyTag = companyTag;
    }

    /**
     * Compares every field, and two nulls count as equal. Because validateParam rewrites fields, a
     * validated request can stop equalling an unvalidated copy: a null remark becomes an empty
     * string and no longer matches null.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OrderAddReqDto)) {
            return false;
        }
        final OrderAddReqDto other = (OrderAddReqDto) o;
        // Asking the other object's canEqual lets a subclass that narrows canEqual refuse equality
        // in both directions, which keeps the relation symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$totalAmount = this.getTotalAmount();
        final Object other$totalAmount = other.getTotalAmount();
        if (this$totalAmount == null ? other$totalAmount != null
                : !this$totalAmount.equals(other$totalAmount)) {
            return false;
        }
        final Object this$discountAmount = this.getDiscountAmount();
        final Object other$discountAmount = other.getDiscountAmount();
        if (this$discountAmount == null ? other$discountAmount != null
                : !this$discountAmount.equals(other$discountAmount)) {
            return false;
        }
        final Object this$paidFrontAmount = this.getPaidFrontAmount();
        final Object other$paidFrontAmount = other.getPaidFrontAmount();
        if (this$paidFrontAmount == null ? other$paidFrontAmount != null
                : !this$paidFrontAmount.equals(other$paidFrontAmount)) {
            return false;
        }
        final Object this$carriedAmount = this.getCarriedAmount();
        final Object other$carriedAmount = other.getCarriedAmount();
        if (this$carriedAmount == null ? other$carriedAmount != null
                : !this$carriedAmount.equals(other$carriedAmount)) {
            return false;
        }
        final Object this$paidAmount = this.getPaidAmount();
        final Object other$paidAmount = other.getPaidAmount();
        if (this$paidAmount == null ? other$paidAmount != null
                : !this$paidAmount.equals(other$paidAmount)) {
            return false;
        }
        final Object this$shouldPayAmount = this.getShouldPayAmount();
        final Object other$shouldPayAmount = other.getShouldPayAmount();
        if (this$shouldPayAmount == null ? other$shouldPayAmount != null
                : !this$shouldPayAmount.equals(other$shouldPayAmount)) {
            return false;
        }
        final Object this$isEffective = this.getIsEffective();
        final Object other$isEffective = other.getIsEffective();
        if (this$isEffective == null ? other$isEffective != null
                : !this$isEffective.equals(other$isEffective)) {
            return false;
        }
        final Object this$salesId = this.getSalesId();
        final Object other$salesId = other.getSalesId();
        if (this$salesId == null ? other$salesId != null : !this$salesId.equals(other$salesId)) {
            return false;
        }
        final Object this$performanceNodeId = this.getPerformanceNodeId();
        final Object other$performanceNodeId = other.getPerformanceNodeId();
        if (this$performanceNodeId == null ? other$performanceNodeId != null
                : !this$performanceNodeId.equals(other$performanceNodeId)) {
            return false;
        }
        final Object this$orderType = this.getOrderType();
        final Object other$orderType = other.getOrderType();
        if (this$orderType == null ? other$orderType != null
                : !this$orderType.equals(other$orderType)) {
            return false;
        }
        final Object this$isSendWaitPayMessage = this.getIsSendWaitPayMessage();
        final Object other$isSendWaitPayMessage = other.getIsSendWaitPayMessage();
        if (this$isSendWaitPayMessage == null ? other$isSendWaitPayMessage != null
                : !this$isSendWaitPayMessage.equals(other$isSendWaitPayMessage)) {
            return false;
        }
        final Object this$stayFee = this.getStayFee();
        final Object other$stayFee = other.getStayFee();
        if (this$stayFee == null ? other$stayFee != null : !this$stayFee.equals(other$stayFee)) {
            return false;
        }
        final Object this$signNodeId = this.getSignNodeId();
        final Object other$signNodeId = other.getSignNodeId();
        if (this$signNodeId == null ? other$signNodeId != null
                : !this$signNodeId.equals(other$signNodeId)) {
            return false;
        }
        final Object this$courseCode = this.getCourseCode();
        final Object other$courseCode = other.getCourseCode();
        if (this$courseCode == null ? other$courseCode != null
                : !this$courseCode.equals(other$courseCode)) {
            return false;
        }
        final Object this$positionId = this.getPositionId();
        final Object other$positionId = other.getPositionId();
        if (this$positionId == null ? other$positionId != null
                : !this$positionId.equals(other$positionId)) {
            return false;
        }
        final Object this$discountDtos = this.getDiscountDtos();
        final Object other$discountDtos = other.getDiscountDtos();
        // Nested lists and DTOs are compared with their own equals, so the result here depends on
        // how DiscountDto, QualifierDto and StudentDto define equality.
        if (this$discountDtos == null ? other$discountDtos != null
                : !this$discountDtos.equals(other$discountDtos)) {
            return false;
        }
        final Object this$qualifierDto = this.getQualifierDto();
        final Object other$qualifierDto = other.getQualifierDto();
        if (this$qualifierDto == null ? other$qualifierDto != null
                : !this$qualifierDto.equals(other$qualifierDto)) {
            return false;
        }
        final Object this$studentDto = this.getStudentDto();
        final Object other$studentDto = other.getStudentDto();
        if (this$studentDto == null ? other$studentDto != null
                : !this$studentDto.equals(other$studentDto)) {
            return false;
        }
        final Object this$originOrderNo = this.getOriginOrderNo();
        final Object other$originOrderNo = other.getOriginOrderNo();
        if (this$originOrderNo == null ? other$originOrderNo != null
                : !this$originOrderNo.equals(other$originOrderNo)) {
            return false;
        }
        final Object this$agentMerchant = this.getAgentMerchant();
        final Object other$agentMerchant = other.getAgentMerchant();
        if (this$agentMerchant == null ? other$agentMerchant != null
                : !this$agentMerchant.equals(other$agentMerchant)) {
            return false;
        }
        final Object this$remark = this.getRemark();
        final Object other$remark = other.getRemark();
        if (this$remark == null ? other$remark != null : !this$remark.equals(other$remark)) {
            return false;
        }
        final Object this$attachmentUrl = this.getAttachmentUrl();
        final Object other$attachmentUrl = other.getAttachmentUrl();
        if (this$attachmentUrl == null ? other$attachmentUrl != null
                : !this$attachmentUrl.equals(other$attachmentUrl)) {
            return false;
        }
        final Object this$attachmentName = this.getAttachmentName();
        final Object other$attachmentName = other.getAttachmentName();
        if (this$attachmentName == null ? other$attachmentName != null
                : !this$attachmentName.equals(other$attachmentName)) {
            return false;
        }
        final Object this$studyPhaseSubject = this.getStudyPhaseSubject();
        final Object other$studyPhaseSubject = other.getStudyPhaseSubject();
        if (this$studyPhaseSubject == null ? other$studyPhaseSubject != null
                : !this$studyPhaseSubject.equals(other$studyPhaseSubject)) {
            return false;
        }
        final Object this$shareUserIds = this.getShareUserIds();
        final Object other$shareUserIds = other.getShareUserIds();
        // Set equality ignores iteration order, so the same user ids in any order match.
        if (this$shareUserIds == null ? other$shareUserIds != null
                : !this$shareUserIds.equals(other$shareUserIds)) {
            return false;
        }
        final Object this$protocolOrderNo = this.getProtocolOrderNo();
        final Object other$protocolOrderNo = other.getProtocolOrderNo();
        if (this$protocolOrderNo == null ? other$protocolOrderNo != null
                : !this$protocolOrderNo.equals(other$protocolOrderNo)) {
            return false;
        }
        final Object this$companyTag = this.getCompanyTag();
        final Object other$companyTag = other.getCompanyTag();
        if (this$companyTag == null ? other$companyTag != null
                : !this$companyTag.equals(other$companyTag)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true for this class and any subclass; a subclass with extra fields would override it
     * to narrow equality.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof OrderAddReqDto;
    }

    /**
     * Combines the same fields equals compares, so equal objects get equal hashes. Starting from
     * 1, each step multiplies by 59 and adds the field's hash, or 43 for null; with totalAmount
     * null the first step gives 1 * 59 + 43 = 102. The int arithmetic wraps on overflow. Changing
     * a field, including through validateParam, changes the hash, so an instance must not be
     * changed while it is a hash set element or map key.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $totalAmount = this.getTotalAmount();
        result = result * PRIME + ($totalAmount == null ? 43 : $totalAmount.hashCode());
        final Object $discountAmount = this.getDiscountAmount();
        result = result * PRIME + ($discountAmount == null ? 43 : $discountAmount.hashCode());
        final Object $paidFrontAmount = this.getPaidFrontAmount();
        result = result * PRIME + ($paidFrontAmount == null ? 43 : $paidFrontAmount.hashCode());
        final Object $carriedAmount = this.getCarriedAmount();
        result = result * PRIME + ($carriedAmount == null ? 43 : $carriedAmount.hashCode());
        final Object $paidAmount = this.getPaidAmount();
        result = result * PRIME + ($paidAmount == null ? 43 : $paidAmount.hashCode());
        final Object $shouldPayAmount = this.getShouldPayAmount();
        result = result * PRIME + ($shouldPayAmount == null ? 43 : $shouldPayAmount.hashCode());
        final Object $isEffective = this.getIsEffective();
        result = result * PRIME + ($isEffective == null ? 43 : $isEffective.hashCode());
        final Object $salesId = this.getSalesId();
        result = result * PRIME + ($salesId == null ? 43 : $salesId.hashCode());
        final Object $performanceNodeId = this.getPerformanceNodeId();
        result = result * PRIME + ($performanceNodeId == null ? 43 : $performanceNodeId.hashCode());
        final Object $orderType = this.getOrderType();
        result = result * PRIME + ($orderType == null ? 43 : $orderType.hashCode());
        final Object $isSendWaitPayMessage = this.getIsSendWaitPayMessage();
        result = result * PRIME
                + ($isSendWaitPayMessage == null ? 43 : $isSendWaitPayMessage.hashCode());
        final Object $stayFee = this.getStayFee();
        result = result * PRIME + ($stayFee == null ? 43 : $stayFee.hashCode());
        final Object $signNodeId = this.getSignNodeId();
        result = result * PRIME + ($signNodeId == null ? 43 : $signNodeId.hashCode());
        final Object $courseCode = this.getCourseCode();
        result = result * PRIME + ($courseCode == null ? 43 : $courseCode.hashCode());
        final Object $positionId = this.getPositionId();
        result = result * PRIME + ($positionId == null ? 43 : $positionId.hashCode());
        final Object $discountDtos = this.getDiscountDtos();
        result = result * PRIME + ($discountDtos == null ? 43 : $discountDtos.hashCode());
        final Object $qualifierDto = this.getQualifierDto();
        result = result * PRIME + ($qualifierDto == null ? 43 : $qualifierDto.hashCode());
        final Object $studentDto = this.getStudentDto();
        result = result * PRIME + ($studentDto == null ? 43 : $studentDto.hashCode());
        final Object $originOrderNo = this.getOriginOrderNo();
        result = result * PRIME + ($originOrderNo == null ? 43 : $originOrderNo.hashCode());
        final Object $agentMerchant = this.getAgentMerchant();
        result = result * PRIME + ($agentMerchant == null ? 43 : $agentMerchant.hashCode());
        final Object $remark = this.getRemark();
        result = result * PRIME + ($remark == null ? 43 : $remark.hashCode());
        final Object $attachmentUrl = this.getAttachmentUrl();
        result = result * PRIME + ($attachmentUrl == null ? 43 : $attachmentUrl.hashCode());
        final Object $attachmentName = this.getAttachmentName();
        result = result * PRIME + ($attachmentName == null ? 43 : $attachmentName.hashCode());
        final Object $studyPhaseSubject = this.getStudyPhaseSubject();
        result = result * PRIME + ($studyPhaseSubject == null ? 43 : $studyPhaseSubject.hashCode());
        final Object $shareUserIds = this.getShareUserIds();
        result = result * PRIME + ($shareUserIds == null ? 43 : $shareUserIds.hashCode());
        final Object $protocolOrderNo = this.getProtocolOrderNo();
        result = result * PRIME + ($protocolOrderNo == null ? 43 : $protocolOrderNo.hashCode());
        final Object $companyTag = this.getCompanyTag();
        result = result * PRIME + ($companyTag == null ? 43 : $companyTag.hashCode());
        return result;
    }

    /**
     * Lists every field through its getter; nested DTOs and collections print through their own
     * toString.
     */
    @Override
    public String toString() {
        return "OrderAddReqDto(courseCode=" + this.getCourseCode() + ", positionId="
                + this.getPositionId() + ", discountDtos=" + this.getDiscountDtos()
                + ", qualifierDto=" + this.getQualifierDto() + ", studentDto="
                + this.getStudentDto() + ", totalAmount=" + this.getTotalAmount()
                + ", discountAmount=" + this.getDiscountAmount() + ", paidFrontAmount="
                + this.getPaidFrontAmount() + ", carriedAmount=" + this.getCarriedAmount()
                + ", paidAmount=" + this.getPaidAmount() + ", shouldPayAmount="
                + this.getShouldPayAmount() + ", originOrderNo=" + this.getOriginOrderNo()
                + ", isEffective=" + this.getIsEffective() + ", salesId=" + this.getSalesId()
                + ", performanceNodeId=" + this.getPerformanceNodeId() + ", agentMerchant="
                + this.getAgentMerchant() + ", remark=" + this.getRemark() + ", orderType="
                + this.getOrderType() + ", isSendWaitPayMessage="
                + this.getIsSendWaitPayMessage() + ", attachmentUrl=" + this.getAttachmentUrl()
                + ", attachmentName=" + this.getAttachmentName() + ", stayFee="
                + this.getStayFee() + ", studyPhaseSubject=" + this.getStudyPhaseSubject()
                + ", shareUserIds=" + this.getShareUserIds() + ", protocolOrderNo="
                + this.getProtocolOrderNo() + ", signNodeId=" + this.getSignNodeId()
                + ", companyTag=" + this.getCompanyTag() + ")";
    }

}
