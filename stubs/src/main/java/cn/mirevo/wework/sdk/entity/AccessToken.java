// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): an access token (only named in a declaration).
package cn.mirevo.wework.sdk.entity;

public class AccessToken {
}
