/*
 * Maps one row of the position_interview table through JPA annotations. A row holds a candidate's
 * position and recruitment data, written, lowest and diff scores, an exam rank, a deletion flag
 * and create/update audit fields. The class only holds state: every getter returns its field and
 * every setter overwrites it, with no checks. Nothing here computes diffScore from the other
 * scores; it keeps whatever the caller set. Field placement of @Id makes JPA use field access, so
 * columns come from the fields and @Column names, not from the accessors.
 */
package cn.mirevo.trade.dal.common.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Table(name = "position_interview")
public class PositionInterview {

    /**
     * IDENTITY leaves key creation to the database, so id is null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "exam_type_code")
    private String examTypeCode;

    @Column(name = "exam_period")
    private String examPeriod;

    private String agency;

    @Column(name = "recruit_agency")
    private String recruitAgency;

    @Column(name = "position_name")
    private String positionName;

    @Column(name = "recruit_code")
    private String recruitCode;

    @Column(name = "recruit_count")
    private Integer recruitCount;

    @Column(name = "admission_number")
    private String admissionNumber;

    @Column(name = "candidate_name")
    private String candidateName;

    /**
     * writtenScore, lowestScore and diffScore are Long, so they hold whole numbers only; a score
     * such as 72.5 must be rounded by whoever sets it.
     */
    @Column(name = "written_score")
    private Long writtenScore;

    @Column(name = "lowest_score")
    private Long lowestScore;

    /**
     * examRank and the other Integer fields are wrappers, so a missing value is null, and unboxing
     * it to int throws NullPointerException.
     */
    @Column(name = "exam_rank")
    private Integer examRank;

    private String remark;

    /**
     * isDeleted is an Integer column, not a Boolean. This class gives its values no meaning and
     * never sets it itself.
     */
    @Column(name = "is_deleted")
    private Integer isDeleted;

    /**
     * The create and update audit fields are plain values. Nothing in this class fills them, so
     * they stay null unless they are set before saving.
     */
    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;

    @Column(name = "diff_score")
    private Long diffScore;

    /**
     * defendType is an Integer code with no constants or checks in this class, so it accepts any
     * integer or null.
     */
    @Column(name = "defend_type")
    private Integer defendType;


    /**
     * The diff score and defend type accessors come first but work like all the others, as a
     * direct read or write of the field.
     */
    public Long getDiffScore() {
        return diffScore;
    }

    public void setDiffScore(Long diffScore) {
        this.diffScore = diffScore;
    }

    public Integer getDefendType() {
        return defendType;
    }

    public void setDefendType(Integer defendType) {
        this.defendType = defendType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getExamTypeCode() {
        return examTypeCode;
    }

    public void setExamTypeCode(String examTypeCode) {
        this.examTypeCode = examTypeCode;
    }

    public String getExamPeriod() {
        return examPeriod;
    }

    public void setExamPeriod(String examPeriod) {
        this.examPeriod = examPeriod;
    }

    public String getAgency() {
        return agency;
    }

    public void setAgency(String agency) {
        this.agency = agency;
    }

    public String getRecruitAgency() {
        return recruitAgency;
    }

    public void setRecruitAgency(String recruitAgency) {
        this.recruitAgency = recruitAgency;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public String getRecruitCode() {
        return recruitCode;
    }

    public void setRecruitCode(String recruitCode) {
        this.recruitCode = recruitCode;
    }

    public Integer getRecruitCount() {
        return recruitCount;
    }

    public void setRecruitCount(Integer recruitCount) {
        this.recruitCount = recruitCount;
    }

    public String getAdmissionNumber() {
        return admissionNumber;
    }

    public void setAdmissionNumber(String admissionNumber) {
        this.admissionNumber = admissionNumber;
    }

    public String getCandidateName() {
        return candidateName;
    }

    public void setCandidateName(String candidateName) {
        this.candidateName = candidateName;
    }

    public Long getWrittenScore() {
        return writtenScore;
    }

    public void setWrittenScore(Long writtenScore) {
        this.writtenScore = writtenScore;
    }

    public Long getLowestScore() {
        return lowestScore;
    }

    public void setLowestScore(Long lowestScore) {
        this.lowestScore = lowestScore;
    }

    public Integer getExamRank() {
        return examRank;
    }

    public void setExamRank(Integer examRank) {
        this.examRank = examRank;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Integer isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Long getCreateBy() {
        return createBy;
    }

    public void setCreateBy(Long createBy) {
        this.createBy = createBy;
    }

    /**
     * Getters return the stored Date instance, so changing that object changes the entity's value
     * without going through the setter.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getUpdateBy() {
        return updateBy;
    }

    public void setUpdateBy(Long updateBy) {
        this.updateBy = updateBy;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

}
