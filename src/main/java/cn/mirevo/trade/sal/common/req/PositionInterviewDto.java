/*
 * Carries one interview-position record (position, candidate and score fields, with
 * Lombok-generated accessors) and checks it on the server with validate(). Each rule uses
 * Preconditions.checkArgument, which throws IllegalArgumentException carrying the given message,
 * so validation stops at the first field that fails.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class PositionInterviewDto {
    /**
     * 主键id
     */
    private Long id;
    /**
     * 更新人id
     */
    private Long updateBy;
    /**
     * 机构
     */
    private String agency;
    /**
     * 招录机关
     */
    private String recruitAgency;
    /**
     * 职位名称
     */
    private String positionName;
    /**
     * 职位代码
     */
    private String recruitCode;
    /**
     * 招录人数
     */
    private Integer recruitCount;
    /**
     * 准考证号
     */
    private String admissionNumber;
    /**
     * 考生姓名
     */
    private String candidateName;
    /**
     * 笔试成绩
     */
    private Long writtenScore;
    /**
     * 进面最低成绩
     */
    private Long lowestScore;
    /**
     * 考试排名
     */
    private Integer examRank;
    /**
     * 备注
     */
    private String remark;
    /**
     * 分差
     */
    private Long diffScore;
    private Integer defendType;

    public void validate() {
        // Agency and recruiting agency are optional. A null, empty or whitespace-only value is
        // replaced with an empty string, so later code never sees null here. A non-blank value
        // must be at most 256 characters.
        if (StringUtils.isNotBlank(agency)) {
            Preconditions.checkArgument(agency.length() <= 256, "机构不合法");
        }else {
            agency = "";
        }
        if (StringUtils.isNotBlank(recruitAgency)) {
            Preconditions.checkArgument(recruitAgency.length() <= 256, "招录机关不合法");
        }else {
            recruitAgency = "";
        }
        // 服务端校验
        Preconditions.checkArgument(
                StringUtils.isNotBlank(positionName) && positionName.length() <= 256,
                "职位名称不合法");
        Preconditions.checkArgument(
                StringUtils.isNotBlank(recruitCode) && recruitCode.length() <= 256,
                "职位代码不合法");
        // The recruit count is required, and zero is accepted: null or -1 fails, while 0 passes.
        Preconditions.checkArgument(recruitCount != null && recruitCount >= 0, "招录人数不合法");
        Preconditions.checkArgument(
                StringUtils.isNotBlank(admissionNumber) && admissionNumber.length() <= 256,
                "准考证号不合法");
        Preconditions.checkArgument(
                StringUtils.isNotBlank(candidateName) && candidateName.length() <= 256,
                "考生姓名不合法");
        // Both scores may be null, but a value that is present must not be negative. For example,
        // a written score of -5 fails. The exam rank, remark, score difference and defendType are
        // not checked.
        if (writtenScore != null) {
            Preconditions.checkArgument(writtenScore >= 0,
                    "笔试成绩不合法");
        }
        if (lowestScore != null){
            Preconditions.checkArgument(lowestScore >= 0, "进面最低分数不合法");
        }
    }
}
