/*
 * Holds an applicant's admission number, interview score and attachment details; validateParam
 * fills null fields with defaults.
 */
package cn.mirevo.trade.sal.discount.dto;

import java.util.Optional;

import lombok.Data;

@Data
public class QualifierDto {
    // 入学编号
    private String admissionNumber;
    // 面试分数
    private Float interviewScore;
    // 文件url
    private String attachmentUrl;
    // 文件名称
    private String attachmentName;

    /**
     * Replaces nulls in place: the score becomes 0 and the text fields become empty strings, while
     * non-null values stay unchanged.
     */
    public void validateParam() {
        interviewScore = Optional.ofNullable(interviewScore).orElse(0f);
        attachmentUrl = Optional.ofNullable(attachmentUrl).orElse("");
        admissionNumber = Optional.ofNullable(admissionNumber).orElse("");
        attachmentName = Optional.ofNullable(attachmentName).orElse("");
    }
}
