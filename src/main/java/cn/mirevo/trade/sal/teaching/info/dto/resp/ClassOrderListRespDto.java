package cn.mirevo.trade.sal.teaching.info.dto.resp;

import java.util.Date;

import lombok.Data;

@Data
public class ClassOrderListRespDto extends OrderListRespDto {
    
    /**
     * 班级单课程订单id
     */
    private String classCourseOrderId;
    
    /**
     * 班级单课程订单 在班状态
     */
    private Integer onClassStatus;
    
    /**
     * 班级单课程订单 在班状态描述
     */
    private String onClassStatusDesc;
    
    /**
     * 加入课程时间
     */
    private Date joinClassTime;
    
    /**
     * 停课时间
     */
    private Date quitClassTime;
    
    /**
     * 停留天数
     */
    private Float stayDay;
    
    /**
     * 费用
     */
    private Long stayFee;
    
    /**
     * 进班时间
     */
    private Date inClassTime;
    
    /**
     * 出班时间
     */
    private Date outClassTime;

    /**
     * 班级单课程订单 编号
     */
    private String num;
    
    /**
     * 班级单课程订单 学段科目
     */
    private String studyPhaseSubject;
    
    /**
     * 班级单课程订单 职位名称
     */
    private String positionName;
    
    /**
     * 班级单课程订单 招录编码
     */
    private String recruitCode;
    
    /**
     * 班级单课程订单 招录地区
     */
    private String recruitArea;
    
    /**
     * 班级单课程订单 招录机构
     */
    private String recruitAgency;
    
    /**
     * 班级单课程订单 报名数
     */
    private Integer positionSignUpCount;
    
    /**
     * 班级单课程订单 机构
     */
    private String agency;
    
    /**
     * 班级单课程订单 招录人数
     */
    private Integer recruitCount;
    
    /**
     * 班级单课程订单 招录备注
     */
    private String recruitRemark;
    
    /**
     * 班级单课程订单 班内报招
     */
    private Long positionCountInClass;
    
    /**
     * 班级单课程订单 班级名称
     */
    private String className;
    
    /**
     * 班级单课程订单 班级编码
     */
    private String classCode;
    
    /**
     * 班级单课程订单 教室
     */
    private String classroomName;

    /**
     * 班级单课程订单 创建时间
     */
    private Date orderCreateTime;

    /**
     * 学员创建时间
     */
    private Date createTime;

    /**
     * 是否关注
     */
    private Integer subscribe;

    /**
     * 学生unionid
     */
    private String unionId;

    /**
     * 分差
     */
    private Long diffScore;

    /**
     * 答辩类型
     */
    private Integer defendType;

    /**
     * 答辩类型中文
     */
    private String defendTypeName;
    
    /**
     * 面试状态描述
     */
    private String interviewStatusDesc;
    
    /**
     * 考试排名
     */
    private Integer examRank;
    
    /**
     * 定金支付状态
     */
    private Integer depositStatus;
    
    /**
     * 定金支付状态描述
     */
    private String depositStatusDesc;
    
    /**
     * 宿舍入住状态
     */
    private Integer dormResideStatus;
    
    /**
     * 宿舍入住状态描述
     */
    private String dormResideStatusDesc;

    /**
     * 班级单课程订单 是否是老生
     */
    private Integer isOldStudent;
}
