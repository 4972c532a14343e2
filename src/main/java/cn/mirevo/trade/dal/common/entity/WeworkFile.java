/*
 * Maps the wework_file table, which records a stored file per corpId: its media id, file name,
 * access URL and creation time.
 */
package cn.mirevo.trade.dal.common.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "wework_file")
public class WeworkFile {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "corp_id")
    private String corpId;

    /**
     * 企微素材id
     */
    @Column(name = "media_id")
    private String mediaId;

    /**
     * fileName is kept apart from url, so a rename does not need to change the address.
     */
    @Column(name = "file_name")
    private String fileName;

    /**
     * 文件访问地址
     */
    @Column(name = "url")
    private String url;

    @Column(name = "create_time")
    private Date createTime;
}
