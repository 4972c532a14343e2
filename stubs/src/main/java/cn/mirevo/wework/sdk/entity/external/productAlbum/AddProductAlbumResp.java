// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): an added product album product.
package cn.mirevo.wework.sdk.entity.external.productAlbum;

import lombok.Data;

@Data
public class AddProductAlbumResp {

    private String productId;
}
