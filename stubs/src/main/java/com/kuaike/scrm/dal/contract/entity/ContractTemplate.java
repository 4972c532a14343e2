// Stand-in for the SCRM platform (com.kuaike.scrm): its e-contract template table, read by the trade service.
package com.kuaike.scrm.dal.contract.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Table(name = "contract_template")
@Data
public class ContractTemplate {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 模板名称
     */
    @Column(name = "template_name")
    private String templateName;
}
