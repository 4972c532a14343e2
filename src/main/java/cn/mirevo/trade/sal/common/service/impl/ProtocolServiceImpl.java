/*
 * Manages the protocols a corporation can attach to products. A global protocol table holds every
 * protocol and its product type, and a per-corporation copy holds the display name and the bound
 * contract template. initCorpProtocol creates the per-corporation copies. list, simpleList and
 * bindOrUnbindTemplate work only against the current user's corporation, so they return empty
 * results or fail until that has run. ruleDetail reads rules by protocol code without any
 * corporation filter.
 */
package cn.mirevo.trade.sal.common.service.impl;

import cn.mirevo.trade.dal.common.entity.CorpProtocol;
import cn.mirevo.trade.dal.common.entity.Protocol;
import cn.mirevo.trade.dal.common.entity.ProtocolRule;
import cn.mirevo.trade.dal.common.mapper.CorpProtocolMapper;
import cn.mirevo.trade.dal.common.mapper.ProtocolMapper;
import cn.mirevo.trade.dal.common.mapper.ProtocolRuleMapper;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.common.req.BindOrUnbindTemplateReqDto;
import cn.mirevo.trade.sal.common.req.BizIdAndCorpIdDto;
import cn.mirevo.trade.sal.common.req.ProtocolListReqDto;
import cn.mirevo.trade.sal.common.resp.ProtocolRespDto;
import cn.mirevo.trade.sal.common.resp.ProtocolRuleRespDto;
import cn.mirevo.trade.sal.common.resp.SimpleProtocolRespDto;
import cn.mirevo.trade.sal.common.service.ProtocolService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProtocolServiceImpl implements ProtocolService {

    private static final Logger log = LoggerFactory.getLogger(ProtocolServiceImpl.class);

    @Autowired
    private ProtocolMapper protocolMapper;
    @Autowired
    private ProtocolRuleMapper protocolRuleMapper;
    @Autowired
    private CorpProtocolMapper corpProtocolMapper;

    @Override
    public List<ProtocolRespDto> list() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("list, operatorId:{}", currentUserInfo.getId());

        CorpProtocol query = new CorpProtocol();
        query.setCorpId(currentUserInfo.getCorpId());
        List<CorpProtocol> corpProtocols = corpProtocolMapper.select(query);
        if (CollectionUtils.isEmpty(corpProtocols)) {
            log.info("企业corpId:{}还未初始化协议", currentUserInfo.getCorpId());
            return Collections.emptyList();
        }
        // Global protocols keyed by code; if two rows share a code the first one wins, where toMap
        // would otherwise throw IllegalStateException.
        Map<String, Protocol> code2ProtocolMap = protocolMapper.selectAll().stream()
            .collect(Collectors.toMap(Protocol::getProtocolCode, Function.identity(), (a, b) -> a));

        List<ProtocolRespDto> respDtos = Lists.newArrayListWithCapacity(corpProtocols.size());
        for (CorpProtocol corpProtocol : corpProtocols) {
            ProtocolRespDto respDto = new ProtocolRespDto();
            // The DTO is added before it is filled; the setters below still take effect because
            // the list holds the same object.
            respDtos.add(respDto);
            respDto.setProtocolCode(corpProtocol.getCode());
            respDto.setName(corpProtocol.getName());
            respDto.setTemplateId(corpProtocol.getContractTemplateId());
            // hasRule comes from ProtocolCodeEnum, not from the rule table, so it depends on the
            // code alone.
            respDto.setHasRule(ProtocolCodeEnum.hasRule(corpProtocol.getCode()));
            Protocol protocol = code2ProtocolMap.get(corpProtocol.getCode());
            // A corporation protocol with no matching global row keeps productTypeCode null rather
            // than failing.
            if (protocol != null) {
                respDto.setProductTypeCode(protocol.getProductTypeCode());
            }
        }
        return respDtos;
    }

    @Override
    public List<SimpleProtocolRespDto> simpleList(ProtocolListReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("simpleList,params:{}, operatorId:{}", reqDto, currentUserInfo.getId());

        // Name lookup by code for this corporation; if the corporation has no protocols, nothing
        // is returned.
        Map<String, String> code2NameMap = corpProtocolMapper.selectCodeAndNameByCorpId(currentUserInfo.getCorpId());
        if (MapUtils.isEmpty(code2NameMap)) {
            return Collections.emptyList();
        }
        // A null request or a blank product type turns off the product-type filter below.
        String productTypeCode = reqDto == null ? null : reqDto.getProductTypeCode();
        List<Protocol> protocols = protocolMapper.selectAll();

        List<SimpleProtocolRespDto> respDtos = Lists.newArrayList();
        // The loop follows the order of the global protocols and uses their product types. Each
        // protocol must be a known ProtocolCodeEnum code and must also exist for this corporation.
        for (Protocol protocol : protocols) {
            String code = protocol.getProtocolCode();
            if (!ProtocolCodeEnum.contains(code) || !code2NameMap.containsKey(code)) {
                continue;
            }
            // 协议的产品类型为空时适用于任何产品类型（同 ProductServiceImpl.add 的校验）
            if (StringUtils.isNotBlank(productTypeCode) && StringUtils.isNotEmpty(protocol.getProductTypeCode())
                    && !productTypeCode.equals(protocol.getProductTypeCode())) {
                // Example: a filter of PT1 keeps protocols typed PT1 or with an empty type, and
                // skips protocols typed PT2.
                continue;
            }
            SimpleProtocolRespDto respDto = new SimpleProtocolRespDto();
            respDto.setProtocolCode(code);
            // The name shown is the corporation's own copy, not the global protocol name.
            respDto.setName(code2NameMap.get(code));
            respDtos.add(respDto);
        }
        return respDtos;
    }

    @Override
    public List<ProtocolRuleRespDto> ruleDetail(String protocolCode) {
        log.info("ruleDetail, protocolCode:{}", protocolCode);
        // A blank code returns an empty list without touching the database.
        if (StringUtils.isBlank(protocolCode)) {
            return Lists.newArrayList();
        }
        List<ProtocolRule> rules = protocolRuleMapper.selectListByQuery(protocolCode, null, null);
        List<ProtocolRuleRespDto> respDtos = Lists.newArrayList();
        if (CollectionUtils.isEmpty(rules)) {
            return respDtos;
        }
        for (ProtocolRule rule : rules) {
            ProtocolRuleRespDto respDto = new ProtocolRuleRespDto();
            // Spring copies properties with matching names and compatible types; DTO fields with
            // no counterpart in ProtocolRule stay null.
            BeanUtils.copyProperties(rule, respDto);
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * Runs in one transaction, so a failed insert rolls back every copy made in this call, for
     * checked and unchecked exceptions alike.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void initCorpProtocol(BizIdAndCorpIdDto reqDto) {
        log.info("initCorpProtocol,reqDto:{}", reqDto);
        Preconditions.checkArgument(StringUtils.isNotBlank(reqDto.getCorpId()), "企业id不能为空");
        for (Protocol protocol : protocolMapper.selectAll()) {
            // Existing codes are skipped, so calling this again only adds global protocols that
            // have no copy yet instead of duplicating rows.
            if (corpProtocolMapper.selectByCorpIdAndCode(reqDto.getCorpId(), protocol.getProtocolCode()) != null) {
                continue;
            }
            CorpProtocol corpProtocol = new CorpProtocol();
            corpProtocol.setCorpId(reqDto.getCorpId());
            corpProtocol.setCode(protocol.getProtocolCode());
            corpProtocol.setName(protocol.getName());
            // A new copy starts with an empty string rather than null as its template id.
            corpProtocol.setContractTemplateId("");
            corpProtocolMapper.insert(corpProtocol);
        }
    }

    @Override
    public void bindOrUnbindTemplate(BindOrUnbindTemplateReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("bindOrUnbindTemplate,params:{}, operatorId:{}", reqDto, currentUserInfo.getId());
        // Validation happens after logging, so invalid requests still appear in the log.
        reqDto.validateParams();

        CorpProtocol corpProtocol = corpProtocolMapper.selectByCorpIdAndCode(currentUserInfo.getCorpId(),
            reqDto.getProtocolCode());
        // The lookup is scoped to the caller's corporation, so a code that exists only for another
        // corporation is reported as missing.
        if (corpProtocol == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "协议不存在");
        }
        // Binding and unbinding share this path: whatever templateId the request carries replaces
        // the stored one.
        corpProtocol.setContractTemplateId(reqDto.getTemplateId());
        corpProtocolMapper.updateByPrimaryKey(corpProtocol);
    }
}
