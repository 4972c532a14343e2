package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.common.entity.BankAccount;


import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface BankAccountMapper extends Mapper<BankAccount> {

    String queryBankCodeByBankName(@Param("bankName") String bankName);
}
