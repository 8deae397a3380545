/*
 * Builds a single-sheet .xls workbook in memory and stores it in the temporary file cache,
 * returning the cache's URL for it. The sheet holds an optional title row, a header row, and one
 * row per JSON object, with cells picked out by column key.
 */
package kd.pmgt.pmbs.common.utils.poi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import kd.bos.cache.CacheFactory;

/**
 * Excel 导出工具类
 */
public class POIHelper {

    private static final String XLS_SUFFIX = ".xls";

    /**
     * 导出 Excel（.xls）并保存为临时文件
     *
     * @param fileName   文件名，缺少 .xls 后缀时补上
     * @param sheetName  页签名
     * @param headers    表头
     * @param columnKeys 每列在数据中的 key，与表头一一对应
     * @param title      标题，不为 null 时写在表头上方一行
     * @param data       数据，每个对象一行
     * @return 临时文件地址
     */
    public static String exportExcel(String fileName, String sheetName, String[] headers, String[] columnKeys, String title, JSONArray data) {
        // The buffer lives outside the try block, so its bytes can still be read after the
        // workbook is closed.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (HSSFWorkbook wb = new HSSFWorkbook()) {
            HSSFSheet sheet = wb.createSheet(sheetName);
            int rowIndex = 0;
            // With a title, the header goes on row 1 and data starts on row 2. Without one, the
            // header is on row 0 and data starts on row 1.
            if (title != null) {
                sheet.createRow(rowIndex++).createCell(0).setCellValue(title);
            }
            // headers and columnKeys share column indexes, so a key beyond the end of headers
            // produces a data column with no heading.
            HSSFRow headerRow = sheet.createRow(rowIndex++);
            for (int i = 0; i < headers.length; i++) {
                headerRow.createCell(i).setCellValue(headers[i]);
            }
            for (int j = 0; j < data.size(); j++) {
                JSONObject obj = data.getJSONObject(j);
                HSSFRow row = sheet.createRow(rowIndex++);
                for (int i = 0; i < columnKeys.length; i++) {
                    // A Number becomes a numeric cell through doubleValue, and any other value is
                    // written as its toString. A missing or null key leaves that cell uncreated.
                    Object value = obj.get(columnKeys[i]);
                    if (value instanceof Number) {
                        row.createCell(i).setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        row.createCell(i).setCellValue(value.toString());
                    }
                }
            }
            wb.write(os);
        } catch (IOException e) {
            // A write failure is rethrown as UncheckedIOException, so callers need no throws
            // clause.
            throw new UncheckedIOException(e);
        }
        // The suffix check is case-sensitive: "report" becomes "report.xls", "report.xls" is kept,
        // and "report.XLS" becomes "report.XLS.xls".
        String name = fileName.endsWith(XLS_SUFFIX) ? fileName : fileName + XLS_SUFFIX;
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name, new ByteArrayInputStream(os.toByteArray()), 5000);
    }
}
