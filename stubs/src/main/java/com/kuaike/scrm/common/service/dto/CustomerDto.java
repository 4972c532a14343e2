// Stand-in for the SCRM platform (com.kuaike.scrm): a customer (phone and name) sent for a cached-phone batch.
package com.kuaike.scrm.common.service.dto;

import lombok.Data;

@Data
public class CustomerDto {

    private String phone;

    private String name;
}
