// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): a text in one language.
package cn.mirevo.wework.sdk.entity.oa;

import lombok.Data;

@Data
public class TextLang {

    private String text;
}
