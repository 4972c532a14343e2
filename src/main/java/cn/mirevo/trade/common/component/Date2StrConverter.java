/*
 * Converts Date fields to and from text cells in one fixed date-time pattern for Excel import and
 * export. A blank cell and a null value both map to empty, and a new formatter is made on every
 * call.
 */
package cn.mirevo.trade.common.component;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.CellData;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import org.apache.commons.lang3.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期与 "yyyy-MM-dd HH:mm:ss" 字符串互转
 */
public class Date2StrConverter implements Converter<Date> {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    @Override
    public Class supportJavaTypeKey() {
        return Date.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public Date convertToJavaData(CellData cellData, ExcelContentProperty contentProperty,
        GlobalConfiguration globalConfiguration) throws Exception {
        String value = cellData.getStringValue();
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // A new SimpleDateFormat per call keeps concurrent conversions from sharing mutable
        // formatter state. A ParseException is not caught and passes to the caller, because the
        // method declares throws Exception.
        return new SimpleDateFormat(PATTERN).parse(value.trim());
    }

    @Override
    public CellData convertToExcelData(Date value, ExcelContentProperty contentProperty,
        GlobalConfiguration globalConfiguration) {
        if (value == null) {
            return new CellData("");
        }
        // The date is formatted in the JVM default time zone, the same one the parse step uses, so
        // a value read back gives the same instant.
        return new CellData(new SimpleDateFormat(PATTERN).format(value));
    }
}
