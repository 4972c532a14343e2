/*
 * Maps one row of corp_protocol. A protocol name and code within a corp are linked to a contract
 * template id, which is stored as text, not as a numeric key.
 */
package cn.mirevo.trade.dal.common.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "corp_protocol")
public class CorpProtocol {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "contract_template_id")
    private String contractTemplateId;

    @Column(name = "code")
    private String code;

    @Column(name = "name")
    private String name;

    @Column(name = "corp_id")
    private String corpId;
}
