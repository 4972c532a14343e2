/*
 * Request listing position ids to delete; validate rejects only a null or empty list, so null
 * elements and duplicate ids pass.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;

import org.apache.commons.collections.CollectionUtils;

import java.util.List;

import lombok.Data;

@Data
public class PositionDelReqDto {

    /**
     * 要删除的id
     */
    private List<Long> ids;

    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "删除的id不能为空");
    }
}
