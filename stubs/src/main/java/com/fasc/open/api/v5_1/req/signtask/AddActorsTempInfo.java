// Stand-in for the Fadada e-sign SDK (com.fasc.open, not served by Maven Central): a party added to a sign task made from a template.
package com.fasc.open.api.v5_1.req.signtask;

import com.fasc.open.api.bean.common.Actor;
import lombok.Data;

@Data
public class AddActorsTempInfo {

    private Actor actor;
}
