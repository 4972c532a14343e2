// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): a detail of an approval step (only named as a field type).
package cn.mirevo.wework.sdk.entity.oa;

public class Detail {
}
