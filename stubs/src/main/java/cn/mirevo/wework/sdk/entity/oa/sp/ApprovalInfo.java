// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): an approval (only named in a declaration).
package cn.mirevo.wework.sdk.entity.oa.sp;

public class ApprovalInfo {
}
