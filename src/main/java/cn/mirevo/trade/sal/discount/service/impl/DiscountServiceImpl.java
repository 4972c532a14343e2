/*
 * Manages discount records for the signed-in user's corp: listing them with display labels,
 * creating and editing them together with their scope rows, student bindings, child records and
 * share rows, toggling them on or off, and working out per-discount amounts for an order. Create
 * and edit each run in one transaction that writes the main Discount row first, because every
 * dependent row keys on its id. For the special type they end by submitting an approval request
 * through OaApi, so a failed submission rolls back every write made before it. A component
 * discount is stored as a parent row plus one child row per condition whose pid is the parent id,
 * and list, detail and edit find the children by that pid. updateDiscountStatus walks each corp's
 * discounts in id order and resets their status from the validity window.
 */
package cn.mirevo.trade.sal.discount.service.impl;

import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.CommonStatusEnum;
import cn.mirevo.trade.common.enums.DiscountStatusEnum;
import cn.mirevo.trade.common.enums.DiscountTypeEnum;
import cn.mirevo.trade.common.enums.DiscountWayEnum;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.common.enums.OldStudentTypeEnum;
import cn.mirevo.trade.common.enums.OrgTypeEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.common.utils.DownloadUtils;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.dal.common.entity.BizUnit;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.discount.dto.ComponentConditionDto;
import cn.mirevo.trade.dal.discount.dto.DiscountQueryCondition;
import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.dal.discount.entity.DiscountApplyScope;
import cn.mirevo.trade.dal.discount.entity.DiscountConditionStudent;
import cn.mirevo.trade.dal.discount.entity.DiscountShare;
import cn.mirevo.trade.dal.discount.mapper.DiscountApplyScopeMapper;
import cn.mirevo.trade.dal.discount.mapper.DiscountConditionStudentMapper;
import cn.mirevo.trade.dal.discount.mapper.DiscountMapper;
import cn.mirevo.trade.dal.discount.mapper.DiscountShareMapper;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.entity.ProductSpec;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.product.mapper.ProductSpecMapper;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.discount.dto.DiscountDto;
import cn.mirevo.trade.sal.discount.dto.req.ComponentDiscountCondition;
import cn.mirevo.trade.sal.discount.dto.req.DiscountAddReqDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountDetailReqDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountEnableDisableReqDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountForOrderDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountListReqDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountModReqDto;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountDetailRespDto;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountIdAndAmountDto;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountListForAddOrderReqDto;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountListRespDto;
import cn.mirevo.trade.sal.discount.enums.DiscountApplyTypeEnum;
import cn.mirevo.trade.sal.discount.service.DiscountCheckService;
import cn.mirevo.trade.sal.discount.service.DiscountService;
import cn.mirevo.trade.sal.product.req.ProductSpecReqDto;
import cn.mirevo.trade.sal.product.resp.ProductListRespDto;
import cn.mirevo.trade.sal.product.resp.ProductSpecRespDto;
import cn.mirevo.trade.sal.product.service.ProductService;
import cn.mirevo.trade.sal.product.service.ProductSpecService;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.WwMaterialApi;
import cn.mirevo.wework.sdk.api.req.ApplyData;
import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.ApproveFile;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.api.req.NodeApprover;
import cn.mirevo.wework.sdk.api.req.SummaryInfoReq;
import cn.mirevo.wework.sdk.api.req.SummaryReq;
import cn.mirevo.wework.sdk.entity.material.UploadMaterialResult;
import cn.mirevo.wework.sdk.entity.oa.ApplyEventResp;
import cn.mirevo.wework.sdk.entity.oa.Control;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import cn.mirevo.wework.sdk.entity.oa.Value;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.dto.resp.IdAndNameDto;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmRoleService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DiscountServiceImpl implements DiscountService {

    private static final Logger log = LoggerFactory.getLogger(DiscountServiceImpl.class);
    @Autowired
    private DiscountMapper discountMapper;
    @Autowired
    private DiscountApplyScopeMapper applyScopeMapper;
    @Autowired
    private DiscountConditionStudentMapper discountConditionStudentMapper;
    @Autowired
    private ProductSpecMapper productSpecMapper;
    @Autowired
    private ProductMapper productMapper;
    @Autowired
    private CourseMapper courseMapper;
    @Autowired
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    @Autowired
    private DiscountApplyScopeMapper discountApplyScopeMapper;
    @Autowired
    private BizUnitMapper bizUnitMapper;
    @Autowired
    private OrderForDiscountMapper orderForDiscountMapper;
    @Resource
    private ExamTypeMapper examTypeMapper;

    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private ScrmBizService scrmBizService;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private ApproveTokenService approveTokenService;
    @Autowired
    private ProductSpecService productSpecService;
    @Autowired
    private ProductService productService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private ScrmRoleService scrmRoleService;
    @Resource
    private DiscountShareMapper discountShareMapper;

    @Autowired
    private IdGen idGen;
    @Autowired
    private OaApi oaApi;
    @Resource
    private WwMaterialApi mediaApi;
    @Autowired
    private DiscountCheckService discountCheckService;
    @Resource
    private UserBizUnitService userBizUnitService;

    /**
     * Role names that may create or edit the special type; add and mod compare them by exact
     * string against the current role's name, so a renamed role no longer matches.
     */
    private static final List<String> COURSE_CONSULTANT_ROLES = Lists.newArrayList(
            "课程顾问（分校）", "课程顾问（总部）", "营销主管");

    /**
     * Types a branch-school role may create; only checkAndGetIsNeedApprove reads this set.
     */
    private static final Set<Integer> BRANCH_SCHOOL_DISCOUNT_TYPE_IDS = Sets.newHashSet(
            DiscountTypeEnum.SPECIAL_DISCOUNT.getValue(), DiscountTypeEnum.OTHER_DISCOUNT.getValue(),
            DiscountTypeEnum.COMPONENT_DISCOUNT.getValue(), DiscountTypeEnum.ACTIVITY_DISCOUNT.getValue());

    /**
     * 满额优惠，特殊优惠，需要关联特定学生信息，即手机号和姓名
     */
    private static final Set<Integer> SPECIFIC_STUDENT_DISCOUNT_TYPE_IDS = Sets.newHashSet(
            DiscountTypeEnum.FULL_AMOUNT.getValue(), DiscountTypeEnum.SPECIAL_DISCOUNT.getValue());

    /**
     * 优惠列表
     */
    @Override
    public List<DiscountListRespDto> list(DiscountListReqDto reqDto) {
        // Narrows the query by three caller-specific inputs: the users the caller manages, the ids
        // of discounts shared with the caller, and the caller's biz unit codes. The total count is
        // queried only when the page has rows, so an empty page returns before the request's count
        // is set. A null order context is passed on, so buildDiscountList sets no isCanSelect
        // flags for this listing.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("discount list,params:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        Set<Long> manageUserIds = null;
        // A failed managed-user lookup ends the call with an empty list instead of an error;
        // buildDiscountList later calls contains on this set, so it has to be non-null when it
        // gets there.
        try {
            manageUserIds = userRoleCommonService.getManageUserIds();
        } catch (Exception ex) {
            log.error("调用scrm的获取用户:{}管辖的用户接口失败:", userInfo.getId(), ex);
            return Collections.emptyList();
        }
        String corpId = userInfo.getCorpId();
        DiscountQueryCondition queryCondition = reqDto.buildQueryCondition(corpId, manageUserIds);
        // 共享给该用户的优惠id
        List<Long> shareIds = discountShareMapper.queryDiscountIdsByShareUserId(userInfo.getId());
        queryCondition.setShareIds(shareIds);
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(userInfo.getBizId(), userInfo.getId());
        queryCondition.setBizUnitCodes(bizUnitCodes);
        queryCondition.setUserId(userInfo.getId());
        List<Discount> discounts = discountMapper.selectListByQueryCondition(queryCondition);
        if (CollectionUtils.isEmpty(discounts)) {
            log.info("根据查queryCondition:{}未查询到记录", queryCondition);
            return Collections.emptyList();
        }
        // Same condition as the page query, so the count and the rows agree as long as nothing
        // changes between the two calls.
        int count = discountMapper.selectCountByQueryCondition(queryCondition);
        reqDto.getPageDto().setCount(count);
        return buildDiscountList(userInfo.getId(), corpId, discounts, null, manageUserIds);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void add(DiscountAddReqDto reqDto) {
        // Steps run in a fixed order: request validation, the role gate, existence checks for
        // products, courses and the biz unit, then all inserts, and the approval submission last.
        // Any exception, including one thrown inside applyEvent, rolls back every insert because
        // of rollbackFor = Exception.class.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("add discount, params:{}, operatorId:{}, curRole:{}", reqDto, userInfo.getId(), userInfo.getCurRole());
        // 1. 请求参数校验
        reqDto.validateParams();

        // 2. 获取当前登录用户的角色权限信息
        // 特殊优惠审批，只能由【课程顾问（分校）】/【课程顾问（总部）】/ 营销主管 角色用户申请创建
        boolean isNeedApprove = false;
        // Only the special type requires approval, and only the roles in COURSE_CONSULTANT_ROLES
        // may create it. Every other type needs the role's org type from scrmRoleService to be set
        // and different from 2: org type 1 passes, while null or 2 throws before anything is
        // written.
        if (DiscountTypeEnum.SPECIAL_DISCOUNT.getValue() == reqDto.getType()) {
            if (!COURSE_CONSULTANT_ROLES.contains(userInfo.getCurRole().getRoleName())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                        "特殊优惠只能由【课程顾问（分校）】/【课程顾问（总部）】/营销主管 角色用户申请创建");
            }
            isNeedApprove = true;
        } else {
            Integer orgType = scrmRoleService.getRoleOrgTypeByRoleName(userInfo.getCorpId(), userInfo.getCurRole().getRoleName());
            // 如果角色没有设置部门类型，或者部门类型为2，则不允许添加非特殊优惠类型的优惠
            if (Objects.isNull(orgType) || NumberUtils.INTEGER_TWO.equals(orgType)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前角色无权限新建该类型的优惠");
            }
        }

        // 3. 数据校验
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        // Each map is null when the request sends no codes. They throw only when codes were sent
        // and none resolve, so sending two product codes of which one exists passes with a
        // one-entry map, and only that product gets a scope row.
        Map<String, Long> productCode2IdMap = checkAndGetProductMap(corpId, reqDto);
        Map<String, Long> courseCode2IdMap = checkAndGetCourseMap(corpId, reqDto);

        // Read before any write. It may be null here and is used only when isNeedApprove is true,
        // inside applyEvent.
        FlowTemplateDetail templateDetail = flowTemplateDetailMapper.getByCorpIdAndTemplateType(userInfo.getCorpId(), FlowTemplateTypeEnum.DISCOUNT.getValue());
        String weworkUserId = userInfo.getWeworkUserId();
        // 项目不存在
        BizUnit bizUnit = bizUnitMapper.selectByCorpIdAndCode(corpId, reqDto.getBizUnitCode());
        if (Objects.isNull(bizUnit)) {
            log.warn("根据corpId:{},bizUnitCode:{}未查询到记录", corpId, reqDto.getBizUnitCode());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "所选项目不存在");
        }
        if (CommonStatusEnum.DISABLED.getValue() == bizUnit.getStatus()) {
            log.warn("项目bizUnitCode:{}已被禁用", reqDto.getBizUnitCode());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "所选项目已被禁用");
        }
        // 4. 数据更新和插入
        // 4.1 优惠信息
        Discount discount = new Discount();
        // The Discount is new and has no id, so buildDiscount also fills the creation-only
        // defaults: number, creator, enabled flag, zero sale count.
        buildDiscount(discount, reqDto, userInfo, isNeedApprove);
        discountMapper.insertSelective(discount);
        // The id produced by insertSelective becomes the foreign key of the student binding, the
        // scope rows, the component children and the share rows below, so the insert must come
        // first.
        Long discountId = discount.getId();

        // 满额优惠和特殊优惠都需要指定学生信息（包括手机号，姓名）
        if (SPECIFIC_STUDENT_DISCOUNT_TYPE_IDS.contains(reqDto.getType())) {
            DiscountConditionStudent conditionStudent = buildDiscountConditionStudent(userInfo, discountId, reqDto);
            discountConditionStudentMapper.insert(conditionStudent);
        }

        // 4.2 产品规格适用范围
        addSaveProductSpecs(reqDto.getProductSpecs(), userInfo, discountId);

        // 4.3 校区适用范围
        addSaveBranchSchool(reqDto.getBranchSchoolIds(), userInfo, discountId);

        // 4.4 产品适用范围
        if (MapUtils.isNotEmpty(productCode2IdMap)) {
            addSaveProduct(productCode2IdMap, userInfo, discountId);
        }
        // 4.5 课程适用范围
        addSaveCourse(courseCode2IdMap, userInfo, discountId);
        // 优惠类型是组合优惠
        if (DiscountTypeEnum.COMPONENT_DISCOUNT.getValue() == reqDto.getType()) {
            // 4.6 为组合中的每个条件插入一条子优惠记录，pid指向该组合优惠
            for (ComponentDiscountCondition componentCondition : reqDto.getComponentConditions()) {
                // Each child starts as a property copy of the parent as just inserted, sharing biz
                // unit, way, amount, validity dates, status and approval status. Its id is then
                // cleared so insertSelective creates a new row, and it gets its own number, the
                // condition's type and text, and pid pointing at the parent. Two conditions, for
                // example an old-student one and a front-money one, produce two child rows.
                Discount subDiscount = new Discount();
                BeanUtils.copyProperties(discount, subDiscount);
                subDiscount.setId(null);
                subDiscount.setDiscountNo(idGen.getNum());
                subDiscount.setType(componentCondition.getType());
                subDiscount.setDiscountCondition(componentCondition.getCondition());
                subDiscount.setPid(discountId);
                // 该优惠不能进行审批流审批
                subDiscount.setApproveNo("");
                discountMapper.insertSelective(subDiscount);

                Long subDiscountId = subDiscount.getId();
                // A child of a student-bound type gets its own binding keyed on the child id, with
                // the mobile and name taken from that condition rather than from the top-level
                // request.
                if (SPECIFIC_STUDENT_DISCOUNT_TYPE_IDS.contains(componentCondition.getType())) {
                    DiscountConditionStudent conditionStudent = new DiscountConditionStudent();
                    conditionStudent.setBizId(userInfo.getBizId());
                    conditionStudent.setCorpId(corpId);
                    conditionStudent.setDiscountId(subDiscountId);
                    conditionStudent.setMobile(componentCondition.getMobile());
                    conditionStudent.setStudentName(componentCondition.getStudentName());
                    conditionStudent.setCreateBy(userId);
                    conditionStudent.setCreateTime(new Date());
                    conditionStudent.setUpdateBy(userId);
                    conditionStudent.setUpdateTime(new Date());
                    discountConditionStudentMapper.insert(conditionStudent);
                }
            }
        }
        //插入共享员工
        if (CollectionUtils.isNotEmpty(reqDto.getShareUserIds())) {
            // One share row per listed user id; a repeated id in the request gives a repeated row,
            // since nothing removes duplicates here.
            List<DiscountShare> discountShares = Lists.newArrayList();
            reqDto.getShareUserIds().forEach(shareUserId -> {
                DiscountShare discountShare = new DiscountShare();
                discountShare.setDiscountId(discountId);
                discountShare.setUserId(shareUserId);
                discountShare.setCreateTime(new Date());
                discountShares.add(discountShare);
            });
            discountShareMapper.batchInsert(discountShares);
        }

        // 5. 特殊优惠发起微信审批流（如果创建成功，则更新审批流编号，如果失败则抛出异常，事务回滚）
        if (isNeedApprove) {
            // Runs after every insert so that applyEvent can write the approval number and
            // in-approval status onto the stored row; if it throws, the whole transaction is
            // undone.
            applyEvent(discount, templateDetail, userInfo, weworkUserId, bizUnit.getBizUnitName(), reqDto);
        }
    }

    @Override
    public DiscountDetailRespDto detail(DiscountDetailReqDto reqDto) {
        // An unknown discount number yields an empty response object rather than an error.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("discountDetail,reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        // 1. 数据校验
        reqDto.validateParams();
        String corpId = userInfo.getCorpId();
        DiscountDetailRespDto discountDetailRespDto = new DiscountDetailRespDto();
        // 2. 优惠存在校验
        Discount discount = discountMapper.selectByDiscountNo(corpId, reqDto.getDiscountNo());
        if (Objects.isNull(discount)) {
            log.warn("根据discountNo:{}未查询到记录", reqDto.getDiscountNo());
            return discountDetailRespDto;
        }
        Long discountId = discount.getId();

        // Only FULL_AMOUNT and SPECIAL discounts carry a student binding, so the lookup is skipped
        // for other types and the response leaves mobile and name unset.
        DiscountConditionStudent discountConditionStudent = null;
        if (SPECIFIC_STUDENT_DISCOUNT_TYPE_IDS.contains(discount.getType())) {
            discountConditionStudent = discountConditionStudentMapper.selectByCorpIdAndDiscountId(corpId, discountId);
        }

        // 3. 查询并构建优惠、配置的数据
        // 3.1 查询校区、产品规格、产品的id，并归组
        List<DiscountApplyScope> discountApplyScopes = discountApplyScopeMapper.selectByCorpIdAndDiscountId(corpId, discountId);
        Map<Long, String> branchSchoolId2NameMap = null;
        List<ProductSpecRespDto> productSpecRespDtos = null;
        List<ProductListRespDto> productListRespDtos = null;
        if (CollectionUtils.isNotEmpty(discountApplyScopes)) {
            // Groups scope rows by kind, so rows of kinds BRANCH_SCHOOL, BRANCH_SCHOOL and PRODUCT
            // with ids 10, 11 and 7 become {BRANCH_SCHOOL: [10, 11], PRODUCT: [7]}, and each kind
            // is then resolved with a single call.
            Map<Integer, List<Long>> businessType2BusinessDataIdsMap = discountApplyScopes.stream().
                    collect(Collectors.groupingBy(DiscountApplyScope::getBusinessType,
                            Collectors.mapping(DiscountApplyScope::getBusinessDataId, Collectors.toList())));
            // 3.2 分别获取对应的数据
            for (Map.Entry<Integer, List<Long>> entry : businessType2BusinessDataIdsMap.entrySet()) {
                Integer businessType = entry.getKey();
                List<Long> businessDataIds = entry.getValue();
                DiscountApplyTypeEnum discountApplyTypeEnum = DiscountApplyTypeEnum.get(businessType);
                switch (discountApplyTypeEnum) {
                    // Only branch schools, product specs and products are loaded; COURSE scope
                    // rows fall to the default branch and do not appear in the detail response.
                    case BRANCH_SCHOOL:
                        branchSchoolId2NameMap = nodeService.getFullNameByIds(userInfo.getBizId(), businessDataIds);
                        break;
                    case PRODUCT_SPEC:
                        productSpecRespDtos = productSpecService.queryByIds(businessDataIds, userInfo.getCorpId());
                        break;
                    case PRODUCT:
                        productListRespDtos = productService.getByCorpIdAndProductIds(corpId, businessDataIds);
                        break;
                    default:
                        break;
                }
            }
        }
        // 3.3 查询优惠创建人/更新人的名字
        Set<Long> userIds = Sets.newHashSet();
        userIds.add(discount.getCreateBy());
        userIds.add(discount.getUpdateBy());
        Map<Long, String> userId2NamesMap = null;
        try {
            userId2NamesMap = scrmUserService.getNameByIds(userIds);
        } catch (Exception ex) {
            log.error("调用scrm获取用户名称接口异常:", ex);
        }
        // 3.4 构建返回结果
        discountDetailRespDto = buildDiscountDetailResult(discount, branchSchoolId2NameMap, productSpecRespDtos,
                productListRespDtos, discountConditionStudent, userId2NamesMap, corpId);
        // 优惠类型为组合优惠，返回每种优惠的配置
        if (DiscountTypeEnum.COMPONENT_DISCOUNT.getValue() == discount.getType()) {
            appendComponentConditions(discountDetailRespDto, discountId, corpId);
        }
        // The exam type name is resolved separately; when no match exists, both exam type fields
        // stay unset.
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(corpId, discount.getExamTypeCode());
        if (Objects.nonNull(examType)) {
            discountDetailRespDto.setExamTypeCode(examType.getExamTypeCode());
            discountDetailRespDto.setExamTypeName(examType.getExamTypeName());
        }
        return discountDetailRespDto;
    }

    /**
     * 编辑优惠
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void mod(DiscountModReqDto reqDto) {
        // Mirrors add, but starts from the stored row. It refuses rows that are in approval, and
        // for rows already used in sales it refuses changes to biz unit, type, way or amount.
        // Dependent rows are replaced by deleting them and inserting the new set, so the request
        // must carry the full desired scope, students, children and shares, not only the changed
        // parts.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("modDiscount,params:{}, operatorId:{}, curRole:{}", reqDto, userInfo.getId(), userInfo.getCurRole());
        // 1. 请求参数校验
        reqDto.validateParams();

        // 2. 获取当前登录用户的角色权限信息
        // 特殊优惠审批，只能由【课程顾问（分校）】/【课程顾问（总部）】/ 营销主管 角色用户申请创建
        boolean isNeedApprove = false;
        if (DiscountTypeEnum.SPECIAL_DISCOUNT.getValue() == reqDto.getType()) {
            if (!COURSE_CONSULTANT_ROLES.contains(userInfo.getCurRole().getRoleName())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                        "特殊优惠只能由【课程顾问（分校）】/【课程顾问（总部）】/ 营销主管 角色用户申请创建");
            }
            isNeedApprove = true;
        } else {
            Integer orgType = scrmRoleService.getRoleOrgTypeByRoleName(userInfo.getCorpId(), userInfo.getCurRole().getRoleName());
            // 如果角色没有设置部门类型，或者部门类型为2，则不允许编辑为非特殊优惠类型的优惠
            if (Objects.isNull(orgType) || NumberUtils.INTEGER_TWO.equals(orgType)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前角色无权限编辑该类型的优惠");
            }
        }

        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        // 3. 数据校验
        // 3.1 优惠是否存在，审批中的优惠不能编辑
        String discountNo = reqDto.getDiscountNo();
        Discount discount = discountMapper.selectByDiscountNo(corpId, discountNo);
        if (Objects.isNull(discount)) {
            log.warn("根据corpId:{},discountNo:{}未查询到记录", corpId, discountNo);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "优惠编号不合法");
        }
        Long discountId = discount.getId();
        log.info("discountNo:{}, approveNo:{}, approveStatus:{}",
                discountNo, discount.getApproveNo(), discount.getApproveStatus());
        // A row that is in approval cannot be edited, so its stored approval number stays tied to
        // the content that was submitted.
        if (discount.getApproveStatus() == ApproveStatusEnum.IN_APPROVAL.getValue()) {
            log.warn("优惠discountNo:{}的审批状态为审批中不能编辑", discountNo);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "审批中的优惠不能编辑");
        }

        // A positive sale count means orders already reference this discount. checkCanNotModFields
        // then requires the four fields that set the discount's value and ownership to be
        // unchanged.
        boolean isUsed = discount.getSaleCount() > 0;
        // 若已使用，则更改优惠所属项目 & 优惠类型 & 优惠方式 & 优惠值 均不能修改
        if (isUsed) {
            checkCanNotModFields(reqDto, discount);
        }
        // 3.2 产品/课程，是否存在
        Map<String, Long> productCode2IdMap = checkAndGetProductMap(corpId, reqDto);
        Map<String, Long> courseCode2IdMap = checkAndGetCourseMap(corpId, reqDto);
        // 3.3 当前用户是否已设置角色及角色的部门类型
        getAndCheckUserRoleOrgType(userInfo.getCurRole(), userInfo.getId());
        FlowTemplateDetail templateDetail = flowTemplateDetailMapper.getByCorpIdAndTemplateType(userInfo.getCorpId(),
                FlowTemplateTypeEnum.DISCOUNT.getValue());
        String weworkUserId = userInfo.getWeworkUserId();
        // 项目不存在
        BizUnit bizUnit = bizUnitMapper.selectByCorpIdAndCode(corpId, reqDto.getBizUnitCode());
        if (Objects.isNull(bizUnit)) {
            log.warn("根据corpId:{},bizUnitCode:{}未查询到记录", corpId, reqDto.getBizUnitCode());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "所选项目不存在");
        }
        if (CommonStatusEnum.DISABLED.getValue() == bizUnit.getStatus()) {
            log.warn("项目bizUnitCode:{}已被禁用", reqDto.getBizUnitCode());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "所选项目已被禁用");
        }

        // 4. 数据更新和删除，插入
        // 4.1 更新优惠信息
        buildDiscount(discount, reqDto, userInfo, isNeedApprove);
        // Writes every column of the row, not only the fields changed above.
        discountMapper.updateByPrimaryKey(discount);

        // 4.2 优惠指定学生信息 先删掉，再重新插入
        discountConditionStudentMapper.delByCorpIdAndDiscountId(corpId, discountId);
        if (SPECIFIC_STUDENT_DISCOUNT_TYPE_IDS.contains(reqDto.getType())) {
            DiscountConditionStudent conditionStudent = buildDiscountConditionStudent(userInfo, discountId, reqDto);
            discountConditionStudentMapper.insert(conditionStudent);
        }

        // 4.3 已勾选的产品规格/校区/产品/课程，删除后，重新插入
        discountApplyScopeMapper.delByCorpIdAndDiscountId(corpId, discountId);
        addSaveProductSpecs(reqDto.getProductSpecs(), userInfo, discountId);
        addSaveBranchSchool(reqDto.getBranchSchoolIds(), userInfo, discountId);
        addSaveProduct(productCode2IdMap, userInfo, discountId);
        addSaveCourse(courseCode2IdMap, userInfo, discountId);

        // 5. 若为组合优惠，先找到pid对应的子优惠记录id，删除这些子优惠记录和指定学生信息，再重新插入
        if (DiscountTypeEnum.COMPONENT_DISCOUNT.getValue() == reqDto.getType()) {
            // 查询pid等于该优惠id的所有子优惠的id
            List<Discount> discounts = discountMapper.selectByCorpIdAndPids(corpId, Lists.newArrayList(discountId));
            Set<Long> discountIds = discounts.stream().map(Discount::getId).collect(Collectors.toSet());
            // 删除子优惠及其指定学生信息
            if (CollectionUtils.isNotEmpty(discountIds)) {
                discountMapper.delByCorpIdAndDiscountIds(corpId, discountIds);
                discountConditionStudentMapper.delByCorpIdAndDiscountIds(corpId, discountIds);
            }
            for (ComponentDiscountCondition componentCondition : reqDto.getComponentConditions()) {
                Discount subDiscount = new Discount();
                BeanUtils.copyProperties(discount, subDiscount);
                subDiscount.setId(null);
                subDiscount.setDiscountNo(idGen.getNum());
                subDiscount.setType(componentCondition.getType());
                subDiscount.setDiscountCondition(componentCondition.getCondition());
                subDiscount.setPid(discountId);
                // 该优惠不能进行审批流审批
                subDiscount.setApproveNo("");
                discountMapper.insertSelective(subDiscount);

                Long subDiscountId = subDiscount.getId();
                if (SPECIFIC_STUDENT_DISCOUNT_TYPE_IDS.contains(componentCondition.getType())) {
                    DiscountConditionStudent conditionStudent = new DiscountConditionStudent();
                    conditionStudent.setBizId(userInfo.getBizId());
                    conditionStudent.setCorpId(corpId);
                    conditionStudent.setDiscountId(subDiscountId);
                    conditionStudent.setMobile(componentCondition.getMobile());
                    conditionStudent.setStudentName(componentCondition.getStudentName());
                    conditionStudent.setCreateBy(userId);
                    conditionStudent.setCreateTime(new Date());
                    conditionStudent.setUpdateBy(userId);
                    conditionStudent.setUpdateTime(new Date());
                    discountConditionStudentMapper.insert(conditionStudent);
                }
            }
        }
        // 共享员工，先删除再重新插入
        discountShareMapper.deleteByDiscountId(discountId);
        if (CollectionUtils.isNotEmpty(reqDto.getShareUserIds())) {
            List<DiscountShare> discountShares = Lists.newArrayList();
            reqDto.getShareUserIds().forEach(shareUserId -> {
                DiscountShare discountShare = new DiscountShare();
                discountShare.setDiscountId(discountId);
                discountShare.setUserId(shareUserId);
                discountShare.setCreateTime(new Date());
                discountShares.add(discountShare);
            });
            discountShareMapper.batchInsert(discountShares);
        }

        // 6. 特殊优惠发起微信审批流（如果创建成功，则更新审批流编号，如果失败则抛出异常，事务回滚）
        if (isNeedApprove) {
            applyEvent(discount, templateDetail, userInfo, weworkUserId, bizUnit.getBizUnitName(), reqDto);
        }
    }

    @Override
    public void enableOrDisable(DiscountEnableDisableReqDto reqDto) {
        // Toggles only the enabled flag and the updater fields. A missing discount, or a request
        // for the state the row already has, returns quietly without writing.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("enableOrDisable,params:{}, operatorId:{}", reqDto, userInfo.getId());
        // 参数校验
        reqDto.validateParams();
        String discountNo = reqDto.getDiscountNo();
        Integer isEnabled = reqDto.getIsEnabled();
        Discount discount = discountMapper.selectByDiscountNo(userInfo.getCorpId(), discountNo);
        // 优惠不存在
        if (Objects.isNull(discount)) {
            log.warn("根据corpId:{}, discountNo:{}未查询到记录", userInfo.getCorpId(), discountNo);
            return;
        }
        // 修改前后启用/禁用状态一致
        if (reqDto.getIsEnabled().equals(discount.getIsEnabled())) {
            log.warn("优惠discountNo:{}修改前后的启用/禁用状态都为:{}", discountNo, isEnabled);
            return;
        }
        discount.setIsEnabled(isEnabled);
        // 插入更新时间和更新人信息
        discount.setUpdateTime(new Date());
        discount.setUpdateBy(userInfo.getId());
        discountMapper.updateByPrimaryKey(discount);
    }

    /**
     * 更新优惠审批状态
     *
     * @param corpId   企微企业id
     * @param spNo     审批流编号
     * @param spStatus 审批状态
     */
    @Override
    public void updateApproveStatus(String corpId, String spNo, Integer spStatus) {
        // Sets the approval status of the corp's row whose approval number is spNo; the status
        // value is stored exactly as it is passed in.
        discountMapper.updateApproveStatus(spStatus, corpId, spNo);
    }

    @Override
    public void updateDiscountStatus() {
        // Pages through each corp's discounts by id and sorts them into two sets: those to mark as
        // no longer effective and those to mark as effective. Rows that fit neither rule keep
        // their current status. It does two bulk updates per page instead of one update per row.
        log.info("开始更新优惠审批状态...");
        long startTime = System.currentTimeMillis();
        List<String> corpIds = scrmBizService.getAllCorpIds();
        if (CollectionUtils.isNotEmpty(corpIds)) {
            for (String corpId : corpIds) {
                // maxId starts at 0 and moves to the last id of each page, and the loop ends when
                // a page comes back empty. It therefore depends on selectByCorpIdAndMaxId
                // returning rows past maxId in ascending id order.
                Long maxId = 0L;
                List<Discount> discounts = discountMapper.selectByCorpIdAndMaxId(corpId, maxId);
                while (CollectionUtils.isNotEmpty(discounts)) {
                    Set<Long> onEffectiveIds = Sets.newHashSet();
                    Set<Long> lostEffectiveIds = Sets.newHashSet();
                    for (Discount discount : discounts) {
                        maxId = discount.getId();
                        // With S = DateUtil.getStartTime() and E = DateUtil.getEndTime(): a row
                        // whose end is before S is lost; a row whose start is at or before S and
                        // whose end is at or after E is effective. A row starting after S, or
                        // ending between S and E, keeps its stored status.
                        if (discount.getValidateDateEnd().getTime() < DateUtil.getStartTime()) {
                            lostEffectiveIds.add(discount.getId());
                        } else if (discount.getValidateDateStart().getTime() <= DateUtil.getStartTime() &&
                                discount.getValidateDateEnd().getTime() >= DateUtil.getEndTime()) {
                            onEffectiveIds.add(discount.getId());
                        }
                    }

                    if (CollectionUtils.isNotEmpty(onEffectiveIds)) {
                        discountMapper.updateStatusByIds(onEffectiveIds, DiscountStatusEnum.ON_EFFECTIVE.getValue());
                    }

                    if (CollectionUtils.isNotEmpty(lostEffectiveIds)) {
                        discountMapper.updateStatusByIds(lostEffectiveIds, DiscountStatusEnum.LOST_EFFECTIVENESS.getValue());
                    }
                    discounts = discountMapper.selectByCorpIdAndMaxId(corpId, maxId);
                }
            }
        }
        log.info("更新优惠状态结束，耗时:{}ms", System.currentTimeMillis() - startTime);
    }

    @Override
    public Map<String, DiscountIdAndAmountDto> getDiscountIdAndAmount(String corpId, List<String> discountNos, Long totalAmount) {
        // Each requested number gets a result entry, in request order. An unknown number gets an
        // empty entry with no id or amount. The return is an empty map when the total or the list
        // is missing, or when no row matches.
        log.info("getDiscountIdAndAmount, discountNos:{}, totalAmount:{}", discountNos, totalAmount);
        if (Objects.isNull(totalAmount) || CollectionUtils.isEmpty(discountNos)) {
            log.warn("请求参数不合法");
            return Maps.newHashMap();
        }
        List<Discount> discounts = discountMapper.selectByCorpIdAndDiscountNos(corpId, discountNos);
        if (CollectionUtils.isEmpty(discounts)) {
            log.warn("根据corpId:{}, discountNos:{}未查询到记录", corpId, discountNos);
            return Maps.newHashMap();
        }
        // If two rows come back with the same discount number, Collectors.toMap throws
        // IllegalStateException.
        Map<String, Discount> discountNo2DiscountMap = discounts.stream().collect(Collectors.toMap(Discount::getDiscountNo, Functions.identity()));
        Map<String, DiscountIdAndAmountDto> result = Maps.newHashMap();
        // 价格，优惠后的剩余金额
        long restAmount = totalAmount;
        for (String discountNo : discountNos) {
            DiscountIdAndAmountDto discountIdAndAmountDto = new DiscountIdAndAmountDto();
            result.put(discountNo, discountIdAndAmountDto);
            Discount discount = discountNo2DiscountMap.get(discountNo);
            if (Objects.isNull(discount)) {
                log.warn("优惠编号:{}在系统中不存在", discountNo);
                continue;
            }
            discountIdAndAmountDto.setDiscountId(discount.getId());
            // 减
            if (DiscountWayEnum.AMOUNT.getValue() == discount.getWay()) {
                // A fixed-amount discount subtracts its stored amount. restAmount is not clamped
                // at zero, so an amount larger than what remains makes it negative.
                discountIdAndAmountDto.setDiscountAmount(discount.getAmount());
                restAmount -= discount.getAmount();
            } else {  // 打折
                // The stored amount is read against a base of 100000, and long division drops any
                // fraction. Example: totalAmount 100000, a first fixed discount of 20000 leaves
                // 80000; a second discount with amount 90000 gives (100000 − 90000) × 80000 /
                // 100000 = 8000, leaving 72000.
                long discountAmount = (100000L - discount.getAmount()) * restAmount / 100000L;
                discountIdAndAmountDto.setDiscountAmount(discountAmount);
                restAmount -= discountAmount;
            }
        }
        return result;
    }

    @Override
    public List<DiscountListRespDto> listForAddOrder(DiscountListForAddOrderReqDto reqDto) {
        // Same visibility rules as list, but uses the add-order query pair. It passes the order
        // context on, so buildDiscountList can flag discounts that fail their checks for this
        // order.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("discount list,params:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        Set<Long> manageUserIds = null;
        try {
            manageUserIds = userRoleCommonService.getManageUserIds();
        } catch (Exception ex) {
            log.error("调用scrm的获取用户:{}管辖的用户接口失败:", userInfo.getId(), ex);
            return Collections.emptyList();
        }
        String corpId = userInfo.getCorpId();
        DiscountQueryCondition queryCondition = reqDto.convert2DiscountQueryCondition(corpId, manageUserIds);
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(userInfo.getBizId(), userInfo.getId());
        queryCondition.setBizUnitCodes(bizUnitCodes);
        queryCondition.setUserId(userInfo.getId());
        List<Long> shareIds = discountShareMapper.queryDiscountIdsByShareUserId(userInfo.getId());
        queryCondition.setShareIds(shareIds);
        List<Discount> discounts = discountMapper.selectForAddOrderListByQueryCondition(queryCondition);
        if (CollectionUtils.isEmpty(discounts)) {
            log.info("根据查询queryCondition:{}未查询到记录", queryCondition);
            return Collections.emptyList();
        }
        int count = discountMapper.selectForAddOrderListCountByQueryCondition(queryCondition);
        reqDto.getPageDto().setCount(count);
        DiscountForOrderDto dto = new DiscountForOrderDto();
        // Copies the order fields (course code, mobile, position, admission number, interview
        // score) into the DTO that discountIdAndEnableMap reads.
        BeanUtils.copyProperties(reqDto, dto);
        return buildDiscountList(userInfo.getId(), corpId, discounts, dto, manageUserIds);
    }

    @Override
    public void plusOneSaleCount(String corpId, List<DiscountDto> discountDtos) {
        // Splits used discounts into two groups: those tied to an order-for-discount record are
        // marked as used, and the rest have their sale count incremented by number. An entry with
        // both an id and a number only updates the record.
        log.info("plusOneSaleCount,corpId:{}, discountDtos:{}", corpId, discountDtos);
        if (CollectionUtils.isEmpty(discountDtos)) {
            return;
        }
        Set<Long> orderForDiscountIds = Sets.newHashSet();
        Set<String> discountNos = Sets.newHashSet();
        for (DiscountDto discountDto : discountDtos) {
            // 关联了orderForDiscount记录的优惠
            if (Objects.nonNull(discountDto.getOrderForDiscountId()) &&
                    discountDto.getOrderForDiscountId() > 0) {
                orderForDiscountIds.add(discountDto.getOrderForDiscountId());
            } else {   // 其余按优惠编号处理
                discountNos.add(discountDto.getDiscountNo());
            }
        }
        // 将orderForDiscount记录标记为已使用
        if (CollectionUtils.isNotEmpty(orderForDiscountIds)) {
            orderForDiscountMapper.updateIsUsedByIds(NumberUtils.INTEGER_ONE, orderForDiscountIds);
        }
        // 按优惠编号累加销量
        if (CollectionUtils.isNotEmpty(discountNos)) {
            discountMapper.plusSaleCountByDiscountNos(corpId, discountNos);
        }
    }

    @Override
    public List<Discount> getByCorpIdAndDiscountNos(String corpId, List<String> discountNos) {
        return discountMapper.selectByCorpIdAndDiscountNos(corpId, discountNos);
    }

    @Override
    public List<IdAndNameDto> getComponentDiscountTypes() {
        // Returns, in the enum's declaration order, each DiscountTypeEnum whose isCanUseComponent
        // equals 1, as an id/name pair built from its value and description.
        DiscountTypeEnum[] discountTypeEnums = DiscountTypeEnum.values();
        List<IdAndNameDto> idAndNameDtos = Lists.newArrayList();
        for (DiscountTypeEnum discountTypeEnum : discountTypeEnums) {
            if (discountTypeEnum.getIsCanUseComponent() == NumberUtils.INTEGER_ONE.intValue()) {
                IdAndNameDto idAndNameDto = new IdAndNameDto();
                idAndNameDtos.add(idAndNameDto);
                idAndNameDto.setId((long) discountTypeEnum.getValue());
                idAndNameDto.setName(discountTypeEnum.getDesc());
            }
        }
        return idAndNameDtos;
    }

    /**
     * 产品相关的校验
     */
    private Map<String, Long> checkAndGetProductMap(String corpId, DiscountAddReqDto reqDto) {
        // Returns null when no product codes are sent, and a code-to-id map otherwise. It throws
        // only when none of the codes resolve, so codes that do not match are silently dropped.
        Map<String, Long> productCode2IdMap = null;
        if (reqDto.getProductCodes() != null && reqDto.getProductCodes().size() > 0) {
            productCode2IdMap = productMapper.queryCodeAndId(corpId, reqDto.getProductCodes());
            if (MapUtils.isEmpty(productCode2IdMap)) {
                log.warn("根据productCodes:{}未查询到产品", reqDto.getProductCodes());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "适用的产品不存在或已下架");
            }
        }
        return productCode2IdMap;
    }

    /**
     * Same contract as the product check, for course codes: null when none are sent, an error only
     * when none resolve.
     */
    private Map<String, Long> checkAndGetCourseMap(String corpId, DiscountAddReqDto reqDto) {
        Map<String, Long> courseCode2IdMap = null;
        if (CollectionUtils.isNotEmpty(reqDto.getCourseCodes())) {
            courseCode2IdMap = courseMapper.getCourseIdByCourseCodes(corpId, reqDto.getCourseCodes());
            if (MapUtils.isEmpty(courseCode2IdMap)) {
                log.warn("根据courseCodes:{}未查询到课程", reqDto.getCourseCodes());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "适用的课程不存在或已下架");
            }
        }
        return courseCode2IdMap;
    }

    /**
     * Throws when there is no current role or the role has no org type, so a non-null return is
     * guaranteed to callers.
     */
    private Integer getAndCheckUserRoleOrgType(UserRoleRespDto curRole, Long userId) {
        if (Objects.isNull(curRole)) {
            log.warn("当前用户未设置角色");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户未设置角色");
        }
        // 当前员工角色对应的部门类型
        Integer roleOrgType = scrmUserService.getUserRoleOrgType(curRole.getRoleId());
        if (Objects.isNull(roleOrgType)) {
            log.warn("用户id:{},角色id:{}未设置部门类型", userId, curRole.getRoleId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户对应的角色未设置部门类型");
        }
        return roleOrgType;
    }

    private boolean checkAndGetIsNeedApprove(String weworkUserId, FlowTemplateDetail templateDetail,
                                             Integer roleOrgType, String corpId, Integer type, Long userId) {
        // Only a branch-school org type needs approval. For that org type it also enforces the
        // allowed type set, a non-blank approval template and a non-blank wework user id, in that
        // order; every other org type returns false with no checks.
        boolean isNeedApprove = false;
        // 分校角色创建优惠需要走审批流，且只能创建特殊优惠、其他优惠、组合优惠、活动优惠
        if (OrgTypeEnum.BRANCH_SCHOOL.getValue() == roleOrgType) {
            isNeedApprove = true;
            if (!BRANCH_SCHOOL_DISCOUNT_TYPE_IDS.contains(type)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "分校只能创建特殊优惠/其他优惠/组合优惠");
            }
            if (Objects.isNull(templateDetail) || StringUtils.isBlank(templateDetail.getTemplateInfo())) {   // 模板信息为空，抛错提示
                log.warn("corpId:{},templateType:{}还未配置审批模板信息", corpId, FlowTemplateTypeEnum.DISCOUNT.getValue());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请先配置优惠审批模板信息");
            }
            if (StringUtils.isBlank(weworkUserId)) {     // 如果不是企微成员也抛错提醒
                log.warn("当前用户id:{}不是企微成员不能发起审批", userId);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户不是企微成员，不能发起审批");
            }
        }
        return isNeedApprove;
    }

    private void addSaveProductSpecs(Set<ProductSpecReqDto> productSpecReqDtos, CurrentUserInfo userInfo, Long discountId) {
        // The scope rows are built from the ids the ProductSpec objects hold after batchAddSave
        // returns. Because the ids are collected into a set, specs that end up with the same id
        // give one scope row.
        if (CollectionUtils.isNotEmpty(productSpecReqDtos)) {
            List<ProductSpec> productSpecs = buildProductSpecSets(productSpecReqDtos, userInfo);
            productSpecMapper.batchAddSave(productSpecs);
            Set<Long> productSpecIds = productSpecs.stream().map(ProductSpec::getId).collect(Collectors.toSet());
            List<DiscountApplyScope> applyScopes = buildDiscountApplyScopes(productSpecIds, discountId, userInfo,
                    DiscountApplyTypeEnum.PRODUCT_SPEC.getValue());
            applyScopeMapper.batchAddSave(applyScopes);
        }
    }

    private void addSaveBranchSchool(Set<Long> branchSchoolIds, CurrentUserInfo userInfo, Long discountId) {
        // Branch school ids are stored as they are, with no existence check against the node
        // service.
        if (CollectionUtils.isNotEmpty(branchSchoolIds)) {
            List<DiscountApplyScope> applyScopes = buildDiscountApplyScopes(branchSchoolIds, discountId, userInfo,
                    DiscountApplyTypeEnum.BRANCH_SCHOOL.getValue());
            applyScopeMapper.batchAddSave(applyScopes);
        }
    }

    private void addSaveProduct(Map<String, Long> productCode2IdMap, CurrentUserInfo userInfo, Long discountId) {
        // Only the map's values, the product ids, are stored; the codes are not kept. A null map
        // writes nothing.
        if (MapUtils.isNotEmpty(productCode2IdMap)) {
            List<DiscountApplyScope> applyScopes = buildDiscountApplyScopes(productCode2IdMap.values(), discountId, userInfo,
                    DiscountApplyTypeEnum.PRODUCT.getValue());
            applyScopeMapper.batchAddSave(applyScopes);
        }
    }

    private void addSaveCourse(Map<String, Long> courseCode2IdMap, CurrentUserInfo userInfo, Long discountId) {
        // Stores the resolved course ids as COURSE scope rows; a null map, meaning no codes were
        // sent, writes nothing.
        if (MapUtils.isNotEmpty(courseCode2IdMap)) {
            List<DiscountApplyScope> applyScopes = buildDiscountApplyScopes(courseCode2IdMap.values(), discountId, userInfo,
                    DiscountApplyTypeEnum.COURSE.getValue());
            applyScopeMapper.batchAddSave(applyScopes);
        }
    }

    private void buildDiscount(Discount discount, DiscountAddReqDto reqDto, CurrentUserInfo userInfo,
                               boolean isNeedApprove) {
        // A null id marks a new row, so these creation-only fields are set once and are never
        // reset by an edit.
        if (Objects.isNull(discount.getId())) {
            discount.setBizId(userInfo.getBizId());
            discount.setCorpId(userInfo.getCorpId());
            discount.setDiscountNo(idGen.getNum());
            discount.setCreateBy(userInfo.getId());
            discount.setCreateTime(new Date());
            discount.setIsDeleted(NumberUtils.INTEGER_ZERO);
            discount.setIsEnabled(NumberUtils.INTEGER_ONE);
            discount.setStatus(CommonStatusEnum.ENABLED.getValue());
            discount.setSaleCount(NumberUtils.INTEGER_ZERO);
        }
        discount.setBizUnitCode(reqDto.getBizUnitCode());
        discount.setName(reqDto.getDiscountName());
        discount.setStock(reqDto.getStock());
        discount.setType(reqDto.getType());
        // A blank condition is stored as an empty string rather than null.
        if (StringUtils.isNotBlank(reqDto.getCondition())) {
            discount.setDiscountCondition(reqDto.getCondition());
        } else {
            discount.setDiscountCondition("");
        }
        discount.setWay(reqDto.getWay());
        discount.setAmount(reqDto.getAmount());
        discount.setValidateDateStart(reqDto.getValidateDateStart());
        discount.setValidateDateEnd(reqDto.getValidateDateEnd());
        discount.setRemark(reqDto.getRemark());

        discount.setUpdateBy(userInfo.getId());
        discount.setUpdateTime(new Date());
        discount.setPid(NumberUtils.LONG_ZERO);
        // 保存的时候的状态
        if (reqDto.getValidateDateStart().getTime() <= DateUtil.getStartTime()
                && reqDto.getValidateDateEnd().getTime() >= DateUtil.getStartTime()) {
            discount.setStatus(DiscountStatusEnum.ON_EFFECTIVE.getValue());
        } else if (reqDto.getValidateDateStart().getTime() > DateUtil.getEndTime()) {
            discount.setStatus(DiscountStatusEnum.INEFFECTIVE.getValue());
        }
        // 优惠未审批
        discount.setApproveStatus(NumberUtils.INTEGER_ZERO);
        if (!isNeedApprove) {
            discount.setApproveNo("");
        }
        // applyAllCourse becomes 1 only when branch schools, product codes, course codes and
        // product specs are all empty; a single entry in any of them keeps it at 0.
        discount.setApplyAllCourse(NumberUtils.INTEGER_ZERO);
        if (CollectionUtils.isEmpty(reqDto.getBranchSchoolIds()) && CollectionUtils.isEmpty(reqDto.getProductCodes()) &&
                CollectionUtils.isEmpty(reqDto.getCourseCodes()) && CollectionUtils.isEmpty(reqDto.getProductSpecs())) {
            discount.setApplyAllCourse(NumberUtils.INTEGER_ONE);
        }
        // A blank attachment URL is stored as an empty string, which keeps applyEvent from trying
        // to upload anything.
        discount.setAttachmentUrl("");
        if(StringUtils.isNotBlank(reqDto.getAttachmentUrl())) {
            discount.setAttachmentUrl(reqDto.getAttachmentUrl());
        }
        discount.setExamTypeCode(reqDto.getExamTypeCode());
    }

    /**
     * 满额优惠和特殊优惠，都需要选择学生手机号
     */
    private DiscountConditionStudent buildDiscountConditionStudent(CurrentUserInfo userInfo, Long discountId,
                                                                   DiscountAddReqDto reqDto) {
        // Builds one student binding from the top-level request's mobile and name, with creator
        // and updater both set to the current user.
        DiscountConditionStudent conditionStudent = new DiscountConditionStudent();
        conditionStudent.setBizId(userInfo.getBizId());
        conditionStudent.setCorpId(userInfo.getCorpId());
        conditionStudent.setDiscountId(discountId);
        conditionStudent.setMobile(reqDto.getMobile());
        conditionStudent.setStudentName(reqDto.getStudentName());
        conditionStudent.setCreateBy(userInfo.getId());
        conditionStudent.setCreateTime(new Date());
        conditionStudent.setUpdateBy(userInfo.getId());
        conditionStudent.setUpdateTime(new Date());
        return conditionStudent;
    }

    private List<ProductSpec> buildProductSpecSets(Set<ProductSpecReqDto> productSpecReqDtos,
                                                   CurrentUserInfo userInfo) {
        // Copies each requested spec's matching properties onto a new ProductSpec and stamps corp,
        // biz, creator and one shared creation time. The list follows the set's iteration order.
        List<ProductSpec> productSpecs = Lists.newArrayListWithCapacity(productSpecReqDtos.size());
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        String corpId = userInfo.getCorpId();
        Date currentDate = new Date();
        for (ProductSpecReqDto productSpecReqDto : productSpecReqDtos) {
            ProductSpec productSpec = new ProductSpec();
            productSpecs.add(productSpec);
            BeanUtils.copyProperties(productSpecReqDto, productSpec);
            productSpec.setBizId(bizId);
            productSpec.setCorpId(corpId);
            productSpec.setCreateBy(userId);
            productSpec.setCreateTime(currentDate);
        }
        return productSpecs;
    }

    private List<DiscountApplyScope> buildDiscountApplyScopes(Collection<Long> productSpecIds,
                                                              Long discountId,
                                                              CurrentUserInfo userInfo, int applyType) {
        // Builds scope rows for any kind: the applyType argument decides whether the ids are
        // specs, branch schools, products or courses. An empty collection gives an empty list.
        List<DiscountApplyScope> scopes = Lists.newArrayListWithCapacity(productSpecIds.size());
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        for (Long productSpecId : productSpecIds) {
            DiscountApplyScope discountApplyScope = new DiscountApplyScope();
            scopes.add(discountApplyScope);
            discountApplyScope.setBizId(bizId);
            discountApplyScope.setCorpId(corpId);
            discountApplyScope.setDiscountId(discountId);
            discountApplyScope.setBusinessType(applyType);
            discountApplyScope.setBusinessDataId(productSpecId);
        }
        return scopes;
    }

    private DiscountDetailRespDto buildDiscountDetailResult(Discount discount,
                                                            Map<Long, String> branchSchoolId2NameMap,
                                                            List<ProductSpecRespDto> productSpecRespDtos,
                                                            List<ProductListRespDto> productListRespDtos,
                                                            DiscountConditionStudent discountConditionStudent,
                                                            Map<Long, String> userId2NamesMap, String corpId) {
        // Fills the response from the row and the data looked up beforehand, and does its own
        // lookups for the biz unit name and the share users' names.
        DiscountDetailRespDto respDto = new DiscountDetailRespDto();
        respDto.setDiscountNo(discount.getDiscountNo());
        respDto.setBizUnitCode(discount.getBizUnitCode());
        BizUnit bizUnit = bizUnitMapper.getByCorpIdAndBizUnitCode(corpId, discount.getBizUnitCode());
        if (Objects.nonNull(bizUnit)) {
            respDto.setBizUnitName(bizUnit.getBizUnitName());
        }
        respDto.setDiscountName(discount.getName());
        respDto.setType(discount.getType());
        respDto.setTypeDesc(DiscountTypeEnum.get(discount.getType()).getDesc());
        respDto.setValidateDateStart(discount.getValidateDateStart());
        respDto.setValidateDateEnd(discount.getValidateDateEnd());
        respDto.setStock(discount.getStock());
        respDto.setRemark(discount.getRemark());
        respDto.setCondition(discount.getDiscountCondition());
        if (Objects.nonNull(discountConditionStudent)) {
            respDto.setMobile(discountConditionStudent.getMobile());
            respDto.setStudentName(discountConditionStudent.getStudentName());
        }

        respDto.setWay(discount.getWay());
        respDto.setWayDesc(DiscountWayEnum.get(discount.getWay()).getDesc());
        respDto.setAmount(discount.getAmount());

        respDto.setApproveNo(discount.getApproveNo());
        ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(discount.getApproveStatus());
        if (Objects.nonNull(approveStatusEnum)) {
            respDto.setApproveStatus(discount.getApproveStatus());
            respDto.setApproveStatusDesc(approveStatusEnum.getDesc());
        }

        // Unlike the creator and updater lookup in detail, a failure here is not caught and ends
        // the detail call. A share user missing from the name map still appears, with a null name.
        List<Long> shareUserIds = discountShareMapper.queryUserIdsByDiscountId(discount.getId());
        Map<Long, String> shareUserId2Name = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(shareUserIds)) {
            Map<Long, String> user2NameMap = scrmUserService.getNameByIds(shareUserIds);
            shareUserIds.forEach(item -> shareUserId2Name.put(item, user2NameMap.get(item)));
        }
        respDto.setShareUserId2Name(shareUserId2Name);
        respDto.setIsEnabled(discount.getIsEnabled());
        respDto.setIsEnabledDesc(CommonStatusEnum.get(discount.getIsEnabled()).getDesc());
        respDto.setStatus(discount.getStatus());
        respDto.setStatusDesc(DiscountStatusEnum.get(discount.getStatus()).getDesc());
        respDto.setCreateTime(discount.getCreateTime());
        respDto.setUpdateTime(discount.getUpdateTime());

        if (MapUtils.isNotEmpty(userId2NamesMap)) {
            respDto.setCreatorName(userId2NamesMap.get(discount.getCreateBy()));
            respDto.setUpdaterName(userId2NamesMap.get(discount.getUpdateBy()));
        }
        // 子数据
        respDto.setProductSpecRespDtos(productSpecRespDtos);
        respDto.setProductListRespDtos(productListRespDtos);
        // Node full names are split on "-" and only the last segment is shown, so "A-B-C" displays
        // as "C". A blank full name leaves the name unset.
        if (MapUtils.isNotEmpty(branchSchoolId2NameMap)) {
            List<IdAndNameDto> branchSchools = Lists.newArrayListWithCapacity(branchSchoolId2NameMap.size());
            respDto.setBranchSchools(branchSchools);
            for (Map.Entry<Long, String> entry : branchSchoolId2NameMap.entrySet()) {
                IdAndNameDto idAndNameDto = new IdAndNameDto();
                branchSchools.add(idAndNameDto);
                idAndNameDto.setId(entry.getKey());
                String fullName = entry.getValue();
                if (StringUtils.isNotBlank(fullName)) {
                    String[] names = fullName.split("-");
                    idAndNameDto.setName(names[names.length - 1]);
                }
            }
        }
        // 优惠类型是老学员，返回老学员描述信息
        if (DiscountTypeEnum.OLD_STUDENT.getValue() == discount.getType()) {
            // For the old-student type the condition holds an integer code; text that is not a
            // number throws NumberFormatException, and an unknown code leaves conditionStr unset.
            int oldStudentType = Integer.parseInt(discount.getDiscountCondition());
            OldStudentTypeEnum oldStudentTypeEnum = OldStudentTypeEnum.get(oldStudentType);
            if (Objects.nonNull(oldStudentTypeEnum)) {
                respDto.setConditionStr(oldStudentTypeEnum.getDesc());
            }
        }
        respDto.setAttachmentUrl(discount.getAttachmentUrl());
        return respDto;
    }

    private List<DiscountListRespDto> buildDiscountList(Long userId, String corpId, List<Discount> discounts,
                                                        DiscountForOrderDto dto, Set<Long> managerUserIds) {
        // Turns discount rows into list items. Names, student bindings, component children and
        // share users are each looked up once for the whole page, then every row is filled from
        // those maps. A null dto means no per-order checks, so isCanSelect stays unset; otherwise
        // it is 0 for discounts that fail a check.
        Set<String> bizUnitCodes = discounts.stream()
                .map(Discount::getBizUnitCode).collect(Collectors.toSet());
        Map<String, String> bizUnitCode2NameMap = bizUnitMapper.queryCodeAndName(corpId, bizUnitCodes);

        Set<String> examTypeCodes = discounts.stream().map(Discount::getExamTypeCode).collect(Collectors.toSet());
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
        Set<Long> updaterIds = discounts.stream().map(Discount::getUpdateBy).collect(Collectors.toSet());
        Map<Long, String> updaterId2NameMap = null;
        try {
            // A failed updater-name lookup is logged and leaves every updater name unset instead
            // of failing the list.
            updaterId2NameMap = scrmUserService.getNameByIds(updaterIds);
        } catch (Exception ex) {
            log.error("调用scrmUserService.getNameByIds接口发生异常：", ex);
        }

        Set<Long> discountIds = discounts.stream().map(Discount::getId).collect(Collectors.toSet());
        List<DiscountConditionStudent> discountConditionStudents = discountConditionStudentMapper
                .selectByDiscountIds(corpId, discountIds);
        Map<Long, DiscountConditionStudent> discountId2StudentMap = null;
        if (CollectionUtils.isNotEmpty(discountConditionStudents)) {
            // Keyed by discount id, one binding per discount; two bindings for the same discount
            // make Collectors.toMap throw IllegalStateException.
            discountId2StudentMap = discountConditionStudents.stream()
                    .collect(Collectors.toMap(DiscountConditionStudent::getDiscountId, Functions.identity()));
        }
        // 所有组合优惠
        Set<Discount> componentDiscounts = discounts.stream()
                .filter(discount -> discount.getType().equals(DiscountTypeEnum.COMPONENT_DISCOUNT.getValue()))
                .collect(Collectors.toSet());
        Map<Long, List<Discount>> pid2DiscountsMap = null;
        if (CollectionUtils.isNotEmpty(componentDiscounts)) {
            Set<Long> componentDiscountIds = componentDiscounts.stream()
                    .map(Discount::getId).collect(Collectors.toSet());
            List<Discount> subDiscounts = discountMapper.selectByCorpIdAndPids(corpId, componentDiscountIds);
            // Children of every component discount on the page are fetched in one query and
            // grouped by their parent id.
            pid2DiscountsMap = subDiscounts.stream().collect(Collectors.groupingBy(Discount::getPid));
        }
        // 针对新建订单-选择优惠设置是否可用
        Map<Long, Integer> discountIdAndEnableMap = discountIdAndEnableMap(corpId, discounts, dto);

        List<DiscountShare> discountShares = discountShareMapper.queryUserIdsByDiscountIds(discountIds);
        // Map from each discount id to the set of user ids it is shared with; discounts with no
        // shares have no key.
        Map<Long, Set<Long>> discountId2UserIdsMap = discountShares.stream()
                .collect(Collectors.groupingBy(DiscountShare::getDiscountId,
                        Collectors.mapping(DiscountShare::getUserId, Collectors.toSet())));
        List<DiscountListRespDto> respDtos = Lists.newArrayList();
        for (Discount discount : discounts) {
            Long discountId = discount.getId();
            DiscountListRespDto discountListRespDto = new DiscountListRespDto();
            // The order detail may be shown when the discount's creator is among the caller's
            // managed users, or when the discount is shared with the caller.
            if (managerUserIds.contains(discount.getCreateBy()) ||
                    (CollectionUtils.isNotEmpty(discountId2UserIdsMap.get(discountId)) &&
                            discountId2UserIdsMap.get(discountId).contains(userId))) {
                discountListRespDto.setIsCanShowOrderDetail(1);
            }
            respDtos.add(discountListRespDto);
            discountListRespDto.setDiscountNo(discount.getDiscountNo());

            discountListRespDto.setBizUnitCode(discount.getBizUnitCode());
            if (MapUtils.isNotEmpty(bizUnitCode2NameMap) && bizUnitCode2NameMap.containsKey(discount.getBizUnitCode())) {
                discountListRespDto.setBizUnitName(bizUnitCode2NameMap.get(discount.getBizUnitCode()));
            }
            discountListRespDto.setDiscountName(discount.getName());

            DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discount.getType());
            discountListRespDto.setType(discount.getType());
            discountListRespDto.setTypeDesc(DiscountTypeEnum.get(discount.getType()).getDesc());

            if (discountTypeEnum.getValue() == DiscountTypeEnum.OLD_STUDENT.getValue()) {
                // 老学员对应的condition数据需要转换下
                int oldStudent = Integer.parseInt(discount.getDiscountCondition());
                discountListRespDto.setCondition(OldStudentTypeEnum.get(oldStudent).getDesc());
            } else if (discountTypeEnum.getValue() == DiscountTypeEnum.COMPONENT_DISCOUNT.getValue()) {
                // 拼接组合优惠内容
                if (MapUtils.isNotEmpty(pid2DiscountsMap) && pid2DiscountsMap.containsKey(discountId)) {
                    List<Discount> specSubDiscounts = pid2DiscountsMap.get(discountId);
                    boolean flag = false;
                    StringBuilder sb = new StringBuilder();
                    for (Discount dc : specSubDiscounts) {
                        DiscountTypeEnum subDiscountTypeEnum = DiscountTypeEnum.get(dc.getType());
                        if (flag) {
                            sb.append("；");
                        }
                        sb.append(subDiscountTypeEnum.getDesc()).append("：");
                        switch (subDiscountTypeEnum) {
                            case OLD_STUDENT:
                                int subOldStudentType = Integer.parseInt(dc.getDiscountCondition());
                                sb.append(OldStudentTypeEnum.get(subOldStudentType).getDesc());
                                break;
                            case FRONT_MONEY:
                                long frontMoney = Long.parseLong(dc.getDiscountCondition());
                                // The stored value is divided by 10000 and rounded to two places
                                // with the legacy rounding constant 5 (half-down), then printed as
                                // a float, which drops trailing zeros: 123400 gives "12.34" and
                                // 123000 gives "12.3".
                                String money = BigDecimal.valueOf(frontMoney / 10000.0F)
                                        .setScale(2, 5).floatValue() + "";
                                sb.append("¥").append(money);
                                // Puts back a trailing zero for values that are multiples of 1000:
                                // 123000 prints "12.30" and 150000 prints "15.00", while 123400
                                // stays "12.34".
                                if (frontMoney % 1000 == 0L) {
                                    sb.append("0");
                                }
                                break;
                            case FULL_PAYMENT:
                            case NUMBER_ONE_SCHOLAR:
                            case GROUP_DISCOUNT:
                                sb.append(dc.getDiscountCondition());
                                break;
                            case FULL_AMOUNT:
                            case SPECIAL_DISCOUNT:
                            case ACTIVITY_DISCOUNT:
                            case OTHER_DISCOUNT:
                                // Student-bound children show "name(mobile)" read from the child
                                // Discount row.
                                sb.append(dc.getStudentName()).append("(").append(dc.getMobile()).append(")");
                                break;
                            default:
                                break;
                        }
                        flag = true;
                    }
                    discountListRespDto.setCondition(sb.toString());
                }
            } else {
                discountListRespDto.setCondition(discount.getDiscountCondition());
            }

            // Only discounts with a student binding get a mobile and name on the list item.
            if (MapUtils.isNotEmpty(discountId2StudentMap) && discountId2StudentMap.containsKey(discountId)) {
                DiscountConditionStudent conditionStudent = discountId2StudentMap.get(discountId);
                discountListRespDto.setMobile(conditionStudent.getMobile());
                discountListRespDto.setStudentName(conditionStudent.getStudentName());
            }

            discountListRespDto.setWay(discount.getWay());
            discountListRespDto.setWayDesc(DiscountWayEnum.get(discount.getWay()).getDesc());
            discountListRespDto.setAmount(discount.getAmount());

            // applyScope is false only when the discount applies to all courses, meaning it has no
            // scope rows of any kind.
            discountListRespDto.setApplyScope(true);
            if (NumberUtils.INTEGER_ONE.equals(discount.getApplyAllCourse())) {
                discountListRespDto.setApplyScope(false);
            }

            discountListRespDto.setStock(discount.getStock());
            discountListRespDto.setSaleCount(discount.getSaleCount());
            discountListRespDto.setValidateDateStart(discount.getValidateDateStart());
            discountListRespDto.setValidateDateEnd(discount.getValidateDateEnd());

            discountListRespDto.setIsEnabled(discount.getIsEnabled());
            discountListRespDto.setIsEnabledDesc(CommonStatusEnum.get(discount.getIsEnabled()).getDesc());

            discountListRespDto.setStatus(discount.getStatus());
            discountListRespDto.setStatusDesc(DiscountStatusEnum.get(discount.getStatus()).getDesc());
            discountListRespDto.setUpdateTime(discount.getUpdateTime());
            if (MapUtils.isNotEmpty(updaterId2NameMap) && updaterId2NameMap.containsKey(discount.getUpdateBy())) {
                discountListRespDto.setUpdaterName(updaterId2NameMap.get(discount.getUpdateBy()));
            }
            discountListRespDto.setRemark(discount.getRemark());

            ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(discount.getApproveStatus());
            if (Objects.nonNull(approveStatusEnum)) {
                discountListRespDto.setApproveStatus(discount.getApproveStatus());
                discountListRespDto.setApproveStatusDesc(approveStatusEnum.getDesc());
            }
            discountListRespDto.setApproveNo(discount.getApproveNo());

            // Only discounts that failed a check have an entry, with value 0; when a discount has
            // no entry, isCanSelect is left at whatever the response type defaults to.
            Integer isEnableAddOrder = discountIdAndEnableMap.get(discount.getId());
            if (isEnableAddOrder != null) {
                discountListRespDto.setIsCanSelect(isEnableAddOrder);
            }
            if (MapUtils.isNotEmpty(examTypeCode2NameMap)) {
                discountListRespDto.setExamTypeName(examTypeCode2NameMap.get(discount.getExamTypeCode()));
            }
            discountListRespDto.setId(discountId);

        }
        return respDtos;
    }

    private void checkCanNotModFields(DiscountModReqDto reqDto, Discount discount) {
        // Objects.equals treats two nulls as equal, so a field that is null both in the request
        // and in the stored row passes. The four checks run in order, and the first change found
        // throws.
        if (!Objects.equals(reqDto.getBizUnitCode(), discount.getBizUnitCode())) {
            log.info("oldBizUnitCode:{},newBizUnitCode:{}", discount.getBizUnitCode(), reqDto.getBizUnitCode());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已被引用的优惠不能编辑项目");
        }
        if (!Objects.equals(reqDto.getType(), discount.getType())) {
            log.info("oldType:{}, newType:{}", discount.getType(), reqDto.getType());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已被引用的优惠不能编辑优惠类型");
        }
        if (!Objects.equals(reqDto.getWay(), discount.getWay())) {
            log.info("oldWay:{}, newWay:{}", discount.getWay(), reqDto.getWay());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已被引用的优惠不能编辑优惠方式");
        }
        if (!Objects.equals(reqDto.getAmount(), discount.getAmount())) {
            log.info("oldAmount:{}, newAmount:{}", discount.getAmount(), reqDto.getAmount());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已被引用的优惠不能编辑优惠值");
        }
    }

    /**
     * Collects approvers for two roles, builds one text or file value per template control,
     * submits the request, then stores the returned approval number with the in-approval status.
     * Approver lookup errors are thrown directly; every error inside the try becomes a
     * BusinessException, which the caller's transaction turns into a rollback.
     */
    private void applyEvent(Discount discount, FlowTemplateDetail templateDetail, CurrentUserInfo userInfo,
                            String weworkUserId, String bizUnitName, DiscountAddReqDto reqDto) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(discount.getCorpId(), discount.getExamTypeCode());
        String mediaId = "";
        // 特殊优惠发起微信审批流（如果创建成功，则更新审批流编号，如果失败则抛出异常，事务回滚）
        // 组装审批流数据
        // 审核人为【营销总监】&【产品总监】角色用户的企微id
        Set<String> firstApprover = Sets.newHashSet();
        Set<String> secondApprover = Sets.newHashSet();
        // Both roles must have users: the first node goes to the marketing director role and the
        // second to the product director role, and a missing role throws before anything is sent.
        Map<String, List<String>> roleName2WeworkUserIds = scrmUserService.getWeworkUserIdsByRoleName(
                userInfo.getCorpId(), Sets.newHashSet("营销总监", "产品总监"));
        if (MapUtils.isEmpty(roleName2WeworkUserIds) || !roleName2WeworkUserIds.containsKey("营销总监")) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【营销总监】角色的用户");
        }
        firstApprover.addAll(roleName2WeworkUserIds.get("营销总监"));
        if (MapUtils.isEmpty(roleName2WeworkUserIds) || !roleName2WeworkUserIds.containsKey("产品总监")) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【产品总监】角色的用户");
        }
        secondApprover.addAll(roleName2WeworkUserIds.get("产品总监"));
        // Errors thrown as BusinessException keep their message, such as the upload failure from
        // getMediaId; any other error is reported with the generic retry message.
        try {
            // 解析审批流模板数据
            TemplateDetailResp templateDetailResp =
                    JacksonUtil.str2Obj(templateDetail.getTemplateInfo(), TemplateDetailResp.class);
            // The template's JSON, stored in the flow template detail, is parsed to find the
            // controls that the request has to fill.
            List<Control> controls = templateDetailResp.getTemplateContent().getControls();
            String token = approveTokenService.getAccessToken(userInfo.getCorpId());
            // 特殊优惠有附件，先上传，得到mediaId
            if (StringUtils.isNotBlank(discount.getAttachmentUrl())) {
                // The attachment is downloaded and uploaded as type "image", and the resulting
                // media id is attached only if the template has an attachment control.
                mediaId = getMediaId(token, discount.getAttachmentUrl(), "image");
            }
            ApplyEventReq applyEventReq = new ApplyEventReq();
            applyEventReq.setTemplateId(templateDetail.getTemplateId());
            applyEventReq.setCreatorUserId(weworkUserId);
            // Template approvers are switched off and two explicit nodes are supplied, both with
            // attr 1, in this order: marketing director, then product director.
            applyEventReq.setUseTemplateApprover(NumberUtils.INTEGER_ZERO);
            List<NodeApprover> nodeApprovers = Lists.newArrayList();
            applyEventReq.setNodeApprover(nodeApprovers);
            // 审核人为【营销总监】角色用户的企微id
            NodeApprover nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(firstApprover);
            nodeApprovers.add(nodeApprover);
            // 审核人为【产品总监】角色用户的企微id

            nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(secondApprover);
            nodeApprovers.add(nodeApprover);

            ApplyData applyData = new ApplyData();
            List<Content> contents = Lists.newArrayList();
            List<SummaryReq> summaryReqList = Lists.newArrayList();
            applyEventReq.setSummaryList(summaryReqList);
            // Each template control becomes a content entry with the control's id and the Text
            // control type. Its value is chosen by the text of the control's first title, and a
            // control whose title matches no case is sent with an empty Value.
            for (Control control : controls) {
                Content content = new Content();
                contents.add(content);
                String id = control.getProperty().getId();
                content.setId(id);
                content.setControl("Text");
                Value value = new Value();
                String textName = control.getProperty().getTitle().get(0).getText();
                switch (textName) {
                    case "项目":
                        value.setText(bizUnitName);
                        break;
                    case "课程名称":
                        value.setText(discount.getName());
                        break;
                    case "优惠类型":
                        value.setText(DiscountTypeEnum.get(discount.getType()).getDesc());
                        break;
                    case "考试类型":
                        value.setText(Objects.nonNull(examType) ? examType.getExamTypeName() : "");
                        break;
                    case "有效期":
                        // Both dates are formatted as yyyy-MM-dd and joined with "~".
                        String stringBuilder = DateFormatUtils.format(discount.getValidateDateStart(), "yyyy-MM-dd") +
                                "~" + DateFormatUtils.format(discount.getValidateDateEnd(), "yyyy-MM-dd");
                        value.setText(stringBuilder);
                        break;
                    case "优惠条件":
                        // The condition text also goes into the summary list, prefixed with the
                        // field label. Summary entries follow the template's control order, so at
                        // most three are added: condition, way and remark.
                        String rule = buildDiscountRule(discount, reqDto);
                        value.setText(rule);

                        SummaryReq summaryReq = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        List<SummaryInfoReq> infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        SummaryInfoReq summaryInfoReq = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq);
                        summaryInfoReq.setText("优惠条件：" + rule);
                        summaryInfoReq.setLang("zh_CN");
                        break;
                    case "优惠方式":
                        // Shows the way's description with the amount divided by 10000. A fixed
                        // amount of 50000 prints "(￥5.0)"; a rebate of 85000 prints "(8.5折)". The
                        // float is appended directly, so trailing zeros are dropped.
                        StringBuilder sb = new StringBuilder();
                        sb.append(DiscountWayEnum.get(discount.getWay()).getDesc()).append("(");

                        if (DiscountWayEnum.AMOUNT.getValue() == discount.getWay()) {
                            sb.append("￥");
                        }
                        sb.append(BigDecimal.valueOf(discount.getAmount() / 10000.0F)
                                .setScale(2, 5).floatValue());
                        if (DiscountWayEnum.REBATE.getValue() == discount.getWay()) {
                            sb.append("折");
                        }
                        sb.append(")");
                        value.setText(sb.toString());

                        SummaryReq summaryReq1 = new SummaryReq();
                        summaryReqList.add(summaryReq1);
                        List<SummaryInfoReq> infoReqs12 = Lists.newArrayList();
                        summaryReq1.setSummaryInfo(infoReqs12);
                        SummaryInfoReq summaryInfoReq1 = new SummaryInfoReq();
                        infoReqs12.add(summaryInfoReq1);
                        summaryInfoReq1.setText("优惠方式：" + sb);
                        summaryInfoReq1.setLang("zh_CN");
                        break;
                    case "备注":
                        value.setText(discount.getRemark());
                        SummaryReq summaryReq2 = new SummaryReq();
                        summaryReqList.add(summaryReq2);
                        List<SummaryInfoReq> infoReqs2 = Lists.newArrayList();
                        summaryReq2.setSummaryInfo(infoReqs2);
                        SummaryInfoReq summaryInfoReq2 = new SummaryInfoReq();
                        infoReqs2.add(summaryInfoReq2);
                        summaryInfoReq2.setText("备注：" + discount.getRemark());
                        summaryInfoReq2.setLang("zh_CN");
                        break;
                    case "附件":
                        // Switched to the File control type only when an upload produced a media
                        // id; otherwise the attachment control stays an empty Text entry.
                        if (StringUtils.isNotEmpty(mediaId)) {
                            content.setControl("File");
                            List<ApproveFile> files = new ArrayList<>();
                            ApproveFile approveFile = new ApproveFile();
                            approveFile.setFileId(mediaId);
                            files.add(approveFile);
                            value.setFiles(files);
                        }
                        break;
                    default:
                        break;
                }
                content.setValue(value);
            }
            applyData.setContents(contents);
            applyEventReq.setApplyData(applyData);
            log.info("applyEventReq:{}", applyEventReq);
            applyEventReq.setNotifyType(1);
            // The applicant is the single notify target, with notify type 1.
            applyEventReq.setNotifyer(Lists.newArrayList(weworkUserId));
            ApplyEventResp applyEventResp = oaApi.applyEvent(token, applyEventReq);
            // The returned approval number and the in-approval status are written with a full-row
            // update in the same transaction, so mod will refuse edits until updateApproveStatus
            // changes the status.
            discount.setApproveNo(applyEventResp.getSpNo());
            discount.setApproveStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
            discount.setUpdateTime(new Date());
            discountMapper.updateByPrimaryKey(discount);
        } catch (Exception e) {
            log.error("解析模板详情:{}异常", templateDetail.getTemplateInfo(), e);
            String tipMsg = "发起优惠审批申请失败,请稍后重试";
            if (e instanceof BusinessException) {
                tipMsg = e.getMessage();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
    }

    /**
     * 如果是组合优惠，显示组合优惠的选项内容
     */
    private void appendComponentConditions(DiscountDetailRespDto discountDetailRespDto, Long discountId, String corpId) {
        // Lists the parent's children in the order the pid query returns them, with type,
        // description, student fields and the raw condition.
        List<Discount> discounts = discountMapper.selectByCorpIdAndPids(corpId, Lists.newArrayList(discountId));
        List<ComponentConditionDto> conditionDtos = Lists.newArrayList();
        for (Discount discount : discounts) {
            ComponentConditionDto componentConditionDto = new ComponentConditionDto();
            conditionDtos.add(componentConditionDto);
            componentConditionDto.setType(discount.getType());
            DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discount.getType());
            componentConditionDto.setTypeDesc(discountTypeEnum.getDesc());
            componentConditionDto.setMobile(discount.getMobile());
            componentConditionDto.setStudentName(discount.getStudentName());
            componentConditionDto.setCondition(discount.getDiscountCondition());
            // For old-student children the integer code is also shown as its description; an
            // unknown code leaves conditionStr unset.
            if (DiscountTypeEnum.OLD_STUDENT.getValue() == discount.getType()) {
                int oldStudentType = Integer.parseInt(discount.getDiscountCondition());
                OldStudentTypeEnum oldStudentTypeEnum = OldStudentTypeEnum.get(oldStudentType);
                if (Objects.nonNull(oldStudentTypeEnum)) {
                    componentConditionDto.setConditionStr(oldStudentTypeEnum.getDesc());
                }
            }
        }
        discountDetailRespDto.setComponentConditions(conditionDtos);
    }

    /**
     * Builds the approval text from the request rather than from stored rows. Special, activity
     * and other types show the request's phone and name; component discounts render each condition
     * in the same format as the list view. Every other type yields an empty string.
     */
    private String buildDiscountRule(Discount discount, DiscountAddReqDto reqDto) {
        DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discount.getType());
        StringBuilder sb = new StringBuilder();
        switch (discountTypeEnum) {
            case SPECIAL_DISCOUNT:
            case ACTIVITY_DISCOUNT:
            case OTHER_DISCOUNT:
                sb.append("电话号码：").append(reqDto.getMobile()).append(" ").append("姓名：").append(reqDto.getStudentName());
                break;
            case COMPONENT_DISCOUNT:
                boolean flag = false;
                for (ComponentDiscountCondition dc : reqDto.getComponentConditions()) {
                    DiscountTypeEnum subDiscountTypeEnum = DiscountTypeEnum.get(dc.getType());
                    if (flag) {
                        sb.append("；");
                    }
                    sb.append(subDiscountTypeEnum.getDesc()).append("：");
                    switch (subDiscountTypeEnum) {
                        case OLD_STUDENT:
                            int subOldStudentType = Integer.parseInt(dc.getCondition());
                            sb.append(OldStudentTypeEnum.get(subOldStudentType).getDesc());
                            break;
                        case FRONT_MONEY:
                            long frontMoney = Long.parseLong(dc.getCondition());
                            String money = BigDecimal.valueOf(frontMoney / 10000.0F)
                                    .setScale(2, 5).floatValue() + "";
                            sb.append("¥").append(money);
                            if (frontMoney % 1000 == 0L) {
                                sb.append("0");
                            }
                            break;
                        case FULL_PAYMENT:
                        case NUMBER_ONE_SCHOLAR:
                        case GROUP_DISCOUNT:
                            sb.append(dc.getCondition());
                            break;
                        case FULL_AMOUNT:
                        case SPECIAL_DISCOUNT:
                        case ACTIVITY_DISCOUNT:
                        case OTHER_DISCOUNT:
                            sb.append(dc.getStudentName()).append("(").append(dc.getMobile()).append(")");
                            break;
                        default:
                            break;
                    }
                    flag = true;
                }
                break;
            default:
                break;
        }
        return sb.toString();
    }

    /**
     * Returns discount id to 0 for each discount that fails a check against the order context. It
     * returns an empty map when there is no context, no course code, or no matching course. A
     * check is skipped, leaving no entry, when the order fields it needs are missing.
     */
    private Map<Long, Integer> discountIdAndEnableMap(String corpId, List<Discount> discounts, DiscountForOrderDto dto) {
        if (dto == null) {
            return Maps.newHashMap();
        }
        Map<Long, Integer> retMap = Maps.newHashMap();
        if (StringUtils.isEmpty(dto.getCourseCode())) {
            return retMap;
        }
        Course course = courseMapper.queryByCorpAndCode(corpId, dto.getCourseCode());
        if (Objects.isNull(course)) {
            // 课程不存在，返回空数据
            return retMap;
        }
        Product product = productMapper.selectById(corpId, course.getProductId());
        // All scope rows for the page are loaded once and grouped by discount, so checkApplyScope
        // gets a lookup map instead of querying per discount; the map stays null when no discount
        // has scope rows.
        Set<Long> discountIds = discounts.stream().map(Discount::getId).collect(Collectors.toSet());
        List<DiscountApplyScope> applyScopes = discountApplyScopeMapper.selectByCorpIdAndDiscountIds(corpId, discountIds);
        Map<Long, List<DiscountApplyScope>> discountId2ApplyScopesMap = null;
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(applyScopes)) {
            discountId2ApplyScopesMap = applyScopes.stream().collect(Collectors.groupingBy(DiscountApplyScope::getDiscountId));
        }
        for (Discount discount : discounts) {
            DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discount.getType());
            // The loop stops at the first discount whose type has no enum value and returns only
            // the entries collected up to that point.
            if (discountTypeEnum == null) {
                return retMap;
            }
            try {
                // 是否适用该课程(例如 是否适用某个校区)
                discountCheckService.checkApplyScope(discountId2ApplyScopesMap, discount.getId(), course.getBranchSchoolId(),
                        product, corpId);
                switch (discountTypeEnum) {
                    case OLD_STUDENT:
                        // 老学员优惠
                        if (StringUtils.isNotBlank(dto.getMobile())) {
                            discountCheckService.validateOldStudentDiscount(discount, corpId, dto.getMobile(), null);
                        }
                        break;
                    case FRONT_MONEY:
                        // 定金
                        if (product != null && product.getFrontMoney() != null) {
                            discountCheckService.validateFrontMoneyDiscount(discount.getDiscountCondition(), product.getFrontMoney());
                        }
                        break;
                    case NUMBER_ONE_SCHOLAR:
                        // 状元学员优惠
                        if (StringUtils.isNotBlank(dto.getPositionId()) && StringUtils.isNotBlank(dto.getAdmissionNumber())
                                && dto.getInterviewScore() != null) {
                            discountCheckService.validateNumberOneScholarDiscount(corpId, dto.getPositionId(),
                                    dto.getAdmissionNumber(), dto.getInterviewScore());

                        }
                        break;
                    case FULL_AMOUNT:
                    case SPECIAL_DISCOUNT:
                        // 指定学员的满额优惠、特殊优惠
                        if (StringUtils.isNotBlank(dto.getMobile())) {
                            discountCheckService.validateCertainStudentDiscount(discount.getId(), dto.getMobile(), corpId,
                                    discountTypeEnum.getDesc());
                        }
                        break;
                    case COMPONENT_DISCOUNT:
                        // 组合优惠
                        if (product != null && product.getFrontMoney() != null && StringUtils.isNotBlank(dto.getMobile())
                                && StringUtils.isNotBlank(dto.getPositionId()) && StringUtils.isNotBlank(dto.getAdmissionNumber())
                                && dto.getInterviewScore() != null) {
                            discountCheckService.validateComponentDiscount(discount, corpId, dto, product.getFrontMoney());
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Only a BusinessException marks the discount as failed with 0. Any other
                // exception is logged and leaves no entry, so that discount is not marked
                // unselectable.
                if (e instanceof BusinessException) {
                    retMap.put(discount.getId(), NumberUtils.INTEGER_ZERO);
                } else {
                    log.error("discountTypeAndEnableMap: 校验异常，e: ", e);
                }
            }
        }
        return retMap;
    }


    /**
     * 下载附件并上传到企微素材库，返回mediaId
     */
    private String getMediaId(String token, String url, String type) {
        // Downloads the file from the URL, uploads it to the wework material API under the given
        // type and returns the media id. Any failure in either step becomes one BusinessException
        // with a fixed upload-failure message, which applyEvent passes on unchanged.
        log.info("getMediaId,url:{}, type:{}", url, type);
        try {
            File file = DownloadUtils.loadFile(url, null);
            UploadMaterialResult resp = mediaApi.uploadMaterial(token, type, file);
            return resp.getMediaId();
        } catch (Exception ex) {
            log.error("上传素材到企微发生异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                    "上传素材到企微失败");
        }
    }
}
