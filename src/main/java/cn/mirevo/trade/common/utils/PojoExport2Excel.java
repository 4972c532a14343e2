/*
 * Writes a list of objects to an Excel workbook and streams it as a download. Columns come from
 * the @FieldDesc fields of the class. An optional title row goes first, then a header row from
 * each desc, then one row per item. The response headers are set just before the workbook is
 * written to the servlet output stream.
 */
package cn.mirevo.trade.common.utils;

import com.kuaike.common.annotation.FieldDesc;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 按 @FieldDesc 注解把对象列表导出为 Excel 下载
 */
public class PojoExport2Excel {

    /**
     * @param data          数据
     * @param clazz         数据类型，表头取各字段 @FieldDesc.desc（按声明顺序）
     * @param fileName      下载文件名（不含后缀）
     * @param sheetName     sheet 名
     * @param excludeFields 不导出的字段名
     * @param isXls         true 导出 xls，否则 xlsx
     * @param title         不为空时在表头上方写一行标题
     */
    public static <T> void printByAnnotation(List<T> data, Class<T> clazz, HttpServletRequest request,
        HttpServletResponse response, String fileName, String sheetName, List<String> excludeFields, boolean isXls,
        String title) throws Exception {
        List<Field> fields = new ArrayList<>();
        // getDeclaredFields returns only this class's own fields, so annotated fields of a
        // superclass are not exported.
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(FieldDesc.class)
                && (excludeFields == null || !excludeFields.contains(field.getName()))) {
                // Makes private fields readable for field.get below.
                field.setAccessible(true);
                fields.add(field);
            }
        }
        // try-with-resources closes the workbook after writing. The response stream is flushed but
        // left open for the container.
        try (Workbook workbook = isXls ? new HSSFWorkbook() : new XSSFWorkbook()) {
            Sheet sheet = StringUtils.isBlank(sheetName) ? workbook.createSheet() : workbook.createSheet(sheetName);
            int rowIndex = 0;
            // When a title is given it takes row 0, and the header and data rows move down by one.
            if (StringUtils.isNotBlank(title)) {
                sheet.createRow(rowIndex++).createCell(0).setCellValue(title);
            }
            Row header = sheet.createRow(rowIndex++);
            for (int i = 0; i < fields.size(); i++) {
                header.createCell(i).setCellValue(fields.get(i).getAnnotation(FieldDesc.class).desc());
            }
            if (data != null) {
                for (T item : data) {
                    Row row = sheet.createRow(rowIndex++);
                    for (int i = 0; i < fields.size(); i++) {
                        Field field = fields.get(i);
                        Object value = field.get(item);
                        // A null value leaves the cell uncreated, so that column in the row stays
                        // empty.
                        if (value == null) {
                            continue;
                        }
                        Cell cell = row.createCell(i);
                        if (value instanceof Date) {
                            String pattern = field.getAnnotation(FieldDesc.class).dateFormat();
                            // A blank dateFormat on the annotation falls back to the full
                            // date-time pattern.
                            cell.setCellValue(new SimpleDateFormat(StringUtils.isBlank(pattern) ? "yyyy-MM-dd HH:mm:ss" : pattern)
                                .format((Date) value));
                        } else if (value instanceof Number) {
                            // Every Number is written as a numeric double cell, so Long and
                            // BigDecimal values are converted to double.
                            cell.setCellValue(((Number) value).doubleValue());
                        } else {
                            cell.setCellValue(value.toString());
                        }
                    }
                }
            }
            // URLEncoder writes spaces as "+", and they are replaced by "%20". "a b" becomes
            // "a%20b.xlsx" when isXls is false.
            String fullName = URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20") + (isXls ? ".xls" : ".xlsx");
            response.setCharacterEncoding("UTF-8");
            response.setContentType(isXls ? "application/vnd.ms-excel"
                : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            // The same encoded name fills both the plain filename and the RFC 5987 filename*
            // parameter.
            response.setHeader("Content-Disposition", "attachment;filename=" + fullName + ";filename*=UTF-8''" + fullName);
            OutputStream os = response.getOutputStream();
            workbook.write(os);
            os.flush();
        }
    }
}
