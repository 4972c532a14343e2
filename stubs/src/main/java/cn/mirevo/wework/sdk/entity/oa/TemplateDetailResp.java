// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): an approval template (Jackson).
package cn.mirevo.wework.sdk.entity.oa;

import lombok.Data;

import java.util.List;

@Data
public class TemplateDetailResp {

    private TemplateContent templateContent;

    /**
     * The controls of the template.
     */
    @Data
    public static class TemplateContent {

        private List<Control> controls;
    }
}
