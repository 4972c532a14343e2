/*
 * Checks that a delete request names a subject unit, and soft-deletes a loaded SubjectUnit by
 * setting its deleted flag and stamping the updater.
 */
package cn.mirevo.trade.sal.subjectUnit.dto.req;

import cn.mirevo.trade.dal.product.entity.SubjectUnit;

import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.math.NumberUtils;

@Data
public class SubjectUnitDelReqDto {

    /**
     * 科目单元Id
     */
    private Long subjectUnitId;

    public void validate() {

        Preconditions.checkArgument(Objects.nonNull(subjectUnitId), "科目阶段id不能为空");
    }

    /**
     * Only changes the given entity in memory; nothing is saved here.
     */
    public void del(SubjectUnit subjectUnit, CurrentUserInfo userInfo) {

        subjectUnit.setIsDeleted(NumberUtils.INTEGER_ONE);
        subjectUnit.setUpdateBy(userInfo.getId());
        subjectUnit.setUpdateTime(new Date());
    }
}
