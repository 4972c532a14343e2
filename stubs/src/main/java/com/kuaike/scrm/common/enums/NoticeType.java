// Stand-in for the SCRM platform (com.kuaike.scrm): the kinds of in-app notices the trade service sends.
package com.kuaike.scrm.common.enums;

public enum NoticeType {

    CHECKOUT_TASK_NOTICE,

    MAINTAIN_TASK_NOTICE;

    /**
     * The kind as sent in a notice request: the constant's name.
     */
    public String getType() {
        return name();
    }
}
