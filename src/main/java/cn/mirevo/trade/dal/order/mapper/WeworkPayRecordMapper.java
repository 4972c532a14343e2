/*
 * Stores WeCom external-pay bills. The generic CRUD is typed to WeworkPayRecord, but the batch
 * insert takes the SDK's bill objects directly and binds them under the parameter name list.
 */
package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.entity.WeworkPayRecord;
import cn.mirevo.wework.sdk.entity.externalpay.BillListInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkPayRecordMapper extends Mapper<WeworkPayRecord> {

    /**
     * insert WeCom bills (elements: cn.mirevo.wework.sdk.entity.externalpay.BillListInfo, not WeworkPayRecord)
     */
    void batchInsert(@Param("list") List<BillListInfo> result);
}
