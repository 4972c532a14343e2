// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): a control of an approval template.
package cn.mirevo.wework.sdk.entity.oa;

import lombok.Data;

import java.util.List;

@Data
public class Control {

    private Property property;

    /**
     * Id, kind and title of the control.
     */
    @Data
    public static class Property {

        private String id;

        private String control;

        private List<TextLang> title;
    }
}
