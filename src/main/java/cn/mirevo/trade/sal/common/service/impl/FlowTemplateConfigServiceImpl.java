/*
 * Keeps one flow-template config row per corp for each FlowTemplateTypeEnum value, along with the
 * template detail fetched from the OA API for that row. list creates any missing rows for the
 * current user's corp. config swaps in new template ids, fetching and storing each template's
 * detail. detailByTemplateType reads a stored detail back. Every public method takes the corp and
 * operator from LoginUtils.getCurrentUser, so each needs a logged-in request context. A config row
 * holds an empty template id until one is configured, and config clears the old id and detail
 * before assigning a new one.
 */
package cn.mirevo.trade.sal.common.service.impl;

import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.dal.common.entity.FlowTemplateConfig;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateConfigMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.sal.common.req.FlowTemplateConfigReqDto;
import cn.mirevo.trade.sal.common.req.FlowTemplateDetailReqDto;
import cn.mirevo.trade.sal.common.resp.FlowTemplateConfigRespDto;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.common.service.FlowTemplateConfigService;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.req.OaTemplateDetailReq;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.common.utils.lang.BeanUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FlowTemplateConfigServiceImpl implements FlowTemplateConfigService {

    private static final Logger log = LoggerFactory.getLogger(FlowTemplateConfigServiceImpl.class);

    @Autowired
    private FlowTemplateConfigMapper flowTemplateConfigMapper;
    @Autowired
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    @Autowired
    private OaApi oaApi;
    @Autowired
    private ApproveTokenService approveTokenService;

    @Override
    public List<FlowTemplateConfigRespDto> list() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("list,operatorId:{}", userInfo.getId());

        // Config rows are scoped by corp only, so every user of the same corp sees and extends the
        // same set.
        List<FlowTemplateConfig> flowTemplateConfigs = flowTemplateConfigMapper.selectByCorpId(userInfo.getCorpId());
        // No rows at all means this is the corp's first access, so a row is seeded for every enum
        // value and stored in one batch.
        if (CollectionUtils.isEmpty(flowTemplateConfigs)) {
            flowTemplateConfigs = buildFlowTemplateConfigs(userInfo);
            flowTemplateConfigMapper.batchInsert(flowTemplateConfigs);
        } else {
            // Rows exist, so only the types missing from them are added. For example, if the corp
            // has rows for values 1 and 2 and the enum also defines 3, one row for 3 is built and
            // inserted.
            FlowTemplateTypeEnum[] flowTemplateTypeEnums = FlowTemplateTypeEnum.values();
            Set<Integer> templateTypes = flowTemplateConfigs.stream().map(FlowTemplateConfig::getTemplateType)
                    .collect(Collectors.toSet());

            List<FlowTemplateConfig> needAddConfigs = Lists.newArrayList();
            for (FlowTemplateTypeEnum flowTemplateTypeEnum : flowTemplateTypeEnums) {
                if (!templateTypes.contains(flowTemplateTypeEnum.getValue())) {
                    FlowTemplateConfig flowTemplateConfig = new FlowTemplateConfig();
                    needAddConfigs.add(flowTemplateConfig);
                    flowTemplateConfig.setBizId(userInfo.getBizId());
                    flowTemplateConfig.setCorpId(userInfo.getCorpId());
                    flowTemplateConfig.setTemplateType(flowTemplateTypeEnum.getValue());
                    flowTemplateConfig.setTemplateName(flowTemplateTypeEnum.getDesc());
                    flowTemplateConfig.setTemplateId("");
                    flowTemplateConfig.setCreateBy(userInfo.getId());
                    flowTemplateConfig.setCreateTime(new Date());
                    flowTemplateConfig.setUpdateBy(userInfo.getId());
                    flowTemplateConfig.setUpdateTime(new Date());
                    // isPayApply is 1 only for types listed in
                    // FlowTemplateTypeEnum.applyTemplateIds and 0 otherwise, the same rule
                    // buildFlowTemplateConfigs uses.
                    if (FlowTemplateTypeEnum.applyTemplateIds.contains(flowTemplateTypeEnum.getValue())) {
                        //说明对应申请
                        flowTemplateConfig.setIsPayApply(1);
                    } else {
                        flowTemplateConfig.setIsPayApply(0);
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(needAddConfigs)) {
                // New rows are appended to the loaded list so the response includes them alongside
                // the stored ones.
                flowTemplateConfigs.addAll(needAddConfigs);
                flowTemplateConfigMapper.batchInsert(needAddConfigs);
            }


        }
        return BeanUtil.convertToList(flowTemplateConfigs, FlowTemplateConfigRespDto.class);
    }

    /**
     * The call runs in one transaction that rolls back on any exception. The BusinessException
     * thrown at the end for bad or duplicate ids therefore undoes every delete, insert and update
     * made in this call, for all types, not only the failing ones.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void config(Set<FlowTemplateConfigReqDto> params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("config,params:{}, operatorId:{}", params, userInfo.getId());
        // Every param is validated before anything touches the database.
        params.forEach(FlowTemplateConfigReqDto::validateParams);
        // Two params with the same templateType make Collectors.toMap throw IllegalStateException.
        // A type missing from params has no entry and reads as null below.
        Map<Integer, String> templateType2TemplateIdMap = params.stream().collect(Collectors.toMap(FlowTemplateConfigReqDto::getTemplateType, FlowTemplateConfigReqDto::getTemplateId));

        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        List<FlowTemplateConfig> configs = flowTemplateConfigMapper.selectByCorpId(corpId);

        // stringBuilder gathers the names of types whose template fetch failed, and sb gathers the
        // names of types whose id is already used. flag and repeatedFlag put a "、" separator
        // before every name but the first.
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        boolean flag = false;
        boolean repeatedFlag = false;
        for (FlowTemplateConfig config : configs) {
            Integer templateType = config.getTemplateType();
            String newTemplateId = templateType2TemplateIdMap.get(templateType);
            // Objects.equals treats two nulls as equal. A type absent from params with a stored id
            // of "" compares null to "", which differs, so its detail and id are cleared.
            if (Objects.equals(newTemplateId, config.getTemplateId())) {
                //前后没有修改
                log.info("{}对应修改前后的模板id都为:{}", FlowTemplateTypeEnum.get(templateType).getDesc(), newTemplateId);
                continue;
            }
            //先删除模板详情
            flowTemplateDetailMapper.delByCorpIdAndFlowTemplateConfigId(corpId, config.getId());
            //清除模板id
            flowTemplateConfigMapper.clearTemplateIdById(corpId, userId, config.getId());

            if (StringUtils.isBlank(newTemplateId)) {
                //如果新的模板id为空
                flowTemplateDetailMapper.delByCorpIdAndFlowTemplateConfigId(corpId, config.getId());
                flowTemplateConfigMapper.clearTemplateIdById(corpId, userId, config.getId());
                continue;
            }
            //判断同一个企业对应不同的模板类型，是否修改的模板号重复了
            Integer repeatedCount = flowTemplateConfigMapper.selectByCorpIdAndTemplateId(corpId, newTemplateId);
            // This check runs after this config's id was cleared above. Any positive count adds
            // the type to the duplicate list and leaves the config without a template id.
            if (repeatedCount > 0) {
                if (repeatedFlag) {
                    sb.append("、");
                }
                repeatedFlag = true;
                sb.append(FlowTemplateTypeEnum.get(templateType).getDesc());
                continue;
            }


            // A token is fetched separately for each changed type, and only once the id has passed
            // the duplicate check.
            String token = approveTokenService.getAccessToken(corpId);

            OaTemplateDetailReq oaTemplateDetailReq = new OaTemplateDetailReq();
            oaTemplateDetailReq.setTemplateId(newTemplateId);

            // Any exception from the OA fetch or from saving is caught, so the loop goes on with
            // the other types. The failing type is reported as having an incorrect id, and its
            // config keeps the cleared id.
            try {
                TemplateDetailResp templateDetailResp = oaApi.templateDetail(token, oaTemplateDetailReq);

                FlowTemplateDetail flowTemplateDetail = flowTemplateDetailMapper.selectByCorpIdAndConfigId(corpId, config.getId());
                // The whole OA response is stored as JSON text in the detail's templateInfo.
                String templateInfo = JacksonUtil.obj2Str(templateDetailResp);

                // An existing detail row for this config is updated in place; otherwise a new one
                // is built and inserted.
                if (Objects.isNull(flowTemplateDetail)) {
                    flowTemplateDetail = buildFlowTemplateDetail(userInfo, config.getId(), templateInfo);
                    flowTemplateDetailMapper.insert(flowTemplateDetail);
                } else {
                    flowTemplateDetail.setTemplateInfo(templateInfo);
                    flowTemplateDetail.setUpdateBy(userInfo.getId());
                    flowTemplateDetail.setUpdateTime(new Date());
                    flowTemplateDetailMapper.updateByPrimaryKey(flowTemplateDetail);
                }
                // The config takes the new id only after its detail has been saved.
                config.setTemplateId(newTemplateId);
                config.setUpdateBy(userInfo.getId());
                config.setUpdateTime(new Date());
                flowTemplateConfigMapper.updateByPrimaryKey(config);

            } catch (Exception ex) {
                if (flag) {
                    stringBuilder.append("、");
                }
                flag = true;
                stringBuilder.append(FlowTemplateTypeEnum.get(templateType).getDesc());
                log.error("拉取corpId:{},templateType:{},对应的模板templateId:{}失败", corpId, templateType, newTemplateId, ex);
            }
        }
        // With fetch failures for types A and B and a duplicate for C, the message becomes
        // "A、B的模板id不正确;C的模板id重复". With only one kind of problem, it holds just that part.
        String tipMsg = "";
        if (StringUtils.isNotBlank(stringBuilder.toString())) {
            stringBuilder.append("的模板id不正确");
            tipMsg = tipMsg + stringBuilder.toString();
        }
        if (StringUtils.isNotBlank(sb.toString())) {
            sb.append("的模板id重复");
            if (StringUtils.isNotBlank(tipMsg)) {
                tipMsg = tipMsg + ";" + sb;
            } else {
                tipMsg = sb.toString();
            }
        }
        // The error is raised after the loop, so every type is attempted first and the message
        // lists all problems at once.
        if (StringUtils.isNotBlank(tipMsg)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, tipMsg.toString());
        }

    }


    /**
     * Builds one unsaved row per enum value, with an empty template id and the current user as
     * both creator and updater.
     */
    private List<FlowTemplateConfig> buildFlowTemplateConfigs(CurrentUserInfo userInfo) {
        FlowTemplateTypeEnum[] flowTemplateTypeEnums = FlowTemplateTypeEnum.values();
        List<FlowTemplateConfig> configs = Lists.newArrayList();
        for (FlowTemplateTypeEnum flowTemplateTypeEnum : flowTemplateTypeEnums) {
            FlowTemplateConfig flowTemplateConfig = new FlowTemplateConfig();
            configs.add(flowTemplateConfig);
            flowTemplateConfig.setBizId(userInfo.getBizId());
            flowTemplateConfig.setCorpId(userInfo.getCorpId());
            flowTemplateConfig.setTemplateType(flowTemplateTypeEnum.getValue());
            flowTemplateConfig.setTemplateName(flowTemplateTypeEnum.getDesc());
            flowTemplateConfig.setTemplateId("");
            flowTemplateConfig.setCreateBy(userInfo.getId());
            flowTemplateConfig.setCreateTime(new Date());
            flowTemplateConfig.setUpdateBy(userInfo.getId());
            flowTemplateConfig.setUpdateTime(new Date());
            if (FlowTemplateTypeEnum.applyTemplateIds.contains(flowTemplateTypeEnum.getValue())) {
                //说明对应申请
                flowTemplateConfig.setIsPayApply(1);
            } else {
                flowTemplateConfig.setIsPayApply(0);
            }
        }
        return configs;
    }

    /**
     * Builds an unsaved detail row linking the given config id to the serialized template info,
     * stamped with the current user and time.
     */
    private FlowTemplateDetail buildFlowTemplateDetail(CurrentUserInfo userInfo, Long configId, String templateInfo) {
        FlowTemplateDetail flowTemplateDetail = new FlowTemplateDetail();
        flowTemplateDetail.setBizId(userInfo.getBizId());
        flowTemplateDetail.setCorpId(userInfo.getCorpId());
        flowTemplateDetail.setFlowTemplateConfigId(configId);
        flowTemplateDetail.setTemplateInfo(templateInfo);
        flowTemplateDetail.setCreateBy(userInfo.getId());
        flowTemplateDetail.setCreateTime(new Date());
        flowTemplateDetail.setUpdateBy(userInfo.getId());
        flowTemplateDetail.setUpdateTime(new Date());
        return flowTemplateDetail;
    }

    /**
     * Validates the request, then returns the stored detail for the current user's corp and the
     * requested template type, straight from the mapper.
     */
    @Override
    public FlowTemplateDetail detailByTemplateType(FlowTemplateDetailReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        reqDto.validate();
        log.info("flowTemplateDetail detail: {}, userId: {}", JSON.toJSONString(reqDto), userInfo.getId());
        String corpId = userInfo.getCorpId();
        return flowTemplateDetailMapper.getByCorpIdAndTemplateType(corpId, reqDto.getTemplateType());
    }
}
