// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): approvers of one approval node.
package cn.mirevo.wework.sdk.api.req;

import lombok.Data;

import java.util.Set;

@Data
public class NodeApprover {

    private Integer attr;

    private Set<String> userId;
}
