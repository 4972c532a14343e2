/*
 * Adds message consumption tracking to the generic MsgConsumeRecord CRUD: find a record by topic
 * and unqTag, bump its receive count by id, then update its status.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.common.entity.MsgConsumeRecord;


import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MsgConsumeRecordMapper extends Mapper<MsgConsumeRecord> {

    MsgConsumeRecord getByTopicAndUnqTag(@Param("topic") String topic, @Param("unqTag") String unqTag);

    void incRecvCountById(@Param("id") Long id);

    void updateConsumeStatus(MsgConsumeRecord msgConsumeRecord);
}
