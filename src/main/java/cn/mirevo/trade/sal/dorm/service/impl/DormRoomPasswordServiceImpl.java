/*
 * Adds and deletes keyboard passwords on remote door locks for a business, keeping a local
 * DormRoomPassword row in step with the lock service. Adding calls the remote service first and
 * inserts the local row only once a keyboard password id comes back. Deleting looks up the local
 * row, its lock and the access token for the lock's account, and removes the local row only when
 * the remote call reports success. Access tokens are always found by business id plus the lock
 * account username.
 */
package cn.mirevo.trade.sal.dorm.service.impl;

import cn.mirevo.trade.dal.dorm.entity.DormLock;
import cn.mirevo.trade.dal.dorm.entity.DormRoomPassword;
import cn.mirevo.trade.dal.dorm.mapper.DormAccessTokenMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormLockMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormRoomPasswordMapper;
import cn.mirevo.trade.sal.dorm.dto.req.LockPwdAddReq;
import cn.mirevo.trade.sal.dorm.dto.req.LockPwdDeleteReq;
import cn.mirevo.trade.sal.dorm.dto.resp.LockPwdAddResp;
import cn.mirevo.trade.sal.dorm.dto.resp.ScienerBaseResp;
import cn.mirevo.trade.sal.dorm.service.DormRoomPasswordService;
import cn.mirevo.trade.sal.dorm.service.ScienerService;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 住宿密码相关
 */
@Service
public class DormRoomPasswordServiceImpl implements DormRoomPasswordService {
    private static final Logger log = LoggerFactory.getLogger(DormRoomPasswordServiceImpl.class);

    @Autowired
    private DormLockMapper dormLockMapper;
    @Autowired
    private DormAccessTokenMapper dormAccessTokenMapper;
    @Autowired
    private DormRoomPasswordMapper dormRoomPasswordMapper;
    /**
     * Remote lock client used by both the add and the delete path; its responses decide whether
     * local rows are written.
     */
    @Autowired
    private ScienerService scienerService;

    @Override
    public Long addSaveCustomerPassword(Long bizId, Integer lockId, String keyboardPwd, Date startDate, Date endDate, Long operatorId) {
        log.info("addSaveCustomerPassword: bizId:{}, lockId:{}, startDate:{}, endDate:{}, operatorId:{}", bizId, lockId, startDate, endDate, operatorId);
        //添加客人房间密码
        Integer KeyboardPwdId = this.addCustomerLockPwd(bizId, lockId, keyboardPwd, startDate, endDate);

        // 远程服务调用成功之后，数据库操作
        DormRoomPassword dormRoomPassword = new DormRoomPassword();
        // Reached only after the remote call returned a keyboard password id, so every saved row
        // refers to a password that exists on the lock.
        dormRoomPassword.setBizId(bizId);
        dormRoomPassword.setLockId(lockId);
        dormRoomPassword.setKeyboardPwd(keyboardPwd);
        dormRoomPassword.setKeyboardPwdType(3);
        dormRoomPassword.setKeyboardPwdId(KeyboardPwdId);
        dormRoomPassword.setStartDate(startDate);
        dormRoomPassword.setEndDate(endDate);
        dormRoomPassword.setAddType(2);

        // New rows start as not deleted (zero), with the same operator and time for create and
        // update.
        dormRoomPassword.setIsDeleted(NumberUtils.INTEGER_ZERO);
        dormRoomPassword.setCreateTime(new Date());
        dormRoomPassword.setCreateBy(operatorId);
        dormRoomPassword.setUpdateTime(new Date());
        dormRoomPassword.setUpdateBy(operatorId);

        dormRoomPasswordMapper.insertSelective(dormRoomPassword);
        return dormRoomPassword.getId();
    }


    @Override
    public void delPassword(Long roomPasswordId) {
        log.info("delPassword, roomPasswordId:{}", roomPasswordId);
        if (roomPasswordId == null) {
            log.info("delPassword, roomPasswordId为空");
            return;
        }
        DormRoomPassword dormRoomPassword = dormRoomPasswordMapper.queryById(roomPasswordId);
        if (dormRoomPassword == null) {
            log.info("删除密码,根据roomPasswordId:{}未查询到记录", roomPasswordId);
            return;
        }

        DormLock dormLock = dormLockMapper.queryByBizIdAndLockId(dormRoomPassword.getBizId(), dormRoomPassword.getLockId());
        if (dormLock == null) {
            log.info("删除密码,根据bizId:{},lockId:{},未查询到锁记录", dormRoomPassword.getBizId(), dormRoomPassword.getLockId());
            return;
        }
        // The token is keyed by the password's business and the lock's account username, the same
        // lookup the add path uses.
        String accessToken = dormAccessTokenMapper.queryAccessTokenByBizIdAndUsername(dormRoomPassword.getBizId(), dormLock.getScienerUsername());

        // 调用删除房钥服务远程接口
        LockPwdDeleteReq lockPwdDeleteReq = new LockPwdDeleteReq();
        lockPwdDeleteReq.setAccessToken(accessToken);
        lockPwdDeleteReq.setLockId(dormLock.getLockId());
        lockPwdDeleteReq.setKeyboardPwdId(dormRoomPassword.getKeyboardPwdId());
        ScienerBaseResp scienerBaseResp = scienerService.deleteLockPwd(lockPwdDeleteReq);
        // Only the exact string "0" counts as success. A null response or any other code keeps the
        // local row and logs the request and reply, so local and remote stay matched.
        if (scienerBaseResp != null && Objects.equals(scienerBaseResp.getErrCode(), "0")) {
            dormRoomPasswordMapper.delByIds(Collections.singletonList(dormRoomPassword.getId()));
        } else {
            log.info("删除密码失败，请求参数:{},返回结果:{}", lockPwdDeleteReq, scienerBaseResp);
        }
    }


    /**
     * Resolves the lock's account username, then that account's access token, and sends the
     * password with both dates as epoch milliseconds via getTime, so null dates throw before any
     * remote call.
     */
    private Integer addCustomerLockPwd(Long bizId, Integer lockId, String keyboardPwd, Date startDate, Date endDate) {
        String scienerUsername = dormLockMapper.queryScienerUsernameByLockId(bizId, lockId);
        String accessToken = dormAccessTokenMapper.queryAccessTokenByBizIdAndUsername(bizId, scienerUsername);

        LockPwdAddReq lockPwdAddReq = new LockPwdAddReq();
        lockPwdAddReq.setAccessToken(accessToken);
        lockPwdAddReq.setLockId(lockId);
        lockPwdAddReq.setKeyboardPwd(keyboardPwd);
        lockPwdAddReq.setStartDate(startDate.getTime());
        lockPwdAddReq.setEndDate(endDate.getTime());

        LockPwdAddResp lockPwdAddResp = null;

        // Any exception from the remote call is logged and left as a null response, so it ends in
        // the same business error as a reply without an id.
        try {
            lockPwdAddResp = scienerService.addLockPwd(lockPwdAddReq);
        } catch (Exception ex) {
            log.error("addCustomerLockPwd,lockPwdAddReq:{},error:", lockPwdAddReq, ex);
        }

        // A null response or a missing keyboard password id both become a BusinessException asking
        // the user to choose another password.
        if (lockPwdAddResp == null || Objects.isNull(lockPwdAddResp.getKeyboardPwdId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该密码不可用，请更换密码");
        }
        return lockPwdAddResp.getKeyboardPwdId();
    }
}
