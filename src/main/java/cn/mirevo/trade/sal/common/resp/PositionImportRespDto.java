/*
 * Summary of a position import: total, invalid and duplicate row counts, plus the URL of the
 * result file.
 */
package cn.mirevo.trade.sal.common.resp;

import lombok.Data;

@Data
public class PositionImportRespDto {

    /**
     * 总条数
     */
    private Integer totalCount;

    /**
     * 无效条数
     */
    private Integer invalidCount;

    /**
     * 重复条数
     */
    private Integer duplicateCount;

    /**
     * 导入结果文件地址
     */
    private String fileUrl;
}
