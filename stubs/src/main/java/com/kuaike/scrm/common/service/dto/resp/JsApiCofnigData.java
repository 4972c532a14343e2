// Stand-in for the SCRM platform (com.kuaike.scrm): the JS-API configuration of an official account, handed back as is.
package com.kuaike.scrm.common.service.dto.resp;

public class JsApiCofnigData {
}
