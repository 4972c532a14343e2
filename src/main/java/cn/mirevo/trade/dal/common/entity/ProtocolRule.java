/*
 * Maps one protocol_rule row through JPA, with Lombok @Data generating accessors, equals, hashCode
 * and toString over all fields.
 */
package cn.mirevo.trade.dal.common.entity;

import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Table(name = "protocol_rule")
@Data
public class ProtocolRule implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized forms readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;
 
    /**
     * IDENTITY key, so id is null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
 
    private String protocolCode;
 
    private Long fromRuleId;
 
    private String ruleDescription;
 
    private String specialMark;
 
    private String judgeFunction;
 
    private Integer judgeSort;
 
    private String action;
 
    private String actionParam;
 
    private String frontParam;

}
