/*
 * Bundles optional filter values, a paging object and two flags into one mutable bean. Lombok's
 * @Data generates its getters, setters, equals, hashCode and toString. A caller sets only the
 * fields it needs, and every boxed or collection field it skips stays null.
 */
package cn.mirevo.trade.dal.teaching.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

@Data
public class ClassQueryParam {
    private Set<String> classCodes;
    private String classCode;
    private String className;
    private String examTypeCode;
    private String productTypeCode;
    private Long chargeManId;
    private Date classStartDate1;
    private Date classStartDate2;
    private Date classEndDate1;
    private Date classEndDate2;
    private Integer status;
    /**
     * Paging settings travel in the same object as the filters.
     */
    private PageDto pageDto;
    private String corpId;
    private Collection<Long> manageUserIds;
    private Set<Long> classIds;
    private Set<String> bizUnitCodes;
    private String bizUnitCode;
    private Long branchSchoolId;
    private Long userId;
    private Integer chargeManFeedbackStatus;
    private Integer teacherFeedbackStatus;
    private String examPeriod;
    private String classroomId;
    private List<Long> superVisorIds;
    private Long teacherId;
    private Long studentId;
    private Set<Long> shareIds;
    private Set<Long> manageSchoolIds;
    private Long userSchoolId;
    /**
     * This and the next field are primitive booleans, so unlike the boxed fields they are never
     * null and start as false.
     */
    private boolean queryShareClass;

    private boolean directReturnEmpty = false;

}
