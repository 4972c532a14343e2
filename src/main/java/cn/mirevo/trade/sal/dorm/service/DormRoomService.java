/*
 * Declares room management: listing, adding, updating, deleting and showing rooms, and changing
 * their status and cleaning time. It also covers recommending a room, building a
 * building-floor-room tree, listing rooms with their beds, and generating temporary room and bed
 * passwords. updateRoomDaysNextCleaning takes no arguments and refreshes the days left until a
 * room's next cleaning, and getCleanIntervalDays reads the interval in days.
 */
package cn.mirevo.trade.sal.dorm.service;

import cn.mirevo.trade.common.dto.IdDto;
import cn.mirevo.trade.dto.DormRoomListReq;
import cn.mirevo.trade.dto.DormRoomResp;
import cn.mirevo.trade.sal.dorm.dto.req.DormRoomAddReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormRoomModReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormRoomTreeReq;
import cn.mirevo.trade.sal.dorm.dto.req.GeneratePwdReq;
import cn.mirevo.trade.sal.dorm.dto.req.ModCleanTimeReq;
import cn.mirevo.trade.sal.dorm.dto.req.RecommendRoomReq;
import cn.mirevo.trade.sal.dorm.dto.req.RoomChangeStatusReq;
import cn.mirevo.trade.sal.dorm.dto.req.SimpleRoomReq;
import cn.mirevo.trade.sal.dorm.dto.resp.DormRoomDetailResp;
import cn.mirevo.trade.sal.dorm.dto.resp.DormRoomTreeResp;
import cn.mirevo.trade.sal.dorm.dto.resp.RecommendRoomResp;
import cn.mirevo.trade.sal.dorm.dto.resp.SimpleRoomResp;

import java.util.List;

/**
 * calculateRoomStatisticInfo takes only a room id. generateTempPwd shares GeneratePwdReq with the
 * password methods of DormStudentService. getCleanIntervalDays returns a boxed Integer, so callers
 * should allow for null.
 */
public interface DormRoomService {

    /**
     * 房间列表
     */
    List<DormRoomResp> list(DormRoomListReq req);

    /**
     * 添加房间
     */
    void add(DormRoomAddReq req);

    /**
     * 房间信息更新
     */
    void mod(DormRoomModReq req);

    /**
     * 删除房间
     */
    void del(IdDto idDto);

    /**
     * 修改清洁时间
     */
    void modCleanTime(ModCleanTimeReq req);

    /**
     * 房间详情
     */
    DormRoomDetailResp detail(IdDto idDto);

    /**
     * 更新房间下一次卫生打扫天数
     * 即：某个房间更换或清洁了一次后，这个房间到下次清洁还有几天。
     */
    void updateRoomDaysNextCleaning();

    /**
     * 推荐房间
     */
    RecommendRoomResp getRecommendRoom(RecommendRoomReq req);

    /**
     * 修改房间状态
     */
    void changeStatus(RoomChangeStatusReq req);

    /**
     * 房间统计信息计算
     */
    void calculateRoomStatisticInfo(Long roomId);

    /**
     * 楼栋-楼层-房间树
     */
    List<DormRoomTreeResp> roomTree(DormRoomTreeReq req);

    /**
     * 清洁间隔天数
     */
    Integer getCleanIntervalDays();

    /**
     * 查询楼栋下的房间列表和床位情况
     */
    List<SimpleRoomResp> queryRoomAndBeds(SimpleRoomReq req);

    /**
     * 生成临时房间密码和床位密码
     */
    void generateTempPwd(GeneratePwdReq req);
}
