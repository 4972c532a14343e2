package cn.mirevo.trade.sal.common.service.impl;

import cn.mirevo.trade.dal.common.mapper.SequenceMapper;
import cn.mirevo.trade.sal.common.req.BizIdAndCorpIdDto;
import cn.mirevo.trade.sal.common.req.ClassNoReqDto;
import cn.mirevo.trade.sal.common.req.CourseNoReqDto;
import cn.mirevo.trade.sal.common.req.OrderNoReqDto;
import cn.mirevo.trade.sal.common.req.ProductCodeReqDto;
import cn.mirevo.trade.sal.common.service.SequenceService;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 全局唯一编码生成：编码 = 前缀 + 该前缀下的流水号（每个企业、每种编码、每个前缀各自递增）
 */
@Service
public class SequenceServiceImpl implements SequenceService {

    private static final Logger log = LoggerFactory.getLogger(SequenceServiceImpl.class);

    /**
     * These names key separate counters in the sequence table. Renaming one restarts its
     * numbering.
     */
    private static final String PRODUCT = "product";
    private static final String COURSE = "course";
    private static final String ORDER = "order";
    private static final String CLASS = "class";

    @Autowired
    private SequenceMapper sequenceMapper;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public String genProductCode(ProductCodeReqDto reqDto) {
        // Parts are trimmed and joined with no separator, and null counts as empty. So "AB"+"C"
        // and "A"+"BC" share one prefix and one counter.
        String prefix = join(reqDto.getBizUnitCode(), reqDto.getExamTypeCode(), reqDto.getProductTypeCode(),
            reqDto.getExamPeriod());
        // A value of 7 gives prefix+"007". leftPad never truncates, so 1000 gives four digits.
        return gen(reqDto, PRODUCT, prefix, 3);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public String genCourseNo(CourseNoReqDto reqDto) {
        Preconditions.checkArgument(StringUtils.isNotBlank(reqDto.getProductCode()), "产品编码不能为空");
        String prefix = join(reqDto.getProductCode(), reqDto.getBranchSchoolCode());
        return gen(reqDto, COURSE, prefix, 3);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public String genOrderNo(OrderNoReqDto orderNoReqDto) {
        Preconditions.checkArgument(StringUtils.isNotBlank(orderNoReqDto.getCourseNo()), "课程编号不能为空");
        // Orders count per course number, padded to 4 digits.
        return gen(orderNoReqDto, ORDER, orderNoReqDto.getCourseNo(), 4);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public String genClassNo(ClassNoReqDto classNoReqDto) {
        String prefix = join(classNoReqDto.getClassCode(), classNoReqDto.getBizUnitCode(),
            classNoReqDto.getExamTypeCode(), classNoReqDto.getProductTypeCode(), classNoReqDto.getExamPeriod(),
            classNoReqDto.getBranchSchoolCode());
        return gen(classNoReqDto, CLASS, prefix, 3);
    }

    /**
     * 该前缀的流水号加一并读出，拼成编码
     */
    private String gen(BizIdAndCorpIdDto reqDto, String defineName, String prefix, int width) {
        // Increment and read must run in the caller's transaction, so the value read is the one
        // just written. bizId is passed to the upsert, but the read ignores it.
        Preconditions.checkArgument(StringUtils.isNotBlank(reqDto.getCorpId()), "企业id不能为空");
        sequenceMapper.insertOrUpdate(reqDto.getBizId(), reqDto.getCorpId(), defineName, prefix);
        Integer value = sequenceMapper.selectCurrentValue(reqDto.getCorpId(), defineName, prefix);
        // Null means no counter row exists for this company, name and prefix after the upsert.
        Preconditions.checkState(value != null, "生成编码失败");
        String code = prefix + StringUtils.leftPad(String.valueOf(value), width, '0');
        log.info("gen {} code:{}", defineName, code);
        return code;
    }

    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(StringUtils.trimToEmpty(part));
        }
        return sb.toString();
    }
}
