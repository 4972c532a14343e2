// Stand-in for the SCRM platform (com.kuaike.scrm): a batch of cached phones, handed back to the client as is.
package com.kuaike.scrm.common.service.dto.resp;

public class BatchPhoneDto {
}
