/*
 * One downloaded media file: its media id, file name and the stored file URL.
 */
package cn.mirevo.trade.sal.approval.dto.resp;

import lombok.Data;

/**
 * 企微素材文件
 */
@Data
public class MediaFileDto {

    private String mediaId;

    private String fileName;

    private String url;
}
