// Stand-in for the SCRM platform (com.kuaike.scrm): the tk.mybatis mapper of its e-contract template table.
package com.kuaike.scrm.dal.contract.mapper;

import com.kuaike.scrm.dal.contract.entity.ContractTemplate;

import tk.mybatis.mapper.common.Mapper;

public interface ContractTemplateMapper extends Mapper<ContractTemplate> {
}
