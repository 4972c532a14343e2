// Stand-in for the Fadada e-sign SDK (com.fasc.open, not served by Maven Central): a party to a sign task.
package com.fasc.open.api.bean.common;

import lombok.Data;

import java.util.List;

@Data
public class Actor {

    private String actorId;

    private String actorType;

    private String actorName;

    private List<String> permissions;

    private String accountName;

    private Boolean sendNotification;

    private List<String> notifyType;

    private String notifyAddress;
}
