// Stand-in for the teaching service client (cn.mirevo.teach.common): look-up of users by ids or nickname.
package cn.mirevo.teach.common.req;

import lombok.Data;

import java.util.List;

@Data
public class UserSimpleInfoReq {

    private Long bizId;

    private List<Long> userIds;

    private String nickname;
}
