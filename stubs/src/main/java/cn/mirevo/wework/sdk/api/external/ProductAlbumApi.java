// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): product album; keeps the products it is asked to add (ids from its own counter) until they are deleted.
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.entity.external.productAlbum.AddProductAlbumParams;
import cn.mirevo.wework.sdk.entity.external.productAlbum.AddProductAlbumResp;
import cn.mirevo.wework.sdk.entity.external.productAlbum.DeleteProductAlbumParams;
import org.springframework.stereotype.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Component
public class ProductAlbumApi {

    /**
     * Started from the clock, so that runs against the same database do not reuse numbers.
     */
    private final AtomicLong lastProductId = new AtomicLong(System.currentTimeMillis());

    private final Map<String, AddProductAlbumParams> products = new ConcurrentHashMap<>();

    public AddProductAlbumResp add(String accessToken, AddProductAlbumParams params) {
        String productId = String.valueOf(lastProductId.incrementAndGet());
        products.put(productId, params);
        AddProductAlbumResp resp = new AddProductAlbumResp();
        resp.setProductId(productId);
        return resp;
    }

    public void del(String accessToken, DeleteProductAlbumParams params) {
        if (params.getProductId() != null) {
            products.remove(params.getProductId());
        }
    }
}
