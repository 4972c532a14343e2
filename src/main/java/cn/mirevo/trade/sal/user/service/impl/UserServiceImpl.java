/*
 * Hands a leaving user's orders and classes to a target user by writing share rows for the target.
 * dismission reads the logged-in operator, validates the request and collects four id lists, all
 * scoped to the operator's bizId. It then feeds them in batches of at most 100 to insertOrderShare
 * or insertClassShare. Each helper first deletes the target's existing share rows for that batch,
 * then batch-inserts fresh ones. The source user's own order, class and share rows are not changed
 * here.
 */
package cn.mirevo.trade.sal.user.service.impl;

import cn.mirevo.trade.dal.order.entity.OrderShare;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderShareMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassShare;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassShareMapper;
import cn.mirevo.trade.sal.user.dto.DismissionReqDto;
import cn.mirevo.trade.sal.user.service.UserService;

import com.google.common.collect.Lists;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl implements UserService {
    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private ClassInfoMapper classInfoMapper;
    @Resource
    private OrderShareMapper orderShareMapper;
    @Resource
    private ClassShareMapper classShareMapper;

    @Override
    public void dismission(DismissionReqDto req) {
        // The request is logged with the operator id before validateParams, so a request missing
        // an id is still logged before checkArgument throws IllegalArgumentException.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("dismission,req:{}, operatorId:{}", req, userInfo.getId());
        req.validateParams();
        // bizId comes from the login context, not the request, so every query, delete and insert
        // stays inside the operator's business.
        Long bizId = userInfo.getBizId();
        Long fromUserId = req.getFromUserId();
        Long toUserId = req.getToUserId();
        //所有订单
        List<Long> orderIds = orderMapper.queryIdsBySalesId(bizId, fromUserId);
        //所有共享订单
        List<Long> sharedOrderIds = orderShareMapper.queryOrderIdsByShareUserId(bizId, fromUserId);
        //所有班级
        List<Long> classIds = classInfoMapper.queryIdsByCreateUserId(bizId, fromUserId);
        //所有共享班级
        List<Long> sharedClassIds = classShareMapper.queryClassIdsByShareUserId(bizId, fromUserId);
        //订单
        if (CollectionUtils.isNotEmpty(orderIds)) {
            // Lists.partition gives consecutive sublists of up to 100 ids. For example, 250 order
            // ids become batches of 100, 100 and 50, each with one delete and one batch insert.
            // isNotEmpty also skips a null list.
            Lists.partition(orderIds, 100).forEach(partitionList -> insertOrderShare(partitionList, bizId, toUserId, userInfo));
        }
        //共享订单
        if (CollectionUtils.isNotEmpty(sharedOrderIds)) {
            // An order that the source user both sells and shares shows up in both lists. This
            // second pass deletes the row the first pass wrote and inserts it again, leaving one
            // row.
            Lists.partition(sharedOrderIds, 100).forEach(partitionList -> insertOrderShare(partitionList, bizId, toUserId, userInfo));
        }
        //班级
        if (CollectionUtils.isNotEmpty(classIds)) {
            Lists.partition(classIds, 100).forEach(partitionList -> insertClassShare(partitionList, bizId, toUserId, userInfo));
        }
        //共享班级
        if (CollectionUtils.isNotEmpty(sharedClassIds)) {
            // Classes follow the same rule as orders: overlap between created and shared classes
            // yields one share row per class for the target.
            Lists.partition(sharedClassIds, 100).forEach(partitionList -> insertClassShare(partitionList, bizId, toUserId, userInfo));
        }
    }

    /**
     * The delete must come before the insert: it removes any share rows the target already holds
     * for these classes, so a repeat run or an overlapping id list never leaves two rows for one
     * class.
     */
    private void insertClassShare(List<Long> partitionList, Long bizId, Long toUserId, CurrentUserInfo userInfo) {
        //避免重复，先删除旧的共享数据
        classShareMapper.deleteByClassIdsAndShareId(bizId, partitionList, toUserId);
        List<ClassShare> list = Lists.newArrayList();
        partitionList.forEach(classId -> {
            ClassShare classShare = new ClassShare();
            // A new Date is taken for each class, so rows in one batch may carry slightly
            // different times; create and update time match within a row.
            Date now = new Date();
            classShare.setBizId(bizId);
            classShare.setCorpId(userInfo.getCorpId());
            classShare.setClassId(classId);
            classShare.setShareUserId(toUserId);
            classShare.setCreateBy(userInfo.getId());
            classShare.setUpdateBy(userInfo.getId());
            classShare.setCreateTime(now);
            classShare.setUpdateTime(now);
            list.add(classShare);
        });
        //批量插入
        classShareMapper.batchInsert(list);

    }

    /**
     * Mirrors insertClassShare for orders. The target's old share rows for the batch are deleted,
     * then one OrderShare per order id is batch-inserted, with the operator's corpId and id as
     * creator and updater.
     */
    private void insertOrderShare(List<Long> partitionList, Long bizId, Long toUserId, CurrentUserInfo userInfo) {
        //避免重复，先删除旧的共享数据
        orderShareMapper.deleteByOrderIdsAndShareId(bizId, partitionList, toUserId);
        List<OrderShare> list = Lists.newArrayList();
        partitionList.forEach(orderId -> {
            OrderShare orderShare = new OrderShare();
            Date now = new Date();
            orderShare.setBizId(bizId);
            orderShare.setCorpId(userInfo.getCorpId());
            orderShare.setOrderId(orderId);
            orderShare.setShareUserId(toUserId);
            orderShare.setCreateBy(userInfo.getId());
            orderShare.setUpdateBy(userInfo.getId());
            orderShare.setCreateTime(now);
            orderShare.setUpdateTime(now);
            list.add(orderShare);
        });
        //批量插入
        orderShareMapper.batchInsert(list);
    }
}
