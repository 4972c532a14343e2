/*
 * Declares custom bank-account queries on top of the generic CRUD that tk.mybatis Mapper derives
 * from the BankAccount entity.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.common.entity.BankAccount;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.List;


import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface BankAccountMapper extends Mapper<BankAccount> {

    /**
     * A single String is returned, so the statement has to match at most one row per bankName.
     * MyBatis throws TooManyResultsException when more rows come back.
     */
    String queryBankCodeByBankName(@Param("bankName") String bankName);

    /**
     * 按银行名称模糊查询开户银行（bankName 为空查全部），pageDto 为空不分页
     */
    List<BankAccount> queryListByBankName(@Param("bankName") String bankName, @Param("pageDto") PageDto pageDto);

    /**
     * Takes the same bankName filter as queryListByBankName but no pageDto.
     */
    int queryCountByBankName(@Param("bankName") String bankName);
}
