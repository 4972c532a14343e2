// Stand-in for the customer center client (cn.mirevo.customer.center): the module (and product) a customer event comes from.
package cn.mirevo.customer.center.dto.req.event;

import lombok.Data;

@Data
public class EventModule {

    private String type;

    private String name;

    private String productId;

    private String productName;
}
