// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): a product album product to delete.
package cn.mirevo.wework.sdk.entity.external.productAlbum;

import lombok.Data;

@Data
public class DeleteProductAlbumParams {

    private String productId;
}
