// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): a product to add to the product album.
package cn.mirevo.wework.sdk.entity.external.productAlbum;

import lombok.Data;

import java.util.List;

@Data
public class AddProductAlbumParams {

    private Long price;

    private String productSn;

    private List<ProductAlbumAttachment> attachments;

    private String description;
}
