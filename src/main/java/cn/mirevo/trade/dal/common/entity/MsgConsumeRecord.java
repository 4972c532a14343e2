/*
 * Maps one row of msg_consume_record, a consumed message with its topic, content, unique tag and
 * md5 string. The row also tracks processing status, failure reason, a receive counter and create
 * and update times.
 */
package cn.mirevo.trade.dal.common.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "msg_consume_record")
public class MsgConsumeRecord {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "topic")
    private String topic;

    @Column(name = "content")
    private String content;

    @Column(name = "unq_tag")
    private String unqTag;

    @Column(name = "status")
    private Integer status;

    @Column(name = "failed_reason")
    private String failedReason;

    /**
     * The receive counter is an Integer column and may be null on rows where it was never set.
     */
    @Column(name = "recv_count")
    private Integer recvCount;

    @Column(name = "md5_str")
    private String md5Str;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_time")
    private Date updateTime;
}
