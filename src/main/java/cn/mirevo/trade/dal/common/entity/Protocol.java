/*
 * Maps the protocol table. It has no corpId or bizId column, so ProtocolMapper's selectByCode and
 * getCodeNameMap take no tenant parameter and span the whole table.
 */
package cn.mirevo.trade.dal.common.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "protocol")
public class Protocol {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "product_type_code")
    private String productTypeCode;

    @Column(name = "name")
    private String name;

    @Column(name = "protocol_code")
    private String protocolCode;
}
