/*
 * Maps one row of exam_type, holding an exam type's code and display name scoped to a corp. The
 * database generates id on insert.
 */
package cn.mirevo.trade.dal.common.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "exam_type")
public class ExamType {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "exam_type_code")
    private String examTypeCode;

    @Column(name = "exam_type_name")
    private String examTypeName;

    @Column(name = "corp_id")
    private String corpId;
}
