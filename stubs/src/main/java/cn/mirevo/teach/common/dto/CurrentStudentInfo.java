// Stand-in for the teaching service client (cn.mirevo.teach.common): the signed-in mini-app student (kept in Redis, so Serializable).
package cn.mirevo.teach.common.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class CurrentStudentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String mobile;

    private String token;

    private Long bizId;

    private String corpId;

    private String openId;
}
