// Stand-in for the teaching service client (cn.mirevo.teach.common): it is sent no users, so it finds none.
package cn.mirevo.teach.common.service;

import cn.mirevo.teach.common.req.UserSimpleInfoReq;
import cn.mirevo.teach.common.resp.UserSimpleInfoResp;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.List;

@Service
public class TeachUserServiceStandIn implements TeachUserService {

    @Override
    public List<UserSimpleInfoResp> getUserSimpleInfos(UserSimpleInfoReq req) {
        return new ArrayList<>();
    }
}
