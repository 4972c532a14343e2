package cn.mirevo.trade.sal.refund.service.impl;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.CorpProtocolMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.ProductTypeMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.refund.dto.OrderRefundRecordListQuery;
import cn.mirevo.trade.dal.refund.dto.OrderRefundRecordListQueryResult;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentDetailMapper;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundRecordListReqDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundRecordExportRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundRecrodListRespDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;

import com.alibaba.excel.EasyExcel;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OrderRefundServiceImpl implements OrderRefundService {

    @Resource
    private StudentMapper studentMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private ExamTypeMapper examTypeMapper;
    @Resource
    private UserRoleCommonService userRoleCommonService;
    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private UserBizUnitService userBizUnitService;
    @Resource
    private RefundPaymentDetailMapper refundPaymentDetailMapper;
    @Resource
    private ProductTypeMapper productTypeMapper;
    @Resource
    private CorpProtocolMapper corpProtocolMapper;
    @Resource
    private BizUnitMapper bizUnitMapper;

    @Override
    public List<OrderRefundRecrodListRespDto> refundRecordList(OrderRefundRecordListReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        OrderRefundRecordListQuery query = reqDto.toQuery(currentUser.getCorpId());
        // 设置需要的数据权限属性
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(
                currentUser.getBizId(), currentUser.getId());
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        query.setManageUserIds(manageUserIds);
        query.setBizUnitCodes(bizUnitCodes);
        int count = refundPaymentDetailMapper.selectCountByQuery(query);
        if (reqDto.getPageDto() != null) {
            reqDto.getPageDto().setCount(count);
        }
        if (count < 1) {
            return Collections.emptyList(); // 提前返回减少子不必要的Sql查询
        }

        List<OrderRefundRecordListQueryResult> list = refundPaymentDetailMapper.refundRecordList(query);
        log.info("query refund record list: {}", query);
        return buildRefundRecordList(currentUser, list);
    }

    @Override
    public void exportRefundRecord(OrderRefundRecordListReqDto reqDto, HttpServletRequest request,
                                   HttpServletResponse response) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        OrderRefundRecordListQuery query = reqDto.toQuery(currentUser.getCorpId());
        log.info("export refund record userid:{}, name: {}", currentUser.getId(),
                currentUser.getName());
        // 设置需要的数据权限属性
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(
                currentUser.getBizId(), currentUser.getId());
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        query.setManageUserIds(manageUserIds);
        query.setBizUnitCodes(bizUnitCodes);
        query.setOffset(null); // 导出不分页
        List<OrderRefundRecordListQueryResult> refundRecordListQueryResult = refundPaymentDetailMapper.
                refundRecordList(query);
        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "课程退款单" + "_" + formatDateStr;
        String sheetName = "课程退款单";
        List<OrderRefundRecordExportRespDto> respDtos = buildExportRefundRecord(currentUser,
                refundRecordListQueryResult);
        try {
            response.setContentType("application/vnd.ms-excel");
            response.setCharacterEncoding("utf-8");
            fileName = URLEncoder.encode(fileName + ".xlsx", "UTF-8");
            response.setHeader("Content-disposition", "attachment;filename=" + fileName);
            EasyExcel.write(response.getOutputStream(), OrderRefundRecordExportRespDto.class).
                    sheet(sheetName).doWrite(respDtos);
        } catch (Exception e) {
            log.error("export refund record list, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "导出课程退款单出错");
        }
    }

    @Override
    public Long queryRefundRecordAmount(OrderRefundRecordListReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        OrderRefundRecordListQuery query = reqDto.toQuery(currentUser.getCorpId());
        // 设置需要的数据权限属性
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(
                currentUser.getBizId(), currentUser.getId());
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        query.setManageUserIds(manageUserIds);
        query.setBizUnitCodes(bizUnitCodes);
        query.setOffset(null); // 统计不分页
        return refundPaymentDetailMapper.queryRefundRecordAmount(query);
    }

    /**
     * 构建退款记录列表传输对象
     *
     * @param currentUserInfo           当前用户信息
     * @param refundRecordListQueryResult 查询结果
     * @return 退款记录列表传输对象
     */
    private List<OrderRefundRecrodListRespDto> buildRefundRecordList(
            CurrentUserInfo currentUserInfo,
            List<OrderRefundRecordListQueryResult> refundRecordListQueryResult) {
        Set<Long> productIds = new HashSet<>();
        Set<Long> courseIds = new HashSet<>();
        Set<Long> studentIds = new HashSet<>();
        Set<Long> userIds = new HashSet<>();
        Set<String> examTypeCodes = new HashSet<>();

        for (OrderRefundRecordListQueryResult r : refundRecordListQueryResult) {
            productIds.add(r.getProductId());
            courseIds.add(r.getCourseId());
            studentIds.add(r.getStudentId());
            Optional.ofNullable(r.getSalesId()).ifPresent(e -> userIds.add(e));
        }

        // 查询用到的关联对象，学生，产品，课程, 销售
        List<Student> students = studentMapper.selectByIds(studentIds);
        Map<Long, Student> studentMap = students.stream()
                .collect(Collectors.toMap(Student::getId, Function.identity()));

        Map<Long, String> salesMap = scrmUserService.getNameByIds(userIds);
        // 产品
        String corpId = currentUserInfo.getCorpId();
        List<Product> products = productMapper.selectByIds(corpId, productIds);
        examTypeCodes = products.stream().map(Product::getExamTypeCode).collect(Collectors.toSet());
        Map<Long, Product> productMap = products.stream()
                .collect(Collectors.toMap(Product::getId, Function.identity()));

        // 商品类型
        Map<String, String> productTypeCode2NameMap = productTypeMapper.queryCodeAndNameByCorpId(corpId);
        // 协议
        Map<String, String> protocolCode2NameMap = corpProtocolMapper.selectCodeAndNameByCorpId(corpId);
        // 业务单元
        Map<String, String> bizUnitCode2NameMap = bizUnitMapper.queryCodeAndNameByCorpId(corpId);

        List<Course> courses = courseMapper.selectByIds(corpId, courseIds);
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
        Map<Long, Course> courseMap = courses.stream()
                .collect(Collectors.toMap(Course::getId, Function.identity()));

        List<OrderRefundRecrodListRespDto> respDtos = new ArrayList<>(refundRecordListQueryResult.size());
        for (OrderRefundRecordListQueryResult r : refundRecordListQueryResult) {
            OrderRefundRecrodListRespDto respDto = new OrderRefundRecrodListRespDto();
            BeanUtils.copyProperties(r, respDto);
            respDto.setStudentName(studentMap.get(r.getStudentId()).getStudentName());
            respDto.setRemainAmount(r.getTotalAmount() + r.getStayFee() - r.getDiscountAmount() - r.getPaidAmount());

            // 已支付的订单尾款为0
            if (r.getPayStatus().intValue() == PayStatusEnum.PAID.getValue()) {
                respDto.setRemainAmount(NumberUtils.LONG_ZERO);
            }
            if (Objects.nonNull(r.getSalesId())) {
                respDto.setSalesName(salesMap.get(r.getSalesId()));
            }

            Product product = productMap.get(r.getProductId());
            respDto.setBizUnitCode(product.getBizUnitCode());
            respDto.setBizUnitName(bizUnitCode2NameMap.get(product.getBizUnitCode()));
            respDto.setProductTypeName(productTypeCode2NameMap.get(product.getProductTypeCode()));
            respDto.setProtocolName(protocolCode2NameMap.get(r.getProtocolCode()));
            respDto.setProductName(product.getName());
            respDto.setCourseName(courseMap.get(r.getCourseId()).getCourseName());
            respDto.setExamTypeName(examTypeCode2NameMap.get(product.getExamTypeCode()));
            respDto.setTotalAmount(respDto.getTotalAmount() - r.getDiscountAmount() + r.getStayFee());
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * 构建退款记录导出对象
     *
     * @param currentUserInfo           当前用户信息
     * @param refundRecordListQueryResult 查询结果
     * @return 退款记录导出列表
     */
    private List<OrderRefundRecordExportRespDto> buildExportRefundRecord(CurrentUserInfo currentUserInfo,
                                                                         List<OrderRefundRecordListQueryResult> refundRecordListQueryResult) {
        Set<Long> productIds = new HashSet<>();
        Set<Long> courseIds = new HashSet<>();
        Set<Long> studentIds = new HashSet<>();
        Set<Long> userIds = new HashSet<>();
        Set<String> examTypeCodes = new HashSet<>();

        for (OrderRefundRecordListQueryResult r : refundRecordListQueryResult) {
            productIds.add(r.getProductId());
            courseIds.add(r.getCourseId());
            studentIds.add(r.getStudentId());
            Optional.ofNullable(r.getSalesId()).ifPresent(e -> userIds.add(e));
        }

        // 查询用到的关联对象，学生，产品，课程, 销售
        List<Student> students = studentMapper.selectByIds(studentIds);
        Map<Long, Student> studentMap = students.stream()
                .collect(Collectors.toMap(Student::getId, Function.identity()));

        Map<Long, String> salesMap = scrmUserService.getNameByIds(userIds);
        // 产品
        String corpId = currentUserInfo.getCorpId();
        List<Product> products = productMapper.selectByIds(corpId, productIds);
        examTypeCodes = products.stream().map(Product::getExamTypeCode).collect(Collectors.toSet());
        Map<Long, Product> productMap = products.stream()
                .collect(Collectors.toMap(Product::getId, Function.identity()));

        // 商品类型
        Map<String, String> productTypeCode2NameMap = productTypeMapper.queryCodeAndNameByCorpId(corpId);
        // 协议
        Map<String, String> protocolCode2NameMap = corpProtocolMapper.selectCodeAndNameByCorpId(corpId);
        // 业务单元
        Map<String, String> bizUnitCode2NameMap = bizUnitMapper.queryCodeAndNameByCorpId(corpId);

        List<Course> courses = courseMapper.selectByIds(corpId, courseIds);
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
        Map<Long, Course> courseMap = courses.stream()
                .collect(Collectors.toMap(Course::getId, Function.identity()));

        List<OrderRefundRecordExportRespDto> respDtos = new ArrayList<>(refundRecordListQueryResult.size());
        for (OrderRefundRecordListQueryResult r : refundRecordListQueryResult) {
            OrderRefundRecordExportRespDto respDto = new OrderRefundRecordExportRespDto();
            BeanUtils.copyProperties(r, respDto);
            respDto.setStudentName(studentMap.get(r.getStudentId()).getStudentName());
            // 已支付的订单尾款为0
            if (r.getPayStatus().intValue() == PayStatusEnum.PAID.getValue()) {
                respDto.setRemainAmount(NumberUtils.LONG_ZERO.floatValue());
            }
            if (Objects.nonNull(r.getSalesId())) {
                respDto.setSalesName(salesMap.get(r.getSalesId()));
            }

            Product product = productMap.get(r.getProductId());
            respDto.setBizUnitName(bizUnitCode2NameMap.get(product.getBizUnitCode()));
            respDto.setProductTypeName(productTypeCode2NameMap.get(product.getProductTypeCode()));
            respDto.setProtocolName(protocolCode2NameMap.get(r.getProtocolCode()));
            respDto.setProductName(product.getName());
            respDto.setCourseName(courseMap.get(r.getCourseId()).getCourseName());
            respDto.setCreateTime(DateUtil.dateToDateString(r.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
            respDto.setExamTypeName(examTypeCode2NameMap.get(product.getExamTypeCode()));
            if (r.getRefundType() != null) {
                respDto.setRefundTypeStr(RefundTypeEnum.get(r.getRefundType()).getDesc());
            }
            // 金额除以10000并保留两位小数
            if (r.getPayStatus().intValue() != PayStatusEnum.PAID.getValue()) {
                respDto.setRemainAmount(BigDecimal.valueOf((r.getTotalAmount() - r.getDiscountAmount() - r.getPaidAmount()) / 10000F).
                        setScale(2, BigDecimal.ROUND_HALF_DOWN)
                        .floatValue());
            }
            respDto.setTotalAmount(
                    BigDecimal.valueOf((r.getTotalAmount() - r.getDiscountAmount() + r.getStayFee()) / 10000F).
                    setScale(2, BigDecimal.ROUND_HALF_DOWN)
                    .floatValue());
            respDto.setDiscountAmount(BigDecimal.valueOf(r.getDiscountAmount() / 10000F).
                    setScale(2, BigDecimal.ROUND_HALF_DOWN)
                    .floatValue());
            respDto.setRefundAmount(BigDecimal.valueOf(r.getRefundAmount() / 10000F).setScale(2, BigDecimal.ROUND_HALF_DOWN)
                    .floatValue());
            respDto.setPaidAmount(BigDecimal.valueOf(r.getPaidAmount() / 10000F).setScale(2, BigDecimal.ROUND_HALF_DOWN)
                    .floatValue());
            respDto.setRefundAmount(BigDecimal.valueOf(r.getRefundAmount() / 10000F)
                    .setScale(2, BigDecimal.ROUND_HALF_DOWN)
                    .floatValue());
            respDtos.add(respDto);
        }
        return respDtos;
    }


}
