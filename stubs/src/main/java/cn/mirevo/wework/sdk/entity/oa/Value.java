// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): value of a filled-in approval control.
package cn.mirevo.wework.sdk.entity.oa;

import cn.mirevo.wework.sdk.api.req.ApproveFile;
import lombok.Data;

import java.util.List;

@Data
public class Value {

    private String text;

    private String newNumber;

    private List<ApproveFile> files;
}
