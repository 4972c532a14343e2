/*
 * Converts Long amount fields to and from plain text cells in Excel import and export, using the
 * scale of 10000 given in the class comment. Reading multiplies the cell's decimal text by RATE.
 * Writing divides by RATE and keeps two decimals.
 */
package cn.mirevo.trade.common.component;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.CellData;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额（单位：元/10000）与 "0.00" 元字符串互转
 */
public class Amount2StrConverter implements Converter<Long> {

    /**
     * Scale between a stored Long and the yuan text. It is used as the multiplier on read and the
     * divisor on write.
     */
    private static final BigDecimal RATE = BigDecimal.valueOf(10000);

    @Override
    public Class supportJavaTypeKey() {
        return Long.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public Long convertToJavaData(CellData cellData, ExcelContentProperty contentProperty,
        GlobalConfiguration globalConfiguration) {
        String value = cellData.getStringValue();
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // An unparsable string throws NumberFormatException. longValue drops any fraction left
        // after scaling: "12.345" gives 123450, while "0.00005" gives 0.5 and then 0.
        return new BigDecimal(value.trim()).multiply(RATE).longValue();
    }

    @Override
    public CellData convertToExcelData(Long value, ExcelContentProperty contentProperty,
        GlobalConfiguration globalConfiguration) {
        if (value == null) {
            return new CellData("");
        }
        // The value is rounded half up to two places, so 123456 becomes 12.3456 and is written as
        // "12.35". Precision below 100 units is lost on export.
        return new CellData(BigDecimal.valueOf(value).divide(RATE, 2, RoundingMode.HALF_UP).toPlainString());
    }
}
