// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): uploads of materials and attachments; keeps the files, gives media ids from its own counter and hands a kept file back by its media id.
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.entity.material.UploadAttachmentResult;
import cn.mirevo.wework.sdk.entity.material.UploadMaterialResult;
import org.springframework.stereotype.Component;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Component
public class WwMaterialApi {

    /**
     * Started from the clock, so that runs against the same database do not reuse numbers.
     */
    private final AtomicLong lastMediaId = new AtomicLong(System.currentTimeMillis());

    private final Map<String, File> files = new ConcurrentHashMap<>();

    public UploadMaterialResult uploadMaterial(String accessToken, String type, File file) {
        UploadMaterialResult result = new UploadMaterialResult();
        result.setMediaId(keep(file));
        return result;
    }

    public UploadAttachmentResult uploadAttachment(String accessToken, String mediaType, Integer attachmentType, File file) {
        UploadAttachmentResult result = new UploadAttachmentResult();
        result.setMediaId(keep(file));
        return result;
    }

    /**
     * A kept file by its media id; null when unknown.
     */
    public File getMedia(String accessToken, String mediaId) {
        return files.get(mediaId);
    }

    private String keep(File file) {
        String mediaId = String.valueOf(lastMediaId.incrementAndGet());
        files.put(mediaId, file);
        return mediaId;
    }
}
