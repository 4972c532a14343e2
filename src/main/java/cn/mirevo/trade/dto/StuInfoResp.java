/*
 * Serializable response returning a list of student info records with the paging info for that
 * page; Lombok @Data supplies accessors, equality and toString.
 */
package cn.mirevo.trade.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 学员信息
 */
@Data
public class StuInfoResp implements Serializable {
    /**
     * A fixed serialVersionUID stops deserialization failing on a computed-id mismatch after
     * recompiling.
     */
    private static final long serialVersionUID = -5451368679333668107L;

    /**
     * 学生信息
     */
    private List<StuInfoDto> stuInfoDtoList;

    /**
     * 分页信息
     */
    private PageDto pageDto;

}
