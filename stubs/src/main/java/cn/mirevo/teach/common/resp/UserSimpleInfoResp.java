// Stand-in for the teaching service client (cn.mirevo.teach.common): a user: id and nickname.
package cn.mirevo.teach.common.resp;

import lombok.Data;

@Data
public class UserSimpleInfoResp {

    private Long id;

    private String nickname;
}
