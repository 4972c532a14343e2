/*
 * Checks that the current user may hand over every task loaded for a transfer request, and throws
 * a PARAM_ERROR BusinessException on the first problem. Callers pass accessor functions for the
 * business id and follow user id, so one check serves any task type.
 */
package cn.mirevo.trade.sal.dorm.service.impl;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 宿舍任务（退房、打扫、维修）转交的权限校验
 */
final class DormTaskTransfers {

    private static final Logger log = LoggerFactory.getLogger(DormTaskTransfers.class);

    private DormTaskTransfers() {
    }

    /**
     * 任务须属于当前用户的商户，跟进人须是当前用户或其管辖的人
     */
    static <T> void checkTransferable(CurrentUserInfo userInfo, Set<Long> manageUserIds, Collection<Long> taskIds,
            List<T> tasks, Function<T, Long> bizId, Function<T, Long> followUserId) {
        // An empty or null task list means none of the requested ids matched a task, so the
        // request is rejected before any permission check.
        if (CollectionUtils.isEmpty(tasks)) {
            log.info("根据taskIds:{}未查询到任务记录", taskIds);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        // A task fails when its business id differs from the user's, or when its follower is
        // neither the user nor in manageUserIds; a null manageUserIds counts as managing nobody. A
        // task with no follower passes on the business check alone. Example: user 5 with
        // manageUserIds {7} may transfer tasks followed by 5, by 7 or by nobody, but not a task
        // followed by 9.
        boolean notAllowed = tasks.stream().anyMatch(task ->
                !Objects.equals(bizId.apply(task), userInfo.getBizId())
                        || (Objects.nonNull(followUserId.apply(task))
                        && !Objects.equals(followUserId.apply(task), userInfo.getId())
                        && (manageUserIds == null || !manageUserIds.contains(followUserId.apply(task)))));
        if (notAllowed) {
            log.info("当前用户:{}，无权转交任务taskIds:{}", userInfo.getId(), taskIds);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "您无权转交该任务。请联系系统管理员以获取帮助");
        }
    }
}
