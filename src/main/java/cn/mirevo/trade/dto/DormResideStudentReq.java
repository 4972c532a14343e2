package cn.mirevo.trade.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * @description 住宿学员列表查询条件
 */
@Data
@ApiModel("住宿学员列表查询条件")
public class DormResideStudentReq implements Serializable {
    /**
     * 班级名称
     */
    @ApiModelProperty("班级名称")
    private String className;
    /**
     * 班级编号
     */
    @ApiModelProperty("班级编号")
    private String classCode;
    /**
     * 押金状态
     */
    @ApiModelProperty("押金状态")
    private Integer depositStatus;
    /**
     * 学员查询条件 姓名/手机号
     */
    @ApiModelProperty("学员查询条件 姓名/手机号")
    private String studentQuery;
    /**
     * 住宿类型
     */
    private Integer residentType;
    /**
     * 入住时间-开始
     */
    private Date checkinTimeBegin;
    /**
     * 入住时间-结束
     */
    private Date checkinTimeEnd;
    /**
     * 退宿时间-开始
     */
    private Date checkoutTimeBegin;
    /**
     * 退宿时间-结束
     */
    private Date checkoutTimeEnd;
    /**
     * 房间号
     */
    private String roomNo;

    /**
     * 住宿状态
     */
    private Integer resideStatus;
    /**
     * 分页信息
     */
    @ApiModelProperty("分页信息")
    private PageDto pageDto;
}
