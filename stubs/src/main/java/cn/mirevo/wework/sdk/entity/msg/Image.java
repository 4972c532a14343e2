// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): an image (by media id).
package cn.mirevo.wework.sdk.entity.msg;

import lombok.Data;

@Data
public class Image {

    private String mediaId;
}
