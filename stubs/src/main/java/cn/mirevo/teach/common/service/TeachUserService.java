// Stand-in for the teaching service client (cn.mirevo.teach.common): users of the teaching service.
package cn.mirevo.teach.common.service;

import cn.mirevo.teach.common.req.UserSimpleInfoReq;
import cn.mirevo.teach.common.resp.UserSimpleInfoResp;

import java.util.List;

public interface TeachUserService {

    List<UserSimpleInfoResp> getUserSimpleInfos(UserSimpleInfoReq req);
}
