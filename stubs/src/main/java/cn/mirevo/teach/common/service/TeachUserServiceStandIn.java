// Stand-in for the teaching service client (cn.mirevo.teach.common): knows the users of the teaching service that a
// caller added (addUser), per business, and finds them by ids and nickname.
package cn.mirevo.teach.common.service;

import cn.mirevo.teach.common.req.UserSimpleInfoReq;
import cn.mirevo.teach.common.resp.UserSimpleInfoResp;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service
public class TeachUserServiceStandIn implements TeachUserService {

    /**
     * bizId -> user id -> nickname of the users added by a caller.
     */
    private final Map<Long, Map<Long, String>> users = new ConcurrentHashMap<>();

    /**
     * Adds a user of the teaching service (a teacher, a supervisor) to the business.
     */
    public void addUser(Long bizId, Long userId, String nickname) {
        users.computeIfAbsent(bizId, k -> new ConcurrentHashMap<>()).put(userId, nickname);
    }

    /**
     * The business's users, only those of the given ids when ids are given, and only those whose nickname contains
     * the given nickname when one is given.
     */
    @Override
    public List<UserSimpleInfoResp> getUserSimpleInfos(UserSimpleInfoReq req) {
        List<UserSimpleInfoResp> resps = new ArrayList<>();
        Map<Long, String> known = req.getBizId() == null ? null : users.get(req.getBizId());
        (known == null ? Collections.<Long, String>emptyMap() : known).forEach((userId, nickname) -> {
            if ((req.getUserIds() == null || req.getUserIds().contains(userId))
                    && (req.getNickname() == null || (nickname != null && nickname.contains(req.getNickname())))) {
                UserSimpleInfoResp resp = new UserSimpleInfoResp();
                resp.setId(userId);
                resp.setNickname(nickname);
                resps.add(resp);
            }
        });
        return resps;
    }
}
