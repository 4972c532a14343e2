package cn.mirevo.trade.sal.refund.service.impl;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.dal.adjust.mapper.AdjustRecordMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.ProtocolMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.sal.common.service.CommonService;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundListExportRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundRespDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.utils.BaseUtils;
import com.kuaike.scrm.common.service.ScrmUserService;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class OrderRefundServiceImpl implements OrderRefundService {

	@Resource
	private OrderRefundMapper orderRefundMapper;
	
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
	private ExamTypeMapper examTypeMapper;
	
	@Resource
	private AdjustRecordMapper adjustRecordMapper;

	@Resource
	private ScrmUserService scrmUserService;

	@Resource
	private CommonService commonService;
	
	/**
	 * 构建退款单列表结果集
	 */
	private List<OrderRefundRespDto> buildOrderRefundListResult(List<OrderRefund> orderRefunds, String corpId) {

		Set<Long> userIds = Sets.newHashSet();
		userIds.addAll(orderRefunds.stream().map(OrderRefund::getCreateBy).collect(Collectors.toSet()));
		userIds.addAll(orderRefunds.stream().map(OrderRefund::getSalesId).collect(Collectors.toSet()));

		Map<Long, String> userId2NameMap = null;
		try {
			userId2NameMap = scrmUserService.getNameByIds(userIds);
		} catch (Exception ex) {
			log.error("调用scrm getNameByIds接口发生异常:", ex);
		}

		Map<String, String> protocolCode2NameMap = protocolMapper.getCodeNameMap();

		Set<Long> orderIds = orderRefunds.stream().map(OrderRefund::getOrderId).collect(Collectors.toSet());
		List<OrderCourse> orderCourses = orderCourseMapper.queryListByCorpIdAndOrderIds(corpId, orderIds);
		Map<Long, OrderCourse> orderId2OrderCourseMap = orderCourses.stream().collect(Collectors.toMap(OrderCourse::getOrderId, Function.identity()));
		
		Set<Long> courseIds = orderCourses.stream().map(OrderCourse::getCourseId).collect(Collectors.toSet());
		List<Course> courses = courseMapper.selectByIds(corpId, courseIds);
		Map<Long, Course> courseId2CourseMap = courses.stream().collect(Collectors.toMap(Course::getId, Function.identity()));
		
		Set<Long> productIds = orderCourses.stream().map(OrderCourse::getProductId).collect(Collectors.toSet());
		List<Product> products = productMapper.selectByIds(corpId, productIds);
		Map<Long, Product> productId2ProductMap = products.stream().collect(Collectors.toMap(Product::getId, Function.identity()));
		
		Set<Long> studentIds = orderRefunds.stream().map(OrderRefund::getStudentId).collect(Collectors.toSet());
		List<Student> students = studentMapper.selectByIds(studentIds);
		Map<Long, Student> studentId2StudentMap = students.stream().collect(Collectors.toMap(Student::getId, Function.identity()));
		
		List<String> orderRefundNos = orderRefunds.stream().map(OrderRefund::getRefundNo).collect(Collectors.toList());
		List<String> adjustedRefundNos = adjustRecordMapper.selectRefundNosByOrderRefundNos(orderRefundNos);
		
		// 根据bizId获取校验是否脱敏标签,默认为是
		boolean isNeedMaskMobile = true;
		if (CollectionUtils.isNotEmpty(students)) {
			isNeedMaskMobile = commonService.isNeedMaskMobile(students.get(0).getBizId());
		}

		List<OrderRefundRespDto> orderRefundRespDtos = Lists.newArrayList();
		for (OrderRefund orderRefund : orderRefunds) {
			OrderRefundRespDto orderRefundRespDto = new OrderRefundRespDto();
			orderRefundRespDtos.add(orderRefundRespDto);
			orderRefundRespDto.setRefundNo(orderRefund.getRefundNo());
			orderRefundRespDto.setOrderNo(orderRefund.getOrderNo());
			orderRefundRespDto.setTuitionFee(orderRefund.getTotalAmount() + orderRefund.getStayFee());
			orderRefundRespDto.setDiscountAmount(orderRefund.getDiscountAmount());
			orderRefundRespDto.setPaidAmount(orderRefund.getPaidAmount());
			orderRefundRespDto.setRefundReason(orderRefund.getRefundReason());
			
			if (MapUtils.isNotEmpty(protocolCode2NameMap)) {
				orderRefundRespDto.setProtocolTypeName(protocolCode2NameMap.get(orderRefund.getProtocolCode()));
			}
			if (MapUtils.isNotEmpty(studentId2StudentMap)) {
				Student student = studentId2StudentMap.get(orderRefund.getStudentId());
				if (Objects.nonNull(student)) {
					orderRefundRespDto.setStudentName(student.getStudentName());
					orderRefundRespDto.setMobile(student.getMobile());
					if (isNeedMaskMobile) {
						orderRefundRespDto.setMobile(BaseUtils.maskMobile(student.getMobile()));
					}
				}
			}
			// 查询课程&产品信息
			OrderCourse orderCourse = orderId2OrderCourseMap.get(orderRefund.getOrderId());
			if (Objects.nonNull(orderCourse)){
				Course course = courseId2CourseMap.get(orderCourse.getCourseId());
				if (Objects.nonNull(course)){
					orderRefundRespDto.setCourseName(course.getCourseName());
					orderRefundRespDto.setCourseStartDate(course.getStartDate());
					orderRefundRespDto.setCourseEndDate(course.getEndDate());
				}
				Product product = productId2ProductMap.get(orderCourse.getProductId());
				if (Objects.nonNull(product)){
					orderRefundRespDto.setDays(product.getDays());
					orderRefundRespDto.setNights(product.getNights());
				}
			}
			orderRefundRespDto.setRefundAmount(orderRefund.getRefundAmount());
			orderRefundRespDto.setRefundWay(orderRefund.getRefundWay());
			RefundWayEnum refundWayEnum = RefundWayEnum.get(orderRefund.getRefundWay());
			if (Objects.nonNull(refundWayEnum)) {
				orderRefundRespDto.setRefundWayDesc(refundWayEnum.getDesc());
			}
			orderRefundRespDto.setRefundType(orderRefund.getRefundType());
			RefundTypeEnum refundTypeEnum = RefundTypeEnum.get(orderRefund.getRefundType());
			if (Objects.nonNull(refundTypeEnum)) {
				orderRefundRespDto.setRefundTypeDesc(refundTypeEnum.getDesc());
			}
			orderRefundRespDto.setApproveNo(orderRefund.getApproveNo());
			orderRefundRespDto.setApproveStatus(orderRefund.getApproveStatus());
			ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(orderRefund.getApproveStatus());
			if (Objects.nonNull(approveStatusEnum)) {
				orderRefundRespDto.setApproveStatusDesc(approveStatusEnum.getDesc());
			}
			orderRefundRespDto.setPaymentStatus(orderRefund.getPaymentStatus());
			PaymentStatusEnum paymentStatusEnum = PaymentStatusEnum.get(orderRefund.getPaymentStatus());
			if (Objects.nonNull(paymentStatusEnum)){
				orderRefundRespDto.setPaymentStatusDesc(paymentStatusEnum.getDesc());
			}
			orderRefundRespDto.setRemark(orderRefund.getRemark());
			if (MapUtils.isNotEmpty(userId2NameMap)) {
				orderRefundRespDto.setSalesName(userId2NameMap.get(orderRefund.getSalesId()));
				orderRefundRespDto.setCreatorName(userId2NameMap.get(orderRefund.getCreateBy()));
			}
			orderRefundRespDto.setCreateTime(orderRefund.getCreateTime());
			orderRefundRespDto.setIsNeedModAccount(orderRefund.getIsNeedModAccount());
			orderRefundRespDto.setFailReason(orderRefund.getFailReason());
			
			// 只有打款状态是已完成，并且没有被调课过才可以调课
			if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == orderRefund.getPaymentStatus().intValue()) {
				if (CollectionUtils.isNotEmpty(adjustedRefundNos) && 
						adjustedRefundNos.contains(orderRefund.getRefundNo())) {
					// 被调课过
					orderRefundRespDto.setIsCanAdjust(NumberUtils.INTEGER_ZERO);
				} else {
					orderRefundRespDto.setIsCanAdjust(NumberUtils.INTEGER_ONE);
				}
			} else {
				orderRefundRespDto.setIsCanAdjust(NumberUtils.INTEGER_ZERO);
			}
			
			orderRefundRespDto.setRefundTransfer(orderRefund.getRefundTransfer());
		}
		return orderRefundRespDtos;
	}

	/**
	 * 构建退款单导出结果集
	 */
	private List<OrderRefundListExportRespDto> buildOrderRefundListExportResult(List<OrderRefund> orderRefunds, String corpId) {
		Set<Long> userIds = Sets.newHashSet();
		userIds.addAll(orderRefunds.stream().map(OrderRefund::getCreateBy).collect(Collectors.toSet()));
		userIds.addAll(orderRefunds.stream().map(OrderRefund::getSalesId).collect(Collectors.toSet()));

		Map<Long, String> userId2NameMap = null;
		try {
			userId2NameMap = scrmUserService.getNameByIds(userIds);
		} catch (Exception ex) {
			log.error("调用scrm getNameByIds接口发生异常:", ex);
		}

		Map<String, String> protocolCode2NameMap = protocolMapper.getCodeNameMap();

		Set<Long> orderIds = orderRefunds.stream().map(OrderRefund::getOrderId).collect(Collectors.toSet());
		List<OrderCourse> orderCourses = orderCourseMapper.queryListByCorpIdAndOrderIds(corpId, orderIds);
		Map<Long, OrderCourse> orderId2OrderCourseMap = orderCourses.stream().collect(Collectors.toMap(OrderCourse::getOrderId, Function.identity()));
		
		Set<Long> courseIds = orderCourses.stream().map(OrderCourse::getCourseId).collect(Collectors.toSet());
		List<Course> courses = courseMapper.selectByIds(corpId, courseIds);
		Map<Long, Course> courseId2CourseMap = courses.stream().collect(Collectors.toMap(Course::getId, Function.identity()));
		
		Set<Long> productIds = orderCourses.stream().map(OrderCourse::getProductId).collect(Collectors.toSet());
		List<Product> products = productMapper.selectByIds(corpId, productIds);
		Map<Long, Product> productId2ProductMap = products.stream().collect(Collectors.toMap(Product::getId, Function.identity()));
	
		Set<String> examTypeCodes = products.stream().map(Product::getExamTypeCode).collect(Collectors.toSet());
		Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
		
		
		Set<Long> studentIds = orderRefunds.stream().map(OrderRefund::getStudentId).collect(Collectors.toSet());
		List<Student> students = studentMapper.selectByIds(studentIds);
		Map<Long, Student> studentId2StudentMap = students.stream().collect(Collectors.toMap(Student::getId, Function.identity()));

		//根据bizId查询账号是否被标脱敏,默认为是
		boolean isNeedMaskMobile = true;
		if (CollectionUtils.isNotEmpty(students)) {
			isNeedMaskMobile = commonService.isNeedMaskMobile(students.get(0).getBizId());
		}

		List<OrderRefundListExportRespDto> orderRefundRespDtos = Lists.newArrayList();
		for (OrderRefund orderRefund : orderRefunds) {
			OrderRefundListExportRespDto orderRefundRespDto = new OrderRefundListExportRespDto();
			orderRefundRespDtos.add(orderRefundRespDto);
			orderRefundRespDto.setRefundNo(orderRefund.getRefundNo());
			orderRefundRespDto.setOrderNo(orderRefund.getOrderNo());
			orderRefundRespDto.setRefundReason(orderRefund.getRefundReason());
			orderRefundRespDto.setTuitionFee(BigDecimal.valueOf(orderRefund.getTotalAmount() / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
			orderRefundRespDto.setDiscountAmount(BigDecimal.valueOf(orderRefund.getDiscountAmount() / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
			orderRefundRespDto.setPaidAmount(BigDecimal.valueOf(orderRefund.getPaidAmount() / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
			orderRefundRespDto.setRefundAmount(BigDecimal.valueOf(orderRefund.getRefundAmount() / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
			orderRefundRespDto.setCreateTime(DateUtil.dateToDateString(orderRefund.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
			if (MapUtils.isNotEmpty(protocolCode2NameMap)) {
				orderRefundRespDto.setProtocolTypeName(protocolCode2NameMap.get(orderRefund.getProtocolCode()));
			}
			if (MapUtils.isNotEmpty(studentId2StudentMap)) {
				Student student = studentId2StudentMap.get(orderRefund.getStudentId());
				if (Objects.nonNull(student)) {
					orderRefundRespDto.setStudentName(student.getStudentName());
					orderRefundRespDto.setMobile(student.getMobile());
					if (isNeedMaskMobile) {
						orderRefundRespDto.setMobile(BaseUtils.maskMobile(student.getMobile()));
					}
				}
			} 
			// 查询课程&产品信息
			OrderCourse orderCourse = orderId2OrderCourseMap.get(orderRefund.getOrderId());
			if (Objects.nonNull(orderCourse)) {
				Course course = courseId2CourseMap.get(orderCourse.getCourseId());
				if (Objects.nonNull(course)) {
					orderRefundRespDto.setCourseName(course.getCourseName());
					orderRefundRespDto.setCourseStartDate(DateUtil.dateToDateString(course.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
					orderRefundRespDto.setCourseEndDate(DateUtil.dateToDateString(course.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
				}
				Product product = productId2ProductMap.get(orderCourse.getProductId());
				if (Objects.nonNull(product)) {
					orderRefundRespDto.setDays(product.getDays());
					orderRefundRespDto.setNights(product.getNights());
					orderRefundRespDto.setExamTypeName(examTypeCode2NameMap.get(product.getExamTypeCode()));
				}
			}
			RefundWayEnum refundWayEnum = RefundWayEnum.get(orderRefund.getRefundWay());
			if (Objects.nonNull(refundWayEnum)) {
				orderRefundRespDto.setRefundWayDesc(refundWayEnum.getDesc());
			}
			
			RefundTypeEnum refundTypeEnum = RefundTypeEnum.get(orderRefund.getRefundType());
			if (Objects.nonNull(refundTypeEnum)) {
				orderRefundRespDto.setRefundTypeDesc(refundTypeEnum.getDesc());
			}
			ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(orderRefund.getApproveStatus());
			if (Objects.nonNull(approveStatusEnum)) {
				orderRefundRespDto.setApproveStatusDesc(approveStatusEnum.getDesc());
			}
			PaymentStatusEnum paymentStatusEnum = PaymentStatusEnum.get(orderRefund.getPaymentStatus());
			if (Objects.nonNull(paymentStatusEnum)) {
				orderRefundRespDto.setPaymentStatusDesc(paymentStatusEnum.getDesc());
			}
			orderRefundRespDto.setRemark(orderRefund.getRemark());
			if (MapUtils.isNotEmpty(userId2NameMap)) {
				orderRefundRespDto.setSalesName(userId2NameMap.get(orderRefund.getSalesId()));
				orderRefundRespDto.setSalesNodeName(orderRefund.getSalesNodeName());
				orderRefundRespDto.setCreatorName(userId2NameMap.get(orderRefund.getCreateBy()));
			}
			orderRefundRespDto.setFailReason(orderRefund.getFailReason());
		}
		return orderRefundRespDtos;
	}

	private void handleRefundAuditPassEvent(String refundNo) {
		// 幂等控制：只有打款状态为待打款，才允许处理退款审核通过事件
		log.info("handleRefundAuditPassEvent,refundNo:{}", refundNo);
		OrderRefund orderRefund = orderRefundMapper.selectByRefundNo(refundNo);
		if(Objects.isNull(orderRefund)) {
			log.warn("根据refundNo:{}未查询到记录", refundNo);
			return;
		}
		
		Integer paymentStatus = orderRefund.getPaymentStatus();
		if(PaymentStatusEnum.WAIT_PAYMENT.getValue() != paymentStatus.intValue()) {
			log.warn("退款单refundNo:{}的打款状态为:{},放弃处理", refundNo, paymentStatus);
			return;
		}
		
		orderRefundMapper.updatePaymentStatus(PaymentStatusEnum.ON_PAYMENT.getValue(), null, NumberUtils.LONG_MINUS_ONE, orderRefund.getId());
	}
}
