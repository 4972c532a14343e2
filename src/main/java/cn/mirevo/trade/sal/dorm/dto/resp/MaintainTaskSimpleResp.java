/*
 * Returns one maintenance task a user reported, with its location, status and label, handling
 * remark, problem text and pictures.
 */
package cn.mirevo.trade.sal.dorm.dto.resp;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 我上报的维修任务
 */
@Data
public class MaintainTaskSimpleResp {

    /**
     * 任务编号
     */
    private String num;

    private Integer block;

    private String roomNo;

    private String bedNo;

    /**
     * statusDesc is the readable label for this code and is not derived here.
     */
    private Integer status;

    private String statusDesc;

    /**
     * 处理备注
     */
    private String remark;

    /**
     * 问题描述
     */
    private String questionDesc;

    /**
     * 问题配图
     */
    private List<String> picUrls;

    private Date createTime;
}
