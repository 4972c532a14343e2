/*
 * Defines the three contract URL request kinds as codes 1 to 3: view, sign and download. A map
 * from code to constant is built once when the class loads.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum GetContractUrlTypeEnum implements EnumService {
    VIEW(1, "预览"),
    SIGN(2, "签署"),
    DOWNLOAD(3, "下载"),
    ;

    private int id;
    private String name;
    GetContractUrlTypeEnum(int id, String name){
        this.id = id;
        this.name = name;
    }
    @Override
    public int getValue() {
        return id;
    }

    @Override
    public String getDesc() {
        return name;
    }
    private static final Map<Integer, GetContractUrlTypeEnum> cache;
    static {
        // The 2 is only an initial capacity; the HashMap resizes as the three entries are added.
        cache = new HashMap<>(2);
        for (GetContractUrlTypeEnum item : GetContractUrlTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for any code other than 1, 2 or 3.
     */
    public static GetContractUrlTypeEnum get(int status) {
        return cache.get(status);
    }
}
