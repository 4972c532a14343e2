// Stand-in for the maker's shared library (com.kuaike.common): an id and name pair.
package com.kuaike.common.dto.resp;

import lombok.Data;

@Data
public class IdAndNameDto {

    private Long id;

    private String name;
}
