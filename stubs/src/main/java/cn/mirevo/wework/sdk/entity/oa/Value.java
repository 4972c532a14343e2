// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): value of a filled-in approval control.
package cn.mirevo.wework.sdk.entity.oa;

import cn.mirevo.wework.sdk.api.req.ApproveFile;
import cn.mirevo.wework.sdk.api.req.Content;
import lombok.Data;

import java.util.List;

@Data
public class Value {

    private String text;

    private String newNumber;

    private List<ApproveFile> files;

    private String newMoney;

    private DateValue date;

    private Selector selector;

    private List<Member> members;

    private List<Child> children;

    /**
     * Date control: type "day" or "hour", time in seconds.
     */
    @Data
    public static class DateValue {

        private String type;

        private String timestamp;
    }

    /**
     * Selector control: the chosen options.
     */
    @Data
    public static class Selector {

        private String type;

        private List<Option> options;
    }

    @Data
    public static class Option {

        private String key;

        private List<TextLang> value;
    }

    /**
     * Contact control: a chosen member.
     */
    @Data
    public static class Member {

        private String userid;

        private String name;
    }

    /**
     * Table control: one row of controls.
     */
    @Data
    public static class Child {

        private List<Content> list;
    }
}
