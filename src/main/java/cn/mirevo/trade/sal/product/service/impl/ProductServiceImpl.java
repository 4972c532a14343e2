/*
 * Manages products for the current user's corp: listing, export, detail, create, copy, edit,
 * delete and the online-approval lifecycle. The read paths (list, detail, export) share buildList,
 * which turns codes and ids into display names with one batched lookup per kind. The write paths
 * keep three side tables in step with each product: position links, subject-unit links and
 * protocol rules. Each is batch-inserted or diffed by its own helper. Taking a product online runs
 * modStatus, then applyEvent, which submits an OA approval and marks the product IN_APPROVAL.
 * updateApproveStatus later records the outcome, and only a PASSED outcome sets the sale status to
 * ONLINE; while a product is in approval, mod and modStatus refuse to change it.
 */
package cn.mirevo.trade.sal.product.service.impl;

import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.common.enums.SaleStatusEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.dal.common.entity.BizUnit;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.entity.Protocol;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.common.mapper.ProductTypeMapper;
import cn.mirevo.trade.dal.common.mapper.ProtocolMapper;
import cn.mirevo.trade.dal.common.mapper.ProtocolRuleMapper;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.product.dto.ProductQuery;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.entity.ProductPosition;
import cn.mirevo.trade.dal.product.entity.ProductSubjectUnit;
import cn.mirevo.trade.dal.product.entity.SubjectUnit;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.product.mapper.ProductPositionMapper;
import cn.mirevo.trade.dal.product.mapper.ProductSubjectUnitMapper;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitMapper;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.common.req.PositionListReqDto;
import cn.mirevo.trade.sal.common.req.ProductCodeReqDto;
import cn.mirevo.trade.sal.common.resp.PositionListRespDto;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.common.service.PositionService;
import cn.mirevo.trade.sal.common.service.SequenceService;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.product.req.BatchUpdateStatusReqDto;
import cn.mirevo.trade.sal.product.req.ProductAddReqDto;
import cn.mirevo.trade.sal.product.req.ProductDelReqDto;
import cn.mirevo.trade.sal.product.req.ProductListReqDto;
import cn.mirevo.trade.sal.product.req.ProductModReqDto;
import cn.mirevo.trade.sal.product.req.ProductModStatusDto;
import cn.mirevo.trade.sal.product.req.ProductPositionReqDto;
import cn.mirevo.trade.sal.product.req.ProductProtocolRuleAddReqDto;
import cn.mirevo.trade.sal.product.req.SetSubjectUnitReqDto;
import cn.mirevo.trade.sal.product.resp.ProductDetailRespDto;
import cn.mirevo.trade.sal.product.resp.ProductListExportRespDto;
import cn.mirevo.trade.sal.product.resp.ProductListRespDto;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.trade.sal.product.service.ProductProtocolRuleService;
import cn.mirevo.trade.sal.product.service.ProductService;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.req.ApplyData;
import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.api.req.NodeApprover;
import cn.mirevo.wework.sdk.api.req.SummaryInfoReq;
import cn.mirevo.wework.sdk.api.req.SummaryReq;
import cn.mirevo.wework.sdk.entity.oa.ApplyEventResp;
import cn.mirevo.wework.sdk.entity.oa.Control;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import cn.mirevo.wework.sdk.entity.oa.TextLang;
import cn.mirevo.wework.sdk.entity.oa.Value;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.AreaService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class ProductServiceImpl implements ProductService {
    private static final Logger log = LoggerFactory.getLogger(ProductServiceImpl.class);

    @Resource
    private ProductMapper productMapper;

    @Resource
    private ProductPositionMapper productPositionMapper;

    @Resource
    private BizUnitMapper bizUnitMapper;

    @Resource
    private ExamTypeMapper examTypeMapper;

    @Resource
    private ProductTypeMapper productTypeMapper;

    @Resource
    private ProtocolMapper protocolMapper;

    @Resource
    private PositionMapper positionMapper;

    @Resource
    private CourseMapper courseMapper;

    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;

    @Resource
    private ProtocolRuleMapper protocolRuleMapper;

    @Resource
    private ProductSubjectUnitMapper productSubjectUnitMapper;

    @Resource
    private ScrmUserService scrmUserService;

    @Resource
    private SequenceService sequenceService;

    @Resource
    private PositionService positionService;

    @Resource
    private ProductProtocolRuleService productProtocolRuleService;

    @Resource
    private ApproveTokenService approveTokenService;

    /**
     * Client for the approval system. applyEvent submits approval requests through it, using an
     * access token that approveTokenService fetches per corp.
     */
    @Resource
    private OaApi oaApi;


    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Resource
    private UserBizUnitService userBizUnitService;

    @Resource
    private ScrmBizService scrmBizService;

    @Resource
    private NodeService nodeService;

    @Resource
    private SubjectUnitMapper subjectUnitMapper;
    
    /**
     * Roles allowed to start an online approval. Order matters: index 0 is treated as the
     * specialist role, which gets the extra biz-unit restriction in modStatus and has its
     * approvals routed to 产品主管 users in applyEvent. Any other starter role is routed to 产品总监
     * users.
     */
    private static final List<String> STARTER_ROLE_NAMES = Lists.newArrayList("产品专员", "产品主管");
    /**
     * Business unit codes whose products must be approved by users with the 项目负责人 role. modStatus
     * also forbids the index-0 starter role from requesting approval for these codes. Matching is
     * an exact, case-sensitive List.contains on the product's bizUnitCode.
     */
    private static final List<String> NEED_PROJECT_LEADER_APPROVE = Lists.newArrayList("S","Y","L","J");

    @Autowired
    private AreaService areaService;

    @Override
    public List<ProductListRespDto> list(ProductListReqDto reqDto) {
        // The filter is built in layers: the request's own query, then an optional subject unit,
        // the user's managed user ids and the user's visible business unit codes. Only then are
        // rows counted.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        ProductQuery query = reqDto.toQuery(currentUser.getCorpId());
        if (StringUtils.isNotBlank(reqDto.getSubjectUnitCode())){
            SubjectUnit subjectUnit = subjectUnitMapper.queryByCorpAndNum(currentUser.getCorpId(),
                    reqDto.getSubjectUnitCode());
            // An unknown subject unit code returns an empty page at once, before the page count is
            // set. export instead drops the filter in this case.
            if (subjectUnit == null){
                return Collections.emptyList();
            }
            query.setSubjectUnitId(subjectUnit.getId());
        }
        // Data-permission filter: the mapper receives the set of user ids this user manages,
        // exactly as the role service returns it.
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        query.setManageUserIds(manageUserIds);

        //设置用户可见的业务单元code
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(currentUser.getBizId(),currentUser.getId());
        query.setBizUnitCodes(bizUnitCodes);
        // The count runs first so the page DTO carries the total even when the page is empty. A
        // zero count skips the row query and every name lookup in buildList.
        int count = productMapper.selectCountByQuery(query);
        reqDto.getPageDto().setCount(count);
        if (count < 1) {
            return Collections.emptyList();
        }
        List<Product> products = productMapper.selectListByQuery(query);
        List<ProductListRespDto> respDtos = buildList(currentUser.getCorpId(), products);
        return respDtos;
    }

    @Override
    public List<ProductListRespDto> buildList(String corpId, List<Product> products) {
        // The corp's business id is needed only for the province office node name lookup below.
        Long bizId = scrmBizService.getByCorpId(corpId).getId();
        // Each kind of code is collected as a distinct set and resolved in one query, so the
        // number of lookups stays fixed however many products there are. For example, 50 products
        // spread over 3 business units cost one business-unit query for 3 codes.
        Set<String> bitUnitCodes = products.stream().map(Product::getBizUnitCode).collect(Collectors.toSet());
        Map<String, String> bizUnitCodeNameMap = bizUnitMapper.queryCodeAndName(corpId, bitUnitCodes);
        Set<String> examTypeCodes = products.stream().map(Product::getExamTypeCode).collect(Collectors.toSet());
        Map<String, String> examTypeCodeNameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
        Set<String> productTypeCodes = products.stream().map(Product::getProductTypeCode).collect(Collectors.toSet());
        Map<String, String> productTypeCodeNameMap = productTypeMapper.queryCodeAndName(corpId, productTypeCodes);
        // Protocol names come from a full code-to-name map that is not narrowed to the codes in
        // use.
        Map<String, String> protocolCodeNameMap = protocolMapper.getCodeNameMap();
        Set<Long> userIds = Sets.newHashSet();
        // Only the updateBy ids are resolved, to fill the updater name shown in the list.
        userIds.addAll(products.stream().map(Product::getUpdateBy).collect(Collectors.toSet()));
        Map<Long, String> userIdNameMap = scrmUserService.getNameByIds(userIds);
        Set<Long> provinceOfficeNodeIds = products.stream().map(Product::getProvinceOfficeNodeId).collect(Collectors.toSet());
        Map<Long, String> provinceOfficeNodeId2NameMap = nodeService.getNameByIds(bizId, provinceOfficeNodeIds);

        List<ProductListRespDto> respDtos = new ArrayList<>(products.size());
        // For each product, properties with matching names are copied first and the resolved names
        // are added afterwards. A code missing from its map leaves that name null.
        products.forEach(e ->{
            ProductListRespDto respDto = new ProductListRespDto();
            BeanUtils.copyProperties(e, respDto);
            respDto.setStatusDesc(SaleStatusEnum.get(e.getStatus()).getDesc());
            // An approve status that is unset, or that ApproveStatusEnum does not know, leaves the
            // approval description empty instead of failing.
            ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(e.getApproveStatus());
            if (Objects.nonNull(approveStatusEnum)){
                respDto.setApproveStatusDesc(approveStatusEnum.getDesc());
            }
            respDto.setBizUnitName(bizUnitCodeNameMap.get(e.getBizUnitCode()));
            respDto.setExamTypeName(examTypeCodeNameMap.get(e.getExamTypeCode()));
            respDto.setProductTypeName(productTypeCodeNameMap.get(e.getProductTypeCode()));
            respDto.setProtocolName(protocolCodeNameMap.get(e.getProtocolCode()));
            respDto.setUpdaterName(userIdNameMap.get(e.getUpdateBy()));
            // Only the province office name falls back to "" when it is not found; the other names
            // stay null.
            respDto.setProvinceOfficeNodeName(Optional.ofNullable(provinceOfficeNodeId2NameMap.get(e.getProvinceOfficeNodeId())).orElse(""));
            respDtos.add(respDto);
        });

        return respDtos;
    }

    @Override
    public ProductDetailRespDto detail(StrIdDto reqDto) {
        // The product code is passed in the generic id field of StrIdDto.
        Assert.hasText(reqDto.getId(), "产品编号必传");
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        String corpId = currentUser.getCorpId();
        String productCode = reqDto.getId();
        Product product = productMapper.queryByCorpAndCode(corpId, productCode);
        Assert.notNull(product, "产品不存在");
        ProductDetailRespDto respDto = new ProductDetailRespDto();
        // Calls buildList on a one-element list so the detail shows the same names and
        // descriptions as the list view. Detail-only fields are then added on top.
        ProductListRespDto listRespDto = buildList(corpId, Collections.singletonList(product)).get(0);
        BeanUtils.copyProperties(listRespDto, respDto);
        respDto.setDiscountPolicy(product.getDiscountPolicy());

        //查询区域
        if (!org.springframework.util.StringUtils.isEmpty(respDto.getAreaList())) {
            String areaId = getCountyIdByAreaListIdStr(respDto.getAreaList());
            String areaListName = areaService.getFullName(areaId);
            respDto.setAreaNameList(areaListName);
        }

        //查询科目单元
        Set<Long> subjectUnitIds = productSubjectUnitMapper.selectSubjectUnitIdsByCorpIdAndProductId(corpId,product.getId());
        if (CollectionUtils.isNotEmpty(subjectUnitIds)){
            respDto.setSubjectUnitIds(subjectUnitIds);
        }
        respDto.setProtocolRuleRemark(product.getProtocolRuleRemark());
        // Protocol rules are loaded only for protocol codes that ProtocolCodeEnum.hasRule accepts;
        // for other codes the rule list stays unset.
        if (ProtocolCodeEnum.hasRule(product.getProtocolCode())) {
            List<ProductProtocolRuleRespDto> ruleList = productProtocolRuleService.list(corpId, product.getId(), product.getProtocolCode());
            respDto.setProductProtocolRuleRespDtos(ruleList);
        }
        // Linked position ids are expanded through positionService.list with a single page of size
        // 1000, so at most that many positions come back.
        List<Long> positionIds = productPositionMapper.selectPositionIdsByProductId(currentUser.getCorpId(),
                product.getId());
        if (CollectionUtils.isNotEmpty(positionIds)) {
            PositionListReqDto positionListReqDto = new PositionListReqDto();
            positionListReqDto.setIds(positionIds);
            PageDto pageDto = new PageDto();
            pageDto.setPageSize(1000);
            positionListReqDto.setPageDto(pageDto);
            List<PositionListRespDto> list = positionService.list(positionListReqDto);
            respDto.setPositionListRespDtos(list);
        }
        boolean existCourse = courseMapper.existsByProductId(currentUser.getCorpId(), product.getId());
        // Replaces the province office name set by buildList with getOrgNameById, resolved against
        // the current user's biz id.
        String provinceOfficeNodeName = nodeService.getOrgNameById(currentUser.getBizId(), product.getProvinceOfficeNodeId());
        respDto.setProvinceOfficeNodeName(provinceOfficeNodeName);
        // Matches the split in mod: once any course references the product, only the restricted
        // field set may be edited, so canModAll is false.
        respDto.setCanModAll(!existCourse);
        return respDto;
    }

    @Override
    @Transactional
    public String add(ProductAddReqDto reqDto) {
        // Checks run in this order: request fields, the protocol and product type match, then
        // payment amounts. All of them come before any insert.
        reqDto.validateParam();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();

        // For a protocol with rules, the protocol must exist. If the protocol is bound to a
        // product type, the request must use that same type; a protocol with no product type fits
        // any product.
        if (ProtocolCodeEnum.hasRule(reqDto.getProtocolCode())) {
            Protocol protocol = protocolMapper.selectByCode(reqDto.getProtocolCode());
            Assert.notNull(protocol, "协议类型不存在");
            if (!org.springframework.util.StringUtils.isEmpty(protocol.getProductTypeCode())) {
                Assert.isTrue(protocol.getProductTypeCode().equals(reqDto.getProductTypeCode()), "该产品类型" +
                        "不能使用此种协议");
            }
        }
        if (CollectionUtils.isNotEmpty(reqDto.getProductProtocolRuleAddReqDtos())) {
            validatePaymentAmount(reqDto.getProductProtocolRuleAddReqDtos(), reqDto.getPrice());
        }
        Date now = new Date();
        // toEntity must fill the product before the code is generated, because genProductCode
        // reads the entity's own fields once they are copied into a ProductCodeReqDto.
        Product product = reqDto.toEntity(currentUser, now);
        product.setCreateBy(currentUser.getId());
        product.setCreateTime(now);
        ProductCodeReqDto productCodeReqDto = new ProductCodeReqDto();
        BeanUtils.copyProperties(product, productCodeReqDto);
        String productCode = sequenceService.genProductCode(productCodeReqDto);
        product.setProductCode(productCode);
        // Every later step links rows by product.getId(), so this insert is expected to write the
        // generated id back onto the entity.
        productMapper.insertSelective(product);

        if(CollectionUtils.isNotEmpty(reqDto.getSubjectUnitIds())){
            addSaveProductSubjectUnitId(currentUser.getBizId(),currentUser.getCorpId(),product.getId(),
                    currentUser.getId(),reqDto.getSubjectUnitIds());
        }

        if (CollectionUtils.isNotEmpty(reqDto.getPositionIds())) {
            // Request position ids are position numbers. They are mapped to database ids, and only
            // the ids the mapper returns get linked.
            List<Long> realPositionIds = positionMapper.selectIdsByNums(currentUser.getCorpId(), reqDto.getPositionIds());
            ProductPositionReqDto productPositionReqDto = new ProductPositionReqDto(product.getId(), realPositionIds);
            addProductPosition(productPositionReqDto);
        }

        if (CollectionUtils.isNotEmpty(reqDto.getProductProtocolRuleAddReqDtos())) {
            // Protocol rules are added last, against the product that was just inserted.
            productProtocolRuleService.addBatch(product, reqDto.getProductProtocolRuleAddReqDtos());
        }
        return productCode;
    }

    @Override
    @Transactional
    public String copy(ProductAddReqDto reqDto) {
        // The new product, with the subject units, positions and rules from the request, is
        // created through add inside this method's transaction.
        String productCode = add(reqDto);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("copy product reqDto: {}, user: {}", reqDto, currentUser.getId());
        // The origin code is checked only after add has already inserted the new product.
        if (org.springframework.util.StringUtils.isEmpty(reqDto.getOriginProductCode())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "源订单不能为空");
        }
        Product product = productMapper.queryByCorpAndCode(currentUser.getCorpId(), reqDto.getOriginProductCode());
        // The copy is read back by code because add returns only the code, and the new id is
        // needed for linking.
        Product currentProduct = productMapper.queryByCorpAndCode(currentUser.getCorpId(), productCode);
        //查询科目单元
        Set<Long> subjectUnitIds = productSubjectUnitMapper.selectSubjectUnitIdsByCorpIdAndProductId(currentUser.getCorpId(),product.getId());
        if (CollectionUtils.isNotEmpty(subjectUnitIds)){
            addSaveProductSubjectUnitId(currentUser.getBizId(),currentUser.getCorpId(),currentProduct.getId(),
                    currentUser.getId(),subjectUnitIds);
        }
        return productCode;
    }

    @Override
    @Transactional
    public String mod(ProductModReqDto reqDto) {
        Assert.hasText(reqDto.getProductCode(), "产品编号必传");
        reqDto.validateParam();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Date now = new Date();
        // Amount validation runs before the product is loaded, so a bad amount fails without any
        // database read of the product.
        if(CollectionUtils.isNotEmpty(reqDto.getProductProtocolRuleAddReqDtos())){
            validatePaymentAmount(reqDto.getProductProtocolRuleAddReqDtos(), reqDto.getPrice());
        }
        Product product = productMapper.queryByCorpAndCode(currentUser.getCorpId(), reqDto.getProductCode());
        Assert.notNull(product, "产品未找到");
        // A product awaiting approval is frozen: edits are refused until updateApproveStatus
        // records a result.
        Assert.isTrue(product.getApproveStatus() != ApproveStatusEnum.IN_APPROVAL.getValue(), "产品上线审批中，不能编辑");
        boolean existCourse = courseMapper.existsByProductId(currentUser.getCorpId(), product.getId());
        // When a course references the product, only descriptive fields, days, nights, class hours
        // and the area list change. Codes, price and sale status keep their stored values, and
        // rules go through modOnlySupply instead of modBatch.
        if (existCourse) {
            // 存在课程, 只能修改部份字段
            product.setName(reqDto.getName());
            product.setRemark(reqDto.getRemark());
            product.setDiscountPolicy(reqDto.getDiscountPolicy());
            product.setProtocolRuleRemark(reqDto.getProtocolRuleRemark());
            product.setUpdateBy(currentUser.getId());
            product.setUpdateTime(now);
            product.setDays(reqDto.getDays());
            product.setNights(reqDto.getNights());
            product.setClassHour(reqDto.getClassHour());
            product.setAreaList(reqDto.getAreaList());
            productMapper.updateByPrimaryKey(product);
            if (CollectionUtils.isNotEmpty(reqDto.getProductProtocolRuleAddReqDtos())) {
                productProtocolRuleService.modOnlySupply(product, reqDto.getProductProtocolRuleAddReqDtos());
            }
        } else {
            if (ProtocolCodeEnum.hasRule(reqDto.getProtocolCode())) {
                Protocol protocol = protocolMapper.selectByCode(reqDto.getProtocolCode());
                Assert.notNull(protocol, "协议类型不存在");
                if (!org.springframework.util.StringUtils.isEmpty(protocol.getProductTypeCode())) {
                    Assert.isTrue(protocol.getProductTypeCode().equals(reqDto.getProductTypeCode()), "该产品类型" +
                            "不能使用此种协议");
                }
            }
            // With no course, the whole entity is rebuilt from the request and copied over the
            // loaded one, except id, createBy and createTime. The product is then forced offline,
            // so it needs a new approval to go online.
            Product modProduct = reqDto.toEntity(currentUser, now);
            BeanUtils.copyProperties(modProduct, product, "id", "createBy", "createTime");
            product.setStatus(SaleStatusEnum.OFFLINE.getValue());
            productMapper.updateByPrimaryKey(product);
            if (CollectionUtils.isNotEmpty(reqDto.getProductProtocolRuleAddReqDtos())) {
                productProtocolRuleService.modBatch(product, reqDto.getProductProtocolRuleAddReqDtos());
            }
        }
        // Position links are diffed against the request rather than replaced. For example,
        // existing [1,2,3] and resolved request ids [2,3,4] insert [4] and delete [1].
        List<Long> existPositionIds = productPositionMapper.selectPositionIdsByProductId(currentUser.getCorpId(),
                product.getId());
        // delPositionIds starts as every existing link, so a request with no position numbers
        // removes all links.
        List<Long> delPositionIds = new ArrayList<>(existPositionIds);
        if (CollectionUtils.isNotEmpty(reqDto.getPositionIds())) {
            List<Long> realPositionIds = positionMapper.selectIdsByNums(currentUser.getCorpId(), reqDto.getPositionIds());
            List<Long> addPositionIds = new ArrayList<>(realPositionIds);
            delPositionIds.removeAll(realPositionIds);
            addPositionIds.removeAll(existPositionIds);
            if (CollectionUtils.isNotEmpty(addPositionIds)) {
                ProductPositionReqDto productPositionReqDto = new ProductPositionReqDto(product.getId(), addPositionIds);
                addProductPosition(productPositionReqDto);
            }
        }
        if (CollectionUtils.isNotEmpty(delPositionIds)) {
            ProductPositionReqDto productPositionReqDto = new ProductPositionReqDto(product.getId(), delPositionIds);
            delProductPosition(productPositionReqDto);
        }
        return reqDto.getProductCode();
    }

    private void addProductPosition(ProductPositionReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // Builds one link row per position id, stamped with the current user's biz, corp and id,
        // and inserts them in one batch. Each row gets its own creation Date.
        List<ProductPosition> productPositions = new ArrayList<>(reqDto.getPositionIds().size());
        reqDto.getPositionIds().forEach(e -> {
            ProductPosition entity = new ProductPosition();
            entity.setBizId(currentUser.getBizId());
            entity.setCorpId(currentUser.getCorpId());
            entity.setProductId(reqDto.getProductId());
            entity.setPositionId(e);
            entity.setCreateBy(currentUser.getId());
            entity.setCreateTime(new Date());
            productPositions.add(entity);
        });
        productPositionMapper.insertBatch(productPositions);
    }

    private void delProductPosition(ProductPositionReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // Deletion is limited to the current user's corp, besides the product and position ids.
        productPositionMapper.deleteBatch(currentUser.getCorpId(), reqDto.getProductId(), reqDto.getPositionIds());
    }

    @Override
    public void setSubjectUnit(SetSubjectUnitReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("setSubjectUnit, params:{}, operatorId:{}", reqDto, currentUser.getId());
        // The diff below reads reqDto.getSubjectUnitIds() directly, so validateParams is the only
        // check on that set before it is used.
        reqDto.validateParams();
        Product product = productMapper.queryByCorpAndCode(currentUser.getCorpId(), reqDto.getProductCode());
        Assert.notNull(product, "产品不存在");

        Long bizId = currentUser.getBizId();
        String corpId = currentUser.getCorpId();
        Long userId = currentUser.getId();
        //当前产品现有的科目单元ID
        Set<Long> existSubjectUnitIds = productSubjectUnitMapper.selectSubjectUnitIdsByCorpIdAndProductId(
                corpId, product.getId());
        //传入的要配置科目单元的科目单元ID
        Set<Long> subjectUnitIds = reqDto.getSubjectUnitIds();
        //需要新增的科目单元
        Set<Long> needAddSubjectUnitIds = Sets.newHashSet();
        //需要删除的科目单元
        Set<Long> needDelSubjectUnitIds = Sets.newHashSet();

        //如果现有的科目单元为空，则传入的科目单元全部需要新增
        if (CollectionUtils.isEmpty(existSubjectUnitIds)){
            // With no existing links, nothing can need deleting, so the whole requested set is
            // inserted.
            needAddSubjectUnitIds.addAll(subjectUnitIds);
        }else {
            //比对传入的科目单元和现有的科目单元,确定需要新增和删除的科目单元
            for (Long subjectUnitId : subjectUnitIds) {
                if (!existSubjectUnitIds.contains(subjectUnitId)){
                    needAddSubjectUnitIds.add(subjectUnitId);
                }
            }
            // Second pass: existing links that the request no longer contains are marked for
            // deletion.
            for (Long subjectUnitId : existSubjectUnitIds) {
                if (!subjectUnitIds.contains(subjectUnitId)){
                    needDelSubjectUnitIds.add(subjectUnitId);
                }
            }
        }

        //删除不再需要的产品科目单元关系
        if (CollectionUtils.isNotEmpty(needDelSubjectUnitIds)){
            log.info("产品:{}需要删除的科目单元id集合为:{}",product.getProductCode(),needDelSubjectUnitIds);
            productSubjectUnitMapper.delByCorpIdAndProductIdAndSubjectUnitIds(
                    corpId,
                    product.getId(),
                    needDelSubjectUnitIds
            );
        }
        // An unchanged set, or one that only shrank, returns here without an insert.
        if (CollectionUtils.isEmpty(needAddSubjectUnitIds)){
            log.info("产品：{}没有需要新增的科目单元",product.getProductCode());
            return;
        }
        addSaveProductSubjectUnitId(bizId,corpId,product.getId(),userId,needAddSubjectUnitIds);
    }

    @Override
    public ProductListRespDto getProductInfo(Long id) {
        // Looks the product up by primary key only, without a corp filter, and uses the product's
        // own corp for every name lookup.
        Product product = productMapper.selectByPrimaryKey(id);
        if (product != null) {
            ProductListRespDto respDto = new ProductListRespDto();
            BeanUtils.copyProperties(product, respDto);
            String corpId = product.getCorpId();
            BizUnit bizUnit = bizUnitMapper.selectByCorpIdAndCode(corpId, product.getBizUnitCode());
            if (Objects.nonNull(bizUnit)) {
                respDto.setBizUnitName(bizUnit.getBizUnitName());
            }
            ExamType examType = examTypeMapper.selectByCorpIdAndCode(corpId, product.getExamTypeCode());
            if (Objects.nonNull(examType)) {
                respDto.setExamTypeName(examType.getExamTypeName());
            }
            // The product type name reuses the batch code-to-name query with a one-element list.
            Map<String, String> code2NameMap = productTypeMapper.queryCodeAndName(corpId,
                    Lists.newArrayList(product.getProductTypeCode()));
            if (MapUtils.isNotEmpty(code2NameMap)) {
                respDto.setProductTypeName(code2NameMap.get(product.getProductTypeCode()));
            }

            Protocol protocol = protocolMapper.selectByCode(product.getProtocolCode());
            respDto.setProtocolName(protocol.getName());
            // The status text is chosen by comparing with 1 directly rather than through
            // SaleStatusEnum: 1 gives the online text, and any other value, null included, gives
            // the offline text.
            if (NumberUtils.INTEGER_ONE.equals(product.getStatus())) {
                respDto.setStatusDesc("上线");
            } else {
                respDto.setStatusDesc("下线");
            }
            String provinceOfficeNodeName = nodeService.getOrgNameById(product.getBizId(), product.getProvinceOfficeNodeId());
            respDto.setProvinceOfficeNodeName(provinceOfficeNodeName);

            // The approve status is copied only when it is non-null and known to
            // ApproveStatusEnum, together with its description.
            if (Objects.nonNull(product.getApproveStatus())){
                ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(product.getApproveStatus());
                if (Objects.nonNull(approveStatusEnum)){
                    respDto.setApproveStatus(product.getApproveStatus());
                    respDto.setApproveStatusDesc(approveStatusEnum.getDesc());
                }

            }
            return respDto;
        } else {
            // A missing product yields an empty DTO, not null.
            return new ProductListRespDto();
        }
    }

    @Override
    @Transactional
    public void modStatus(ProductModStatusDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Product product = productMapper.queryByCorpAndCode(currentUser.getCorpId(), reqDto.getProductCode());
        Assert.notNull(product, "产品不存在");
        // Status changes are blocked for the whole time an approval is pending.
        Assert.isTrue(product.getApproveStatus() != ApproveStatusEnum.IN_APPROVAL.getValue(), "产品上线审批中，不能修改状态");
        // Asking for the current status does nothing, so taking an already online product online
        // does not start a second approval.
        if (Objects.equals(product.getStatus(), reqDto.getStatus())) {
            return;
        }
        // Going offline takes effect at once with no approval, through the status-only update.
        if (SaleStatusEnum.OFFLINE.getValue() == reqDto.getStatus()) {
            product.setStatus(reqDto.getStatus());
            product.setUpdateBy(currentUser.getId());
            product.setUpdateTime(new Date());
            productMapper.updateStatus(product);
        }else {
            // Going online requires at least one subject unit link, a current role listed in
            // STARTER_ROLE_NAMES, and, for the index-0 role, a business unit outside
            // NEED_PROJECT_LEADER_APPROVE.
            Set<Long> subjectUnitIds = productSubjectUnitMapper.selectSubjectUnitIdsByCorpIdAndProductId(currentUser.getCorpId(), product.getId());
            if (CollectionUtils.isEmpty(subjectUnitIds)){
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未设置阶段科目无法上线");
            }
            //根据权限来判断是否可以上线
            UserRoleRespDto curRole = currentUser.getCurRole();
            log.info("modStatus, curRole:{}, bizUnitCode:{}", curRole, product.getBizUnitCode());
            Assert.isTrue(curRole != null, "用户当前角色为空");
            Assert.isTrue(STARTER_ROLE_NAMES.contains(curRole.getRoleName()), "只有产品专员/产品主管才能发起产品上线审批");
            if (STARTER_ROLE_NAMES.get(0).equals(curRole.getRoleName())) {
                Assert.isTrue(!NEED_PROJECT_LEADER_APPROVE.contains(product.getBizUnitCode()), "产品专员不能发起新项目、教师项目的产品上线审批");
            }
            // The status is not set online here. applyEvent only marks the product IN_APPROVAL;
            // updateApproveStatus sets ONLINE when the approval passes.
            applyEvent(product, currentUser);
        }

    }

    @Override
    public void batchUpdateStatus(BatchUpdateStatusReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        reqDto.validateParams();
        // Unlike modStatus, this writes the given status to every listed code in one mapper call,
        // with no approval, no subject unit check and no in-approval guard.
        productMapper.batchUpdateStatus(userInfo.getCorpId(), userInfo.getId(), reqDto.getProductCodes(), reqDto.getStatus());
    }

    @Override
    public Map<Long, String> getProductId2FullAreaNameMap(List<Product> products) {
        Map<Long, String> result = Maps.newHashMap();
        // Products whose areaList is empty are dropped. If none remain, the empty map is returned
        // without calling the area service.
        List<String> areaIdLisStrtArray =
                products.stream().filter(item -> !org.springframework.util.StringUtils.isEmpty(item.getAreaList())).map(Product::getAreaList).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(areaIdLisStrtArray)) {
            return result;
        }

        // County ids of all products are gathered so that full names cost one batched getFullNames
        // call.
        List<String> countyIdList = Lists.newArrayList();
        areaIdLisStrtArray.forEach(item -> {
            if (!org.springframework.util.StringUtils.isEmpty(item)) {
                countyIdList.add(getCountyIdByAreaListIdStr(item));
            }
        });
        Map<String, String> countyId2toFullAreaNameMap = areaService.getFullNames(countyIdList);
        // Second pass: each product's county id is recomputed to find its name. Products whose
        // county has no name are left out of the result, so callers must treat a missing key as no
        // area.
        products.forEach(item -> {
            if (!org.springframework.util.StringUtils.isEmpty(item.getAreaList())) {
                String countyId = getCountyIdByAreaListIdStr(item.getAreaList());
                if (countyId2toFullAreaNameMap.get(countyId) != null) {
                    result.put(item.getId(), countyId2toFullAreaNameMap.get(countyId));
                }
            }
        });

        log.info("getProductId2FullAreaNameMap: {}", result);
        return result;
    }


    /**
     * Takes the last element of the JSON array as the county id and pads it on the right with
     * zeros to six characters. For example, ["11","1101","110101"] gives "110101" and
     * ["11","1101"] gives "110100". Empty input gives null.
     */
    private String getCountyIdByAreaListIdStr(String areaIdListStr) {
        if (!org.springframework.util.StringUtils.isEmpty(areaIdListStr)) {
            JSONArray areaIdList = JSON.parseArray(areaIdListStr);
            String countyId = (String) areaIdList.get(areaIdList.size() - 1);
            countyId = padNumberWithZero(countyId, 6);
            return countyId;
        }
        return null;
    }

    @Override
    public void del(ProductDelReqDto reqDto) {
        // The request is validated before the current user is read or anything is logged.
        reqDto.validate();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("del product user: {}, productCode: {}", userInfo.getId(), reqDto.getProductCode());
        Product product = productMapper.queryByCorpAndCode(userInfo.getCorpId(), reqDto.getProductCode());
        if (product == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, " 产品不存在");
        }
        // A product that any course references cannot be deleted. This check happens before
        // productMapper.del, which also receives the operator's id.
        Boolean isExistCourse = courseMapper.existsByProductId(userInfo.getCorpId(), product.getId());
        if (isExistCourse) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "产品已被课程引用，不能被删除");
        }
        productMapper.del(userInfo.getCorpId(), reqDto.getProductCode(), userInfo.getId());
    }

    @Override
    public void export(ProductListReqDto reqDto, HttpServletRequest request, HttpServletResponse response) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("export product list userid:{}, userName: {}", currentUser.getId(), currentUser.getName());
        ProductQuery query = reqDto.toQuery(currentUser.getCorpId());
        // Unlike list, an unknown subject unit code drops that filter instead of returning
        // nothing, so every otherwise visible product is exported.
        if (StringUtils.isNotBlank(reqDto.getSubjectUnitCode())){
            SubjectUnit subjectUnit = subjectUnitMapper.queryByCorpAndNum(currentUser.getCorpId(),
                    reqDto.getSubjectUnitCode());
            if (subjectUnit != null){
                query.setSubjectUnitId(subjectUnit.getId());
            }
        }
        //设置用户可见的业务单元code
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(currentUser.getBizId(),currentUser.getId());
        query.setBizUnitCodes(bizUnitCodes);
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        query.setManageUserIds(manageUserIds);
        // Clears the offset that toQuery set. Export calls selectListByQuery directly, without the
        // count step that list uses.
        query.setOffset(null);
        // The file name carries the export time in the pattern yyyyMMdd.HHmmss. A new formatter is
        // built on each call.
        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "产品列表_" + formatDateStr;
        String sheetName = "产品列表";

        List<Product> products = productMapper.selectListByQuery(query);
        List<ProductListRespDto> respDtos = buildList(currentUser.getCorpId(), products);
        List<ProductListExportRespDto> result = Lists.newArrayList();

        // Rule descriptions for all exported products come from one batched call keyed by product
        // id.
        Set<Long> productIds = products.stream().map(Product::getId).collect(Collectors.toSet());
        Map<Long, String> productId2RuleDescMap = productProtocolRuleService.getProductId2AmountRuleDesc(productIds);
        respDtos.forEach(item -> {
            ProductListExportRespDto resp = new ProductListExportRespDto();
            BeanUtils.copyProperties(item, resp);
            resp.setUpdateTime(DateUtil.dateToDateString(item.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
            // Amounts are divided by 10000 as float and rounded to two places, half-down. For
            // example, tuition 1500000 and extra 50000 export a total of 155.0, tuition 150.0 and
            // extra 5.0. The total here is tuition plus extra, not price.
            resp.setTotalAmount(BigDecimal.valueOf((item.getTuitionFee() + item.getExtraFee()) / 10000.0F).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
            resp.setTuitionFee(BigDecimal.valueOf(item.getTuitionFee() / 10000.0F).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
            resp.setFrontMoney(BigDecimal.valueOf(item.getFrontMoney() / 10000.0F).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
            resp.setExtraFee(BigDecimal.valueOf(item.getExtraFee() / 10000.0F).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
            if (productId2RuleDescMap.get(item.getId()) != null) {
                resp.setProtocolRuleDesc(productId2RuleDescMap.get(item.getId()));
            }
            result.add(resp);
        });

        try {
            response.setContentType("application/vnd.ms-excel");
            response.setCharacterEncoding("utf-8");
            // The name, with the .xlsx suffix, is URL-encoded so non-ASCII characters survive the
            // Content-disposition header.
            fileName = URLEncoder.encode(fileName + ".xlsx", "UTF-8");
            response.setHeader("Content-disposition", "attachment;filename=" + fileName);
            EasyExcel.write(response.getOutputStream(), ProductListExportRespDto.class).sheet(sheetName).doWrite(result);
        } catch (Exception e) {
            log.error("export product list:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "导出产品列表出错");
        }
    }

    @Override
    public List<ProductListRespDto> getByCorpIdAndProductIds(String corpId, Collection<Long> productIds) {
        // A lighter version of buildList. It uses the same batched business-unit, exam-type,
        // product-type and protocol name lookups, but adds no status or approval descriptions,
        // updater names or province office names. An empty result returns before any lookup.
        List<Product> products = productMapper.selectByIds(corpId, productIds);
        if (CollectionUtils.isEmpty(products)) {
            return Collections.emptyList();
        }
        Set<String> bizUnitCodes = products.stream().map(Product::getBizUnitCode).collect(Collectors.toSet());
        Map<String, String> bizUnitCode2NameMap = bizUnitMapper.queryCodeAndName(corpId, bizUnitCodes);
        Set<String> examTypeCodes = products.stream().map(Product::getExamTypeCode).collect(Collectors.toSet());
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
        Set<String> productTypeCodes = products.stream().map(Product::getProductTypeCode).collect(Collectors.toSet());
        Map<String, String> productTypeCode2NameMap = productTypeMapper.queryCodeAndName(corpId, productTypeCodes);
        Map<String, String> protocolCode2NameMap = protocolMapper.getCodeNameMap();

        List<ProductListRespDto> respDtos = new ArrayList<>(products.size());
        products.forEach(product -> {
            ProductListRespDto respDto = new ProductListRespDto();
            BeanUtils.copyProperties(product, respDto);
            respDto.setBizUnitName(bizUnitCode2NameMap.get(product.getBizUnitCode()));
            respDto.setExamTypeName(examTypeCode2NameMap.get(product.getExamTypeCode()));
            respDto.setProductTypeName(productTypeCode2NameMap.get(product.getProductTypeCode()));
            respDto.setProtocolName(protocolCode2NameMap.get(product.getProtocolCode()));
            respDtos.add(respDto);
        });
        return respDtos;
    }

    @Override
    @Transactional
    public void updateApproveStatus(String corpId, String spNo, Integer spStatus) {
        log.info("updateApproveStatus,corpId:{},spNo:{},spStatus:{}", corpId, spNo, spStatus);
        // Approval results are matched by spNo, the number applyEvent stored as approveNo. An
        // unknown number is logged and ignored.
        Product product = productMapper.selectByCorpIdAndSpNo(corpId, spNo);
        if (Objects.isNull(product)) {
            log.info("根据corpId:{}, spNo:{}未查询到记录", corpId, spNo);
            return;
        }
        // Every reported status is saved together with the time. Only PASSED also sets the product
        // ONLINE; every other result leaves the sale status as it was.
        product.setApproveStatus(spStatus);
        product.setApproveTime(new Date());
        if (ApproveStatusEnum.PASSED.getValue() == spStatus) {
            product.setStatus(SaleStatusEnum.ONLINE.getValue());
        }
        productMapper.updateByPrimaryKey(product);
    }

    private void applyEvent(Product product, CurrentUserInfo userInfo) {
        log.info("applyEvent, product:{}, userInfo:{}", product, userInfo);
        // The initiator must have a wework user id. It is sent as the approval creator and is also
        // added to the notified users.
        String weworkUserId = userInfo.getWeworkUserId();
        if (StringUtils.isBlank(weworkUserId)){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户不是企微成员，暂不能发起审批流程");
        }

        // The corp must have a PRODUCT_ONLINE flow template with non-blank templateInfo, which
        // holds the template JSON parsed below.
        FlowTemplateDetail templateDetail = flowTemplateDetailMapper.getByCorpIdAndTemplateType(userInfo.getCorpId(), FlowTemplateTypeEnum.PRODUCT_ONLINE.getValue());
        if (Objects.isNull(templateDetail) || StringUtils.isBlank(templateDetail.getTemplateInfo())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未配置产品上线审批模板，暂不能发起产品审批流程");
        }
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        Protocol protocol = protocolMapper.selectByCode(product.getProtocolCode());
        List<String> productDirectors = new ArrayList<>();
        Set<String> weworkUserIds;
        // Approvers are chosen in this order. If the business unit is in
        // NEED_PROJECT_LEADER_APPROVE, all 项目负责人 users approve. Otherwise, if the starter holds
        // the index-0 role, all 产品主管 users approve and 产品总监 users are notified. In every other
        // case, all 产品总监 users approve. A role with no users aborts before any call to the
        // approval system.
        if (NEED_PROJECT_LEADER_APPROVE.contains(product.getBizUnitCode())){
            //如果是项目课和教师项目需要项目负责人审批
            Map<String, List<String>> roleName2WeworkUserIds = scrmUserService.getWeworkUserIdsByRoleName(userInfo.getCorpId(), Sets.newHashSet("项目负责人"));
            if (MapUtils.isEmpty(roleName2WeworkUserIds) || CollectionUtils.isEmpty(roleName2WeworkUserIds.get("项目负责人"))){
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【项目负责人】角色的用户");
            }
            weworkUserIds = Sets.newHashSet(roleName2WeworkUserIds.get("项目负责人"));
        }else if (STARTER_ROLE_NAMES.get(0).equals(userInfo.getCurRole().getRoleName())) {
            // 产品专员发起
            Map<String, List<String>> roleName2WeworkUserIds = scrmUserService.getWeworkUserIdsByRoleName(userInfo.getCorpId(), Sets.newHashSet("产品主管", "产品总监"));
            if (MapUtils.isEmpty(roleName2WeworkUserIds) || CollectionUtils.isEmpty(roleName2WeworkUserIds.get("产品主管"))) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【产品主管】角色的用户");
            }
            weworkUserIds = Sets.newHashSet(roleName2WeworkUserIds.get("产品主管"));
            // emptyIfNull lets a corp with no 产品总监 users still proceed. The list is a new
            // ArrayList because the initiator is appended to it later.
            productDirectors = new ArrayList<>(CollectionUtils.emptyIfNull(roleName2WeworkUserIds.get("产品总监")));
        }else {
            // 产品主管发起的
            Map<String, List<String>> roleName2WeworkUserIds = scrmUserService.getWeworkUserIdsByRoleName(userInfo.getCorpId(), Sets.newHashSet("产品总监"));
            if (MapUtils.isEmpty(roleName2WeworkUserIds) || CollectionUtils.isEmpty(roleName2WeworkUserIds.get("产品总监"))) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【产品总监】角色的用户");
            }
            weworkUserIds = Sets.newHashSet(roleName2WeworkUserIds.get("产品总监"));
        }


        // Everything from parsing the template to the database update sits in one try. Any
        // failure, including the remote call, is logged with the template JSON and rethrown as one
        // business error.
        try {
            TemplateDetailResp templateDetailResp = JacksonUtil.str2Obj(templateDetail.getTemplateInfo(),
                    TemplateDetailResp.class);
            List<Control> controls = templateDetailResp.getTemplateContent().getControls();
            String token = approveTokenService.getAccessToken(userInfo.getCorpId());
            ApplyEventReq applyEventReq = new ApplyEventReq();
            applyEventReq.setTemplateId(templateDetail.getTemplateId());
            applyEventReq.setCreatorUserId(weworkUserId);
            // Sets useTemplateApprover to 0 and supplies a single node approver that holds all of
            // the chosen user ids.
            applyEventReq.setUseTemplateApprover(NumberUtils.INTEGER_ZERO);
            List<NodeApprover> nodeApprovers = Lists.newArrayList();
            applyEventReq.setNodeApprover(nodeApprovers);
            NodeApprover nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(weworkUserIds);
            nodeApprovers.add(nodeApprover);
            // The notifier list is the 产品总监 users (only when the index-0 role starts the approval)
            // plus the initiator.
            productDirectors.add(weworkUserId);
            applyEventReq.setNotifyer(productDirectors);
            applyEventReq.setNotifyType(1);

            ApplyData applyData = new ApplyData();
            List<Content> contents = Lists.newArrayList();
            List<SummaryReq> summaryReqList = Lists.newArrayList();
            applyEventReq.setSummaryList(summaryReqList);
            // Each template control becomes one Text content keyed by the control id, filled
            // according to its first title text. Controls with unmatched titles are still sent,
            // with an empty value. Name, protocol and total each also add one summary line.
            for (Control control : controls) {
                Content content = new Content();
                contents.add(content);
                String textName = control.getProperty().getTitle().get(0).getText();
                String id = control.getProperty().getId();
                content.setId(id);
                content.setControl("Text");
                Value value = new Value();
                if ("产品名称".equals(textName)) {
                    value.setText(product.getName());
                    SummaryReq summaryReq = new SummaryReq();
                    summaryReqList.add(summaryReq);
                    List<SummaryInfoReq> infoReqs = Lists.newArrayList();
                    summaryReq.setSummaryInfo(infoReqs);
                    SummaryInfoReq summaryInfoReq = new SummaryInfoReq();
                    infoReqs.add(summaryInfoReq);
                    summaryInfoReq.setText("产品名称：" + product.getName());
                    summaryInfoReq.setLang("zh_CN");

                } else if ("产品编号".equals(textName)) {
                    value.setText(product.getProductCode());
                } else if ("考试类型".equals(textName)) {
                    value.setText(examType.getExamTypeName());
                } else if ("协议类型".equals(textName)) {
                    value.setText(protocol.getName());
                    SummaryReq summaryReq = new SummaryReq();
                    summaryReqList.add(summaryReq);
                    List<SummaryInfoReq> infoReqs = Lists.newArrayList();
                    summaryReq.setSummaryInfo(infoReqs);
                    SummaryInfoReq summaryInfoReq = new SummaryInfoReq();
                    infoReqs.add(summaryInfoReq);
                    summaryInfoReq.setText("协议类型：" + protocol.getName());
                    summaryInfoReq.setLang("zh_CN");

                } else if ("学费".equals(textName)) {
                    // Exact BigDecimal division by 10000, then two places rounded half-up; for
                    // example, 12345678 becomes "1234.57". Export instead rounds a float
                    // half-down.
                    value.setText(BigDecimal.valueOf(product.getTuitionFee().longValue()).divide(BigDecimal.valueOf(10000L)).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                } else if ("学费合计".equals(textName)) {
                    // The 学费合计 control takes price, not tuition plus extra fee as the export total
                    // does.
                    String amount = BigDecimal.valueOf(product.getPrice().longValue()).divide(BigDecimal.valueOf(10000L)).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
                    value.setText(amount);
                    SummaryReq summaryReq = new SummaryReq();
                    summaryReqList.add(summaryReq);
                    List<SummaryInfoReq> infoReqs = Lists.newArrayList();
                    summaryReq.setSummaryInfo(infoReqs);
                    SummaryInfoReq summaryInfoReq = new SummaryInfoReq();
                    infoReqs.add(summaryInfoReq);
                    summaryInfoReq.setText("学费合计：" + amount);
                    summaryInfoReq.setLang("zh_CN");
                }
                content.setValue(value);
            }

            applyData.setContents(contents);
            applyEventReq.setApplyData(applyData);
            log.info("applyEventReq:{}", applyEventReq.toString());
            ApplyEventResp applyEventResp = oaApi.applyEvent(token, applyEventReq);
            // The spNo is stored and the status set to IN_APPROVAL only after the approval system
            // accepts the request; updateApproveStatus matches later callbacks on this spNo.
            product.setApproveNo(applyEventResp.getSpNo());
            product.setApproveStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
            product.setUpdateBy(userInfo.getId());
            product.setUpdateTime(new Date());
            productMapper.updateByPrimaryKey(product);
        } catch (Exception e) {
            log.error("解析模板详情:{}异常", templateDetail.getTemplateInfo(), e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "发起产品上线审批申请失败,请稍后重试");
        }

    }

    private void validatePaymentAmount(List<ProductProtocolRuleAddReqDto> productProtocolRuleAddReqDtos, Long price){
        // Only rules with a positive amount are considered. If none have one, there is nothing to
        // check and the method returns.
        List<ProductProtocolRuleAddReqDto> filterReqDtos = productProtocolRuleAddReqDtos.stream().filter(productProtocolRuleAddReqDto1 -> productProtocolRuleAddReqDto1.getAmount() != null
                && productProtocolRuleAddReqDto1.getAmount() > 0L).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(filterReqDtos)){
            return;
        }
        Set<Long> protocolRuleIds = filterReqDtos.stream().map(ProductProtocolRuleAddReqDto::getProtocolRuleId).collect(Collectors.toSet());
        if(CollectionUtils.isEmpty(protocolRuleIds)){
            return;
        }
        // Each rule id is mapped to its action. Rules whose id is missing from the map have no
        // action and are skipped in the sum.
        Map<Long, String> protocolRuleId2ActionMap = protocolRuleMapper.getProtocolRuleActionById(protocolRuleIds);
        if(MapUtils.isEmpty(protocolRuleId2ActionMap)){
            return;
        }
        long totalAmount = 0L;
        for (ProductProtocolRuleAddReqDto productProtocolRuleAddReqDto : filterReqDtos) {
            Long protocolRuleId = productProtocolRuleAddReqDto.getProtocolRuleId();
            String action = protocolRuleId2ActionMap.get(protocolRuleId);
            // Only payment and paymentRemain amounts count. Each one must not exceed price, and
            // neither may their sum. For example, price 100000 with payments of 60000 and 50000
            // passes each single check, but the sum of 110000 fails.
            if(ActionEnum.payment.name().equals(action) || ActionEnum.paymentRemain.name().equals(action)){
                totalAmount += productProtocolRuleAddReqDto.getAmount();
                if(productProtocolRuleAddReqDto.getAmount() > price){
                    throw new BusinessException(CommonErrorCode.PARAM_ERROR, "先交/补交的金额不能大于学费合计");
                }
            }
        }
        if(totalAmount > price){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "协议中先交和补交尾款金额之和不能大于产品学费合计");
        }
    }


    /**
     * 保存产品科目关系
     */
    private void addSaveProductSubjectUnitId(Long bizId, String corpId, Long productId, Long userId,
                                             Collection<Long> subjectUnitIds){
        // Builds one link row per subject unit id. All rows share one timestamp for both create
        // and update, and are inserted in a single batch. Every caller checks for an empty id set
        // before calling.
        List<ProductSubjectUnit> productSubjectUnits = new ArrayList<>();
        Date date = new Date();
        for (Long subjectUnitId : subjectUnitIds) {
            ProductSubjectUnit productSubjectUnit = new ProductSubjectUnit();
            productSubjectUnits.add(productSubjectUnit);
            productSubjectUnit.setBizId(bizId);
            productSubjectUnit.setCorpId(corpId);
            productSubjectUnit.setProductId(productId);
            productSubjectUnit.setSubjectUnitId(subjectUnitId);
            productSubjectUnit.setCreateBy(userId);
            productSubjectUnit.setCreateTime(date);
            productSubjectUnit.setUpdateBy(userId);
            productSubjectUnit.setUpdateTime(date);
        }
        productSubjectUnitMapper.batchInsert(productSubjectUnits);
    }

    private String padNumberWithZero(String number, int width) {
        // Appends zeros on the right until the width is reached. Input already at or beyond the
        // width is returned unchanged: ("1234",6) gives "123400" and ("1234567",6) gives
        // "1234567".
        String numberString = String.valueOf(number);
        StringBuilder paddedNumber = new StringBuilder(numberString);
        while (paddedNumber.length() < width) {
            paddedNumber.append("0");
        }
        return paddedNumber.toString();
    }
}
