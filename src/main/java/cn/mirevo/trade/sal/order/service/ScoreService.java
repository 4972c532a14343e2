/*
 * Declares score operations: listing by order number, adding a score (returns a String), matching
 * a score to a protocol rule, updating approval by corp and approval number, generating score
 * records from interview scores, and a parameterless automatic approval pass.
 */
package cn.mirevo.trade.sal.order.service;

import cn.mirevo.trade.sal.order.req.GenerateScoreRecordReqDto;
import cn.mirevo.trade.sal.order.req.ScoreAddReqDto;
import cn.mirevo.trade.sal.order.req.ScoreJudgeRuleReqDto;
import cn.mirevo.trade.sal.order.resp.ScoreListRespDto;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;

import java.util.List;

/**
 * 成绩
 */
public interface ScoreService {

    List<ScoreListRespDto> list(String orderNo);

    String add(ScoreAddReqDto reqDto);

    ProductProtocolRuleRespDto judgeRule(ScoreJudgeRuleReqDto reqDto);

    void updateApproveStatus(String corpId, String spNo, Integer spStatus);

    void generateFailedScoreByInterviewScore(GenerateScoreRecordReqDto reqDto);

    void generateScoreByInterviewScore(GenerateScoreRecordReqDto reqDto);

    void autoApproveByGenerateScoreRecord();
}
