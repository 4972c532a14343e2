/*
 * MyBatis mapper for XbbMobile rows. To the inherited CRUD it adds a corp-scoped lookup that
 * returns a single entity for a mobile number.
 */
package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.entity.XbbMobile;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface XbbMobileMapper extends Mapper<XbbMobile> {

    /**
     * by mobile
     */
    XbbMobile queryByMobile(@Param("corpId") String corpId, @Param("mobile") String mobile);
}
