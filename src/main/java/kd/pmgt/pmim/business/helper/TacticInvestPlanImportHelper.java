/*
 * Moves a bill's tree entry through Excel. Export writes a workbook whose hidden first row holds
 * field keys, whose second row holds the visible titles and whose later rows hold data, then
 * serves it as a temporary download. On import the uploaded file is read back from the temporary
 * file cache. getHeadByExcel returns the hidden key row so checkTitle can compare it with the
 * expected keys. buildEntryExcel matches data rows to existing entry rows by organization id and
 * overwrites their fields with cell strings. importExcel opens a modal import form seeded with the
 * current rows and hands control back to the plugin through a close callback.
 */
package kd.pmgt.pmim.business.helper;

import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmgt.pmbs.common.param.PermCheckParam;
import kd.pmgt.pmbs.common.utils.CheckPermissionHelper;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jetbrains.annotations.NotNull;

public class TacticInvestPlanImportHelper {

    private static final Log logger = LogFactory.getLog(TacticInvestPlanImportHelper.class);
    private static final String FORMID_IMPORTEXCEL = "pmim_excelimport";
    /**
     * Keys of the header map given to importExcel, reused as custom parameter keys of the import
     * form. title holds the visible column titles and nametitle the matching field keys.
     */
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_NAME_TITLE = "nametitle";
    public static final String PARAM_ENTRY = "entry";
    public static final String NAME = "name";
    /**
     * Action id of the close callback, so the plugin can tell the return from this import form
     * apart from other forms it opens.
     */
    public static final String IMPORT_ENTRY_FLAG = "importentry";


    /**
     * Expects header to hold the title and nametitle lists. nametitle also decides which fields of
     * each current tree entry row are serialized into the entry parameter.
     */
    public static void importExcel(AbstractBillPlugIn plugin, Map<String, List<String>> header) {
        IFormView view = plugin.getView();
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId(FORMID_IMPORTEXCEL);
        // 获取自定义参数
        Map<String, Object> params = importExcelFormParameter.getCustomParams();
        // 放入自定义参数
        DynamicObjectCollection entry = view.getModel().getEntryEntity("treeentryentity");
        params.put(PARAM_ENTRY, buildJsonArray(entry, header.get(PARAM_NAME_TITLE)));
        params.put(PARAM_TITLE, header.get(PARAM_TITLE));
        params.put(PARAM_NAME_TITLE, header.get(PARAM_NAME_TITLE));
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        importExcelFormParameter.setCloseCallBack(new CloseCallBack(plugin, IMPORT_ENTRY_FLAG));
        // 打开导入页面。
        view.showForm(importExcelFormParameter);
    }

    /**
     * Each entry row becomes one map from field key to string. orgfield_id takes the referenced
     * organization's id, orgfield takes its name, and any other key takes the row value's
     * toString, so the orgfield reference and every listed field must be non-null.
     */
    public static JSONArray buildJsonArray(DynamicObjectCollection entry, List<String> nameTitleList) {
        JSONArray jsonArray = new JSONArray();

        for (DynamicObject dynamicObject : entry) {
            Map<String, String> paramMap = new HashMap<>(16);
            for (String name : nameTitleList) {
                switch (name) {
                    case "orgfield_id":
                        paramMap.put(name, dynamicObject.getDynamicObject("orgfield").getString("id"));
                        break;
                    case "orgfield":
                        paramMap.put(name, dynamicObject.getDynamicObject("orgfield").getString("name"));
                        break;
                    default:
                        paramMap.put(name, dynamicObject.get(name).toString());
                        break;
                }
            }
            jsonArray.add(paramMap);
        }
        return jsonArray;
    }

    /**
     * 导出excel
     *
     * @param formView 视图
     * @param sheetName sheet名称
     * @param title 列头
     * @param nameTitle 列头对应的后台字段名称
     * @param entryList 导出数据列表
     */
    public static void exportExcel(IFormView formView, String sheetName, String[] title, String[] nameTitle, List<Map<String, Object>> entryList) {
        // Building, naming and downloading run in that order; the workbook is closed inside
        // writeAndDownLoad only after the download URL has been issued.
        HSSFWorkbook wb = setWorkbook(sheetName, title, nameTitle, entryList);
        String fileName = buildFileName();
        writeAndDownLoad(formView, wb, fileName);

    }

    @NotNull
    private static HSSFWorkbook setWorkbook(String sheetName, String[] title, String[] nameTitle, List<Map<String, Object>> entryList) {
        HSSFWorkbook wb = new HSSFWorkbook();
        // 1. 设置工作簿
        HSSFSheet sheet = wb.createSheet(sheetName);
        HSSFCellStyle titleStyle = wb.createCellStyle();
        titleStyle.setAlignment(HorizontalAlignment.CENTER_SELECTION);
        HSSFCellStyle nameTitleStyle = wb.createCellStyle();
        nameTitleStyle.setHidden(true);

        // 2. 创建隐藏行
        HSSFRow nameTitleRow = sheet.createRow(0);
        nameTitleRow.setZeroHeight(true);
        // 2.1 隐藏行创建列，赋值
        //    隐藏行列依次为字段名
        // 3. 创建行

        HSSFRow titleRow = sheet.createRow(1);
        for (int i = 0; i < title.length; i++) {
            // 3.1 创建列
            HSSFCell nameTitleCell = nameTitleRow.createCell(i);
            nameTitleCell.setCellValue(nameTitle[i]);
            // Width is in POI's 1/256-character units: 256*15+184 is 4024, a little over 15.7
            // characters.
            sheet.setColumnWidth(i, 256*15+184);
            // 5. 设置标题
            HSSFCell titleCell = titleRow.createCell(i);
            titleCell.setCellValue(title[i]);
            titleCell.setCellStyle(titleStyle);
            sheet.setColumnWidth(i, 256*15+184);
        }

        // 6. 填充数据
        setExportRowData(sheet, 2, nameTitle, entryList);
        return wb;

    }

    @NotNull
    private static String buildFileName() {
        // Calendar.MONTH is zero-based, hence the +1. The numbers are not zero-padded, and the
        // localized pattern fills year, month and day into the file name in that order.
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DATE);
        return String
                .format(ResManager.loadKDString("战略投资规划导入模板-%1$s-%2$s-%3$s.xls", "TacticInvestPlanImportHelper_0", "pmgt-pmim-business"), y, m, d);
    }

    private static void writeAndDownLoad(IFormView formView, HSSFWorkbook wb, String fileName) {
        // If write throws, the error is only logged and whatever bytes reached the stream are
        // still uploaded.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            wb.write(os);
        } catch (IOException e) {
            logger.error(e);
        }
        byte[] content = os.toByteArray();
        InputStream in = new ByteArrayInputStream(content);

        // The bytes go to the temporary file cache, which returns a URL. That URL is registered
        // for a permission check with the parent view's entity id and app id before the download
        // is triggered.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
        PermCheckParam permCheckParam = new PermCheckParam(url, formView.getParentView().getEntityId(), formView.getParentView().getFormShowParameter().getAppId(), "47150e89000000ac");
        CheckPermissionHelper.setFileUrlPermCheckParam(permCheckParam);

        formView.download(url);
        if (wb != null) {
            try {
                wb.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    /**
     * index is the sheet row for the first map and grows by one per map. Every map must hold a
     * non-null value for each key in nameTitle, because toString is called on it.
     */
    public static void setExportRowData(Sheet sheet, int index, String[] nameTitle, List<Map<String, Object>> entryList) {

        DataFormat format = sheet.getWorkbook().createDataFormat();
        for (Map<String, Object> map : entryList) {
            String[] rowData = new String[nameTitle.length];
            Row cur = sheet.createRow(index);

            for (int j = 0; j < nameTitle.length; j++) {
                rowData[j] = map.get(nameTitle[j]).toString();
                // 将文本字段的数字转化为文本
                Cell cell = cur.createCell(j);
                // A newly created cell carries the workbook's default style, so this format is set
                // on that shared style rather than on a style of its own.
                cell.getCellStyle().setDataFormat(format.getFormat("TEXT"));
                cell.setCellValue(rowData[j]);
            }
            index++;
        }
    }

    /**
     * Reads row 0 of the first sheet, the hidden key row written by export. A blank URL gives an
     * empty list, and any read error is logged and returns the keys gathered so far.
     */
    public static List<String> getHeadByExcel(String url) {
        List<String> headKeys = new ArrayList<>();
        if (StringUtils.isNotBlank(url)) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // 将InputStream传进去获取excel
            try (InputStream in = cache.getInputStream(url); Workbook wb = WorkbookFactory.create(in)) {
                Sheet sheet = wb.getSheetAt(0);
                Row columnKeyRow = sheet.getRow(0); //第一行列名key
                // getLastCellNum is one past the last cell index, so the loop covers every column.
                // Each cell is forced to string so numeric keys read as text, and empty keys are
                // skipped.
                int columnNum = columnKeyRow.getLastCellNum();// 列数
                for (int i = 0; i < columnNum; i++) {
                    columnKeyRow.getCell(i).setCellType(CellType.STRING);
                    String headkey = columnKeyRow.getCell(i).getStringCellValue();
                    if ("".equals(columnKeyRow.getCell(i).getStringCellValue())) {
                        continue;
                    }
                    headKeys.add(headkey);
                }

            } catch (Exception e) {
                logger.error(e);
            }
        }
        return headKeys;
    }

    /**
     * True only when list is non-null, the same length as title and equal to it element by element
     * in order, so reordered or extra columns fail the check.
     */
    public static boolean checkTitle(List<String> list, List<String> title) {

        if (list == null || list.size() != title.size()) {
            return false;
        }
        for (int i = 0; i < title.size(); i++) {
            if (!StringUtils.equals(list.get(i), title.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the view's own entry collection, updated in place from the file. With a blank URL
     * nothing is read; on any error an import-failed notice is shown and the error is logged.
     */
    public static DynamicObjectCollection buildEntryExcel(String url, IFormView formView, String entryId, List<String> nameTitleList) {

        DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity(entryId);
        if (StringUtils.isNotBlank(url)) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // 将InputStream传进去获取excel
            try (InputStream in = cache.getInputStream(url); Workbook wb = WorkbookFactory.create(in)) {
                Sheet sheet = wb.getSheetAt(0);
                int rowNum = sheet.getLastRowNum();// 表的行数
                Row columnKeyHashRow = sheet.getRow(0);
                columnKeyHashRow.getCell(0).setCellType(CellType.STRING);
                // 组织id与对应数据行
                HashMap<Long, Row> rowMap = new HashMap<>(16);

                // Rows 0 and 1 are the key and title rows, so i+1 walks sheet rows 2 through
                // getLastRowNum. With a last row index of 5 it reads rows 2, 3, 4 and 5.
                for (int i = 1; i < rowNum; i++) {
                    Row row = sheet.getRow(i + 1);
                    if (row != null) {
                        // Cells are read only up to the orgfield_id column, whose value must parse
                        // as a long. A blank or non-numeric id throws and ends the import through
                        // the catch below, and a repeated id keeps the later row.
                        for (int j = 0; j < nameTitleList.size(); j++) {
                            String propertyName = nameTitleList.get(j);
                            String valueStr = getExcelCellStringValue(row.getCell(j));
                            if ("orgfield_id".equals(propertyName)) {
                                long rowOrgId = Long.parseLong(valueStr);
                                rowMap.put(rowOrgId, row);
                                break;
                            }
                        }

                    }
                }
                // Matching runs only after all rows are indexed, so file order does not matter and
                // rows whose org id has no entry row are ignored.
                getTreeEntryEntity(rowMap, entryEntity, nameTitleList);
            } catch (Exception e) {
                formView.showTipNotification(ResManager.loadKDString("导入失败。","TacticInvestPlanImportHelper_1", "pmgt-pmim-business"));
                logger.error(e);
            }
        }
        return entryEntity;
    }
    /**
     * 导入树形分录
     *
     */
    public static void getTreeEntryEntity(HashMap<Long, Row> rowMap,DynamicObjectCollection entryEntity, List<String> nameTitleList) {
        // Column i of the matched row is read as field nameTitleList[i], so the file's column
        // order must follow the list. The two organization columns are skipped to keep the row's
        // existing reference, and every other field is set to the cell's string, or to null for a
        // blank cell.
        for (DynamicObject entity : entryEntity) {
            long orgId = entity.getDynamicObject("orgfield").getLong("id");
            if (rowMap.containsKey(orgId)) {
                for (int i = 0; i < nameTitleList.size(); i++) {
                    String propertyName = nameTitleList.get(i);
                    String valueStr = getExcelCellStringValue(rowMap.get(orgId).getCell(i));
                    if (propertyName.equals("orgfield") || propertyName.equals("orgfield_id")) {
                        continue;
                    }
                    entity.set(propertyName, valueStr);
                }
            }
        }



    }

    /**
     * Returns null for a missing, blank, error or formula cell; booleans become true or false and
     * strings are trimmed. Numbers lose a trailing .0, so 12.0 gives 12 while 12.5 stays.
     * Double.toString writes values from 10^7 up in exponent form, such as 1.0E7, which is
     * returned as is.
     */
    public static String getExcelCellStringValue(Cell cell) {

        if (cell == null) {
            return null;
        }
        CellType cellType = cell.getCellType();
        switch (cellType) {
            case BLANK:
            case _NONE:
            case ERROR:
            case FORMULA:
                return null;
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case NUMERIC:
                String doubleValue = Double.toString(cell.getNumericCellValue());
                if ((doubleValue.length() > 2) && (".0".equals(doubleValue.substring(doubleValue.length() - 2, doubleValue.length())))) {
                    return doubleValue.substring(0, doubleValue.length() - 2);
                }
                return doubleValue;
            case STRING:
                return cell.getStringCellValue().trim();
            default:
                return null;
        }
    }

}
