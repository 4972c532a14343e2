package cn.mirevo.trade.sal.refund.service.impl;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.pay.business.service.PayInnerCertService;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.adjust.mapper.AdjustRecordMapper;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.CorpProtocolMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.common.mapper.PayChannelMapper;
import cn.mirevo.trade.dal.common.mapper.PaySettingMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.common.mapper.ProductTypeMapper;
import cn.mirevo.trade.dal.common.mapper.ProtocolMapper;
import cn.mirevo.trade.dal.course.mapper.CgroupCourseMapper;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.discount.mapper.DiscountMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseScoreMapper;
import cn.mirevo.trade.dal.order.mapper.OrderExtensionMapper;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.OrderRefundScoreMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentDetailMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentRecordMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundToHistoryOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.common.service.CommonService;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.finance.service.FinanceService;
import cn.mirevo.trade.sal.order.service.OrderProductProtocolRuleService;
import cn.mirevo.trade.sal.order.service.OrderProtocolRuleService;
import cn.mirevo.trade.sal.order.service.OrderService;
import cn.mirevo.trade.sal.order.service.PayService;
import cn.mirevo.trade.sal.order.service.ScoreService;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.trade.sal.product.service.ProductProtocolRuleService;
import cn.mirevo.trade.sal.refund.dto.req.RefundAmountReqDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import cn.mirevo.trade.sal.refund.service.RefundPaymentService;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.WwMaterialApi;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.ScrmRemindService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class OrderRefundServiceImpl implements OrderRefundService {
    private static final Logger log = LoggerFactory.getLogger(OrderRefundServiceImpl.class);
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private DiscountMapper discountMapper;
    @Resource
    private PayRecordMapper payRecordMapper;
    @Resource
    private OrderRefundMapper orderRefundMapper;
    @Resource
    private OrderForDiscountMapper orderForDiscountMapper;
    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    @Resource
    private StudentMapper studentMapper;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private ProtocolMapper protocolMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private RefundPaymentRecordMapper refundPaymentRecordMapper;
    @Resource
    private PaySettingMapper paySettingMapper;
    @Resource
    private ExamTypeMapper examTypeMapper;
    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;
    @Resource
    private AdjustRecordMapper adjustRecordMapper;
    @Resource
    private RefundToHistoryOrderMapper refundToHistoryOrderMapper;
    @Resource
    private OrderService orderService;
    @Resource
    private ApproveTokenService approveTokenService;
    @Resource
    private IdGen idGen;
    @Resource
    private OaApi oaApi;
    @Resource
    private RedisDistributedLock distributedLock;
    @Resource
    private UserRoleCommonService userRoleCommonService;
    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private RefundPaymentService refundPaymentService;
    @Resource
    private CommonService commonService;
    @Resource
    private FinanceService financeService;
    @Resource
    private PayInnerCertService payInnerCertService;
    @Resource
    private UserBizUnitService userBizUnitService;
    @Resource
    private PayService payService;
    @Resource
    private RefundPaymentDetailMapper refundPaymentDetailMapper;
    @Resource
    private ProductTypeMapper productTypeMapper;
    @Resource
    private CorpProtocolMapper corpProtocolMapper;
    @Resource
    private BizUnitMapper bizUnitMapper;
    @Resource
    private WwMaterialApi mediaApi;
    @Resource
    private CcCustomerEventService ccCustomerEventService;
    @Resource
    private ClassService classService;
    @Resource
    private ClassCourseOrderMapper classCourseOrderMapper;
    @Autowired
    private ScoreService scoreService;
    @Resource
    private OrderCourseScoreMapper orderCourseScoreMapper;
    @Resource
    private OrderRefundScoreMapper orderRefundScoreMapper;
    @Autowired
    private ProductProtocolRuleService productProtocolRuleService;
    @Autowired
    private OrderProtocolRuleService orderProtocolRuleService;
    @Autowired
    private OrderProtocolRuleMapper orderProtocolRuleMapper;
    @Autowired
    private ScrmRemindService scrmRemindService;
    @Resource
    private OrderExtensionMapper orderExtensionMapper;
    @Resource
    private CgroupCourseMapper cgroupCourseMapper;
    private final String[] REFUND_FAILED_REMIND_STR = {"【退款失败提醒】你提交的退款申请支付失败，请关注。 \n 退款编号：{0}  \n 失败原因：{1} \n"};
    private static final Set<String> START_ROLES = Sets.newHashSet("课程顾问（分校）",
            "课程顾问（总部）", "营销主管", "分校校长");
    @Value("${permission.prefix}")
    private String permissionPrefix;
    @Resource
    private CcCustomerOrderService ccCustomerOrderService;
    @Resource
    private PayChannelMapper payChannelMapper;
    @Resource
    private PositionMapper positionMapper;
    @Resource
    private OrderProductProtocolRuleService orderProductProtocolRuleService;

    private static final List<Long> NO_NEED_REDUCE_DISCOUNT_PROTOCOL_RULE_IDS = Lists.newArrayList(45L, 180L, 139L, 199L, 191L, 159L);

    @Override
    public Boolean isCanProtocolRefund(StrIdDto reqDto, Long protocolRuleId) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("isCanProtocolRefund, reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        String orderNo = reqDto.getId();
        Preconditions.checkArgument(StringUtils.isNotBlank(orderNo), "订单编号不能为空");
        Order order = orderMapper.selectByCode(userInfo.getCorpId(), orderNo);
        if (Objects.isNull(order)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "订单编号不合法");
        }
        if (!ProtocolCodeEnum.hasRule(order.getProtocolCode())) {
            return false;
        }
        // 获取当前订单的当前规则信息
        ProductProtocolRuleRespDto productProtocolRuleRespDto = orderService.currentRule(orderNo, protocolRuleId);
        log.info("currentRule,orderNo:{}, productProtocolRuleRespDto:{}", orderNo, productProtocolRuleRespDto);

        if (Objects.isNull(productProtocolRuleRespDto)) {
            return false;
        }
        return ActionEnum.refund.name().equals(productProtocolRuleRespDto.getAction());
    }

    /**
     * 获取退款金额
     *
     * @param reqDto 参数
     * @return 金额
     */
    @Override
    public Long getRefundAmount(RefundAmountReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("getRefundAmount,params:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        Order order = orderMapper.selectByCode(userInfo.getCorpId(), reqDto.getOrderNo());
        if (Objects.isNull(order)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "订单编号不合法");
        }
        if (RefundTypeEnum.isProtocol(reqDto.getRefundType())) {
            StrIdDto strIdDto = new StrIdDto();
            strIdDto.setId(reqDto.getOrderNo());
            ProductProtocolRuleRespDto productProtocolRuleRespDto = orderService.currentRule(reqDto.getOrderNo(),
                    reqDto.getProtocolRuleId());
            if (productProtocolRuleRespDto == null || productProtocolRuleRespDto.getAmount() == null) {
                return 0L;
            }
            long refundAmount = productProtocolRuleRespDto.getAmount() - order.getDiscountAmount();//按照规则退款金额-优惠金额
            if (reqDto.getProtocolRuleId() != null && NO_NEED_REDUCE_DISCOUNT_PROTOCOL_RULE_IDS.contains(reqDto.getProtocolRuleId())) {
                // 这些协议规则退款无需扣减优惠金额
                refundAmount = productProtocolRuleRespDto.getAmount();
            }
            log.info("refundAmount res: {}", refundAmount);
            return refundAmount >= 0 ? refundAmount : 0;
        } else {
            return order.getPaidAmount() - order.getPriceSpreadAmount();
        }
    }

}
