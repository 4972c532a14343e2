/*
 * Maps one row of the interview_score table through JPA annotations. A row holds a candidate's
 * recruitment and position details, admission number, three BigDecimal scores, an exam period and
 * biz and corp ids. The class has no logic: every accessor reads or writes its field directly.
 * Because @Id sits on a field, JPA uses field access, so column names come from the fields and
 * their @Column names, not from the getters.
 */
package cn.mirevo.trade.dal.common.entity;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Table(name = "interview_score")
public class InterviewScore {

    /**
     * The database creates the key on insert (IDENTITY), so id is null on a new object until the
     * row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "recruit_area")
    private String recruitArea;

    private String agency;

    @Column(name = "recruit_agency")
    private String recruitAgency;

    @Column(name = "position_name")
    private String positionName;

    @Column(name = "recruit_code")
    private String recruitCode;

    @Column(name = "recruit_count")
    private Integer recruitCount;

    /**
     * ranking and the other Integer fields are wrappers, so a missing column value stays null
     * rather than 0, and unboxing it to int throws NullPointerException.
     */
    private Integer ranking;

    @Column(name = "student_name")
    private String studentName;

    @Column(name = "admission_number")
    private String admissionNumber;

    @Column(name = "update_time")
    private Date updateTime;

    /**
     * score, bscore and mscore are BigDecimal, so decimal values stay exact. Compare them with
     * compareTo, because equals also checks scale: 80.0 and 80.00 are not equal under equals.
     */
    private BigDecimal score;

    private BigDecimal bscore;

    private BigDecimal mscore;

    @Column(name = "exam_period")
    private String examPeriod;

    /**
     * A Boolean wrapper has three states (true, false, null). JavaBeans allows the is-prefix
     * getter only for primitive boolean, so the accessor is getIsProcessed.
     */
    @Column(name = "is_processed")
    private Boolean isProcessed;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRecruitArea() {
        return recruitArea;
    }

    public void setRecruitArea(String recruitArea) {
        this.recruitArea = recruitArea;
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

    public Integer getRanking() {
        return ranking;
    }

    public void setRanking(Integer ranking) {
        this.ranking = ranking;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getAdmissionNumber() {
        return admissionNumber;
    }

    public void setAdmissionNumber(String admissionNumber) {
        this.admissionNumber = admissionNumber;
    }

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }

    /**
     * Under JavaBeans the getter name getBScore gives the property name BScore, not bscore,
     * because a name starting with two capitals is kept as is. Property-based binding must use
     * BScore, while persistence still maps through the field.
     */
    public BigDecimal getBScore() {
        return bscore;
    }

    public void setBScore(BigDecimal bscore) {
        this.bscore = bscore;
    }

    public BigDecimal getMScore() {
        return mscore;
    }

    public void setMScore(BigDecimal mscore) {
        this.mscore = mscore;
    }

    public String getExamPeriod() {
        return examPeriod;
    }

    public void setExamPeriod(String examPeriod) {
        this.examPeriod = examPeriod;
    }

    public Boolean getIsProcessed() {
        return isProcessed;
    }

    public void setIsProcessed(Boolean isProcessed) {
        this.isProcessed = isProcessed;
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

    /**
     * Returns the stored Date instance itself, so changing the returned object also changes this
     * entity's value.
     */
    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

}
