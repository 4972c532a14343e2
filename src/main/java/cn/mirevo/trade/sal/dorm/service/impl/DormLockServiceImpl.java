package cn.mirevo.trade.sal.dorm.service.impl;

import cn.mirevo.trade.dal.dorm.entity.DormLock;
import cn.mirevo.trade.dal.dorm.entity.DormScienerAccount;
import cn.mirevo.trade.dal.dorm.mapper.DormAccessTokenMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormLockMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormScienerAccountMapper;
import cn.mirevo.trade.sal.dorm.dto.resp.LockDto;
import cn.mirevo.trade.sal.dorm.dto.resp.LockListResp;
import cn.mirevo.trade.sal.dorm.service.DormLockService;
import cn.mirevo.trade.sal.dorm.service.ScienerService;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Syncs door locks from the lock platform for every configured account, inserting pulled locks and
 * deleting stored ones no longer returned.
 */
@Service
public class DormLockServiceImpl implements DormLockService {
    private static final Logger log = LoggerFactory.getLogger(DormLockServiceImpl.class);
    @Autowired
    private DormLockMapper dormLockMapper;
    @Autowired
    private DormScienerAccountMapper dormScienerAccountMapper;
    @Autowired
    private DormAccessTokenMapper dormAccessTokenMapper;
    @Autowired
    private ScienerService scienerService;

    @Override
    public void pullLock() {
        log.info("start pull lock");
        List<DormScienerAccount> dormScienerAccounts = dormScienerAccountMapper.selectAll();
        if (CollectionUtils.isEmpty(dormScienerAccounts)) {
            log.info("还未配置科技侠app账号");
            return;
        }

        Date now = new Date();
        for (DormScienerAccount dormScienerAccount : dormScienerAccounts) {
            String accessToken = dormAccessTokenMapper.queryByScienerAccountId(dormScienerAccount.getId());
            // An account without a stored token cannot call the platform, so it is skipped and the
            // other accounts still sync.
            if (StringUtils.isBlank(accessToken)) {
                log.info("dormAccessAccountId:{}对应的token为空", dormScienerAccount.getId());
                continue;
            }

            // Stored lock ids for this business and platform user; compared with the pulled ids to
            // find locks to delete.
            Set<Integer> lockIds = dormLockMapper.queryLockIdsByBizIdAndScienerUsername(dormScienerAccount.getBizId(), dormScienerAccount.getScienerUsername());
            Set<Integer> pulledLockIds = Sets.newHashSet();

            List<DormLock> dormLocks = Lists.newArrayList();
            int pageNo = NumberUtils.INTEGER_ONE;
            LockListResp lockListResp = scienerService.getLockList(accessToken, pageNo);
            // Pages are fetched from 1 upward until a page is null or has no locks.
            while (Objects.nonNull(lockListResp) && CollectionUtils.isNotEmpty(lockListResp.getList())) {
                List<LockDto> lockDtos = lockListResp.getList();
                for (LockDto lockDto : lockDtos) {
                    pulledLockIds.add(lockDto.getLockId());

                    DormLock dormLock = new DormLock();
                    dormLocks.add(dormLock);
                    dormLock.setBizId(dormScienerAccount.getBizId());
                    dormLock.setScienerUsername(dormScienerAccount.getScienerUsername());
                    dormLock.setLockId(lockDto.getLockId());
                    dormLock.setLockName(lockDto.getLockName());
                    dormLock.setLockAlias(lockDto.getLockAlias());
                    dormLock.setLockMac(lockDto.getLockMac());
                    dormLock.setElectricQuantity(lockDto.getElectricQuantity());
                    dormLock.setFeatureValue(lockDto.getFeatureValue());
                    dormLock.setHasGateway(lockDto.getHasGateway());
                    dormLock.setLockData(lockDto.getLockData());
                    dormLock.setGroupId(lockDto.getGroupId());
                    dormLock.setGroupName(lockDto.getGroupName());
                    dormLock.setDate(lockDto.getDate());
                    // Every lock from one run shares a single creation time.
                    dormLock.setCreateTime(now);
                    dormLock.setIsDeleted(NumberUtils.INTEGER_ZERO);
                }

                ++pageNo;
                lockListResp = scienerService.getLockList(accessToken, pageNo);
            }
            // Inserts at most 500 rows per batch.
            Lists.partition(dormLocks, 500).forEach(partDormLocks -> dormLockMapper.insertBatch(partDormLocks));

            // Locks that are stored but were not pulled are deleted. If the first page is empty or
            // null, every stored lock of the account is deleted.
            Collection<Integer> needDeleteLockIds = Sets.difference(lockIds, pulledLockIds);
            if (CollectionUtils.isNotEmpty(needDeleteLockIds)) {
                dormLockMapper.deleteByBizIdAndScienerUsernameAndLockIds(dormScienerAccount.getBizId(), dormScienerAccount.getScienerUsername(), needDeleteLockIds);
            }
        }
        log.info("end pull lock");
    }
}
