/*
 * Carries the input for creating a teacher, checks it, and turns it into the entity to insert. The
 * service calls validate first, then toTeacher with the logged-in user and a freshly generated
 * number.
 */
package cn.mirevo.trade.sal.teaching.teacher.service.dto.req;

import cn.mirevo.trade.dal.teaching.entity.Teacher;

import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanUtils;

/**
 * 教师新建请求参数
 */
@Data
public class TeacherAddReqDto {

    /**
     * 教师名字
     */
    private String name;
    /**
     * 邮箱前缀
     */
    private String mailPrefix;

    /**
     * 转换为实体
     * @param userInfo
     * @param num
     * @return
     */
    public Teacher toTeacher(CurrentUserInfo userInfo, String num) {
        Teacher teacher = new Teacher();
        // Copies same-named properties such as name and mailPrefix; num, tenant and audit fields
        // are set afterwards, so they never come from the request.
        BeanUtils.copyProperties(this, teacher);
        teacher.setNum(num);
        teacher.setBizId(userInfo.getBizId());
        teacher.setCorpId(userInfo.getCorpId());
        teacher.setIsDeleted(NumberUtils.INTEGER_ZERO);
        // One Date is shared so createTime and updateTime match exactly on insert.
        final Date currentDate = new Date();
        teacher.setCreateBy(userInfo.getId());
        teacher.setCreateTime(currentDate);
        teacher.setUpdateBy(userInfo.getId());
        teacher.setUpdateTime(currentDate);
        return teacher;
    }

    /**
     * Whitespace-only values also fail, with IllegalArgumentException.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "姓名不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(mailPrefix), "邮箱前缀不能为空");
    }
}
