/*
 * Query for a student's position interview, matched by exam period, student name and recruit code.
 * All three are required.
 */
package cn.mirevo.trade.sal.common.req;

import org.apache.commons.lang3.StringUtils;
import com.netflix.servo.util.Preconditions;

import lombok.Data;

@Data
public class QueryPositionInterviewByStudentReqDto {
    /**
     * 考试期次
     */
    private String examPeriod;
    /**
     * 学生姓名
     */
    private String studentName;
    /**
     * 招录编号
     */
    private String recruitCode;

    /**
     * Fails on the first field that is null, empty or only whitespace, and reports that field's
     * message.
     */
    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(examPeriod),"考试期次不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(studentName),"学生姓名不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(recruitCode),"招录编号不能为空");
    }
}
