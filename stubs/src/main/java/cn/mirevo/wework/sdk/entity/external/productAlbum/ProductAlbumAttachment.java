// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): an attachment of a product album product.
package cn.mirevo.wework.sdk.entity.external.productAlbum;

import cn.mirevo.wework.sdk.entity.msg.Image;
import lombok.Data;

@Data
public class ProductAlbumAttachment {

    private Image image;

    private String type;
}
