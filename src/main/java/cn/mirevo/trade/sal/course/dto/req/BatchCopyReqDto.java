/*
 * Carries the Course entities to copy in one batch, plus sale settings and start and end dates
 * shared by the copies. validate() checks the list, then the start date, then the end date, and
 * throws a BusinessException with PARAM_ERROR at the first failure.
 */
package cn.mirevo.trade.sal.course.dto.req;

import cn.mirevo.trade.dal.course.entity.Course;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * @Description: 批量复制课程
 */

@Data
public class BatchCopyReqDto {

    /**
     * 批量复制的 copyList
     */
    private List<Course> courses;

    /**
     * 支付最大数量
     */
    private Integer maxSaleCount;

    /**
     * 是否需要全款支付
     */
    private Integer isFullPayRequired;

    /**
     * 定金
     */
    private Long frontMoney;

    /**
     * 开课时间
     */
    private Date startDate;

    /**
     * 结课时间
     */
    private Date endDate;

    /**
     * 校验
     */
    public void validate() {
        // A null list and an empty list fail the same way.
        if(courses == null || courses.isEmpty()){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"课程不能为空");
        }
        // The sale settings and the deposit are not checked here.
        if(startDate == null){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"开课时间不能为空");
        }
        if(endDate == null){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"结课时间不能为空");
        }
    }
}
