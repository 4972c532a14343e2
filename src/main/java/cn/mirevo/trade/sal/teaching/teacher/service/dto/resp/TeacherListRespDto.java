/*
 * One teacher row in the list, with numeric id, teacher number, name, mail prefix and creation
 * time.
 */
package cn.mirevo.trade.sal.teaching.teacher.service.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * 教师列表返回
 */
@Data
public class TeacherListRespDto {

    /**
     * Numeric key of the teacher, separate from the teacher number string below.
     */
    private Long id;

    /**
     * 教师编号
     */
    private String num;

    /**
     * 教师名字
     */
    private String name;

    /**
     * 邮箱前缀
     */
    private String mailPrefix;

    private Date createTime;
}
