/*
 * Checks the helper that moves the plan's entry rows to and from Excel. importExcel opens the
 * pmim_excelimport form modally and passes titles, field keys and the current rows as custom
 * params. exportExcel writes a hidden key row, a title row and text data rows, and records a
 * permission check under the download url. getHeadByExcel and checkTitle read and compare the key
 * row, and buildEntryExcel writes file values into the rows whose org matches. Files pass through
 * the shared in-memory temp-file cache; views are StandInFormView objects that record shown forms,
 * downloads and tips.
 */
package kd.pmgt.pmim.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StandInFormView;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

class TacticInvestPlanImportHelperTest {

    private static final String PLAN = "pmim_tacticinvestplan";
    private static final String ENTRY = "treeentryentity";
    /**
     * These are field keys in column order; orgfield_id is the org reference's id, which
     * DynamicObject.get resolves through the _id suffix.
     */
    private static final List<String> KEYS = Arrays.asList("orgfield_id", "orgfield", "currentyearamount", "remark");
    /**
     * CacheFactory holds one factory per JVM, so urls saved here can be read by the helper and the
     * other way round.
     */
    private static final TempFileCache FILES = CacheFactory.getCommonCacheFactory().getTempFileCache();

    @Test
    void importExcelOpensImportFormWithEntryRowsTitlesAndCallback() {
        DynamicObject org = TestData.save("bos_org", "name", "TI org");
        AbstractBillPlugIn plugin = new AbstractBillPlugIn();
        // planView adds one row for this org with amount 5.00 and remark "old".
        plugin.setView(planView(org));
        Map<String, List<String>> header = new HashMap<>();
        header.put("title", Arrays.asList("Org id", "Org", "Current year", "Remark"));
        header.put("nametitle", KEYS);

        TacticInvestPlanImportHelper.importExcel(plugin, header);

        // The import form is the first form the view was asked to show.
        FormShowParameter shown = ((StandInFormView) plugin.getView()).getShownForms().get(0);
        assertEquals("pmim_excelimport", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertSame(plugin, shown.getCloseCallBack().getPlugin());
        // Closing the form returns to this plug-in under the action id importentry.
        assertEquals("importentry", shown.getCloseCallBack().getActionId());
        assertEquals(header.get("title"), shown.getCustomParams().get("title"));
        assertEquals(KEYS, shown.getCustomParams().get("nametitle"));
        // Each row is expected as a map from key to text: the org id in decimal, the org name, the
        // amount with its scale kept ("5.00"), and the remark.
        Map<String, String> row = new HashMap<>();
        row.put("orgfield_id", String.valueOf(org.getPkValue()));
        row.put("orgfield", "TI org");
        row.put("currentyearamount", "5.00");
        row.put("remark", "old");
        assertEquals(Collections.singletonList(row), shown.getCustomParams().get("entry"));
    }

    @Test
    void exportExcelDownloadsTextRowsUnderHiddenKeysAndRegistersPermCheck() throws Exception {
        StandInFormView parent = new StandInFormView(PLAN);
        // The permission record must take its entity and app from this parent view, not from the
        // import form itself.
        parent.getFormShowParameter().setAppId("pmim");
        StandInFormView view = new StandInFormView("pmim_excelimport");
        view.setParentView(parent);
        String[] keys = {"orgfield_id", "currentyearamount"};

        TacticInvestPlanImportHelper.exportExcel(view, "plan", new String[]{"Org id", "Amount"}, keys,
                Arrays.asList(data(keys, 1000000000000000123L, new BigDecimal("12.50")), data(keys, 7L, BigDecimal.ONE)));

        String url = view.getDownloadUrls().get(0);
        Sheet sheet = WorkbookFactory.create(FILES.getInputStream(url)).getSheet("plan");
        // The key row is hidden by giving it zero height.
        assertTrue(sheet.getRow(0).getZeroHeight());
        assertEquals(Arrays.asList("orgfield_id", "currentyearamount"), cells(sheet.getRow(0)));
        assertEquals(Arrays.asList("Org id", "Amount"), cells(sheet.getRow(1)));
        // cells() reads string cells only: the data must be text, not numbers
        assertEquals(Arrays.asList("1000000000000000123", "12.50"), cells(sheet.getRow(2)));
        assertEquals(Arrays.asList("7", "1"), cells(sheet.getRow(3)));
        // "@" is the text format, which keeps Excel from turning the data into numbers.
        assertEquals("@", sheet.getRow(2).getCell(0).getCellStyle().getDataFormatString());
        // The record lives in region pmbs_permcheck as JSON, under the download url as its key.
        JSONObject perm = JSON.parseObject(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("pmbs_permcheck").get(url));
        assertEquals(url, perm.getString("url"));
        assertEquals(PLAN, perm.getString("entityId"));
        assertEquals("pmim", perm.getString("appId"));
    }

    @Test
    void getHeadByExcelReadsHiddenKeyRowAndCheckTitleComparesInOrder() throws Exception {
        // The file holds a key row, then a one-cell title row; only the key row is read back.
        List<String> head = TacticInvestPlanImportHelper.getHeadByExcel(upload(KEYS.toArray(), new Object[]{"Org id"}));
        assertEquals(KEYS, head);
        assertTrue(TacticInvestPlanImportHelper.checkTitle(head, KEYS));
        // Same keys, but a shorter list fails, so the lengths must match.
        assertFalse(TacticInvestPlanImportHelper.checkTitle(head.subList(0, 3), KEYS));
        // The same keys with two of them swapped fail, so order matters.
        assertFalse(TacticInvestPlanImportHelper.checkTitle(Arrays.asList("orgfield", "orgfield_id", "currentyearamount", "remark"), KEYS));
        assertFalse(TacticInvestPlanImportHelper.checkTitle(null, KEYS));
        // no file, or a file that is not a workbook: no keys
        assertTrue(TacticInvestPlanImportHelper.getHeadByExcel("").isEmpty());
        // A one-byte file is not a workbook.
        assertTrue(TacticInvestPlanImportHelper.getHeadByExcel(FILES.saveAsUrl("x.xls", new ByteArrayInputStream(new byte[]{1}), 5000)).isEmpty());
    }

    @Test
    void buildEntryExcelOverwritesRowsOfTheFileOrgsAndTipsOnBadOrgId() throws Exception {
        DynamicObject a = TestData.save("bos_org", "name", "A");
        DynamicObject b = TestData.save("bos_org", "name", "B");
        DynamicObject c = TestData.save("bos_org", "name", "C");
        // Row 0 belongs to org a and row 1 to org b; both start at 5.00 and "old".
        StandInFormView view = planView(a, b);
        DynamicObjectCollection rows = view.getModel().getEntryEntity(ENTRY);
        // The second key row stands as the title row. C has no row in the view, and 2101.0 is a
        // Double, so it becomes a numeric cell.
        String url = upload(KEYS.toArray(), KEYS.toArray(), new Object[]{id(c), "C", "9", "c"},
                new Object[]{id(a), "A", "7.25", 2101.0});

        // assertSame shows the view's own collection comes back, changed in place.
        assertSame(rows, TacticInvestPlanImportHelper.buildEntryExcel(url, view, ENTRY, KEYS));
        assertEquals(new BigDecimal("7.25"), rows.get(0).getBigDecimal("currentyearamount"));
        // a numeric cell is read without its ".0"
        assertEquals("2101", rows.get(0).getString("remark"));
        // Org b is not in the file, so its row keeps 5.00 and "old".
        assertEquals(b.getPkValue(), rows.get(1).getDynamicObject("orgfield").getPkValue());
        assertEquals(new BigDecimal("5.00"), rows.get(1).getBigDecimal("currentyearamount"));
        assertEquals("old", rows.get(1).getString("remark"));
        assertTrue(view.getTipNotifications().isEmpty());

        // the bad id stops the import before any row is written
        url = upload(KEYS.toArray(), KEYS.toArray(), new Object[]{id(b), "B", "8", "b"}, new Object[]{"x1", "X", "1", "x"});
        TacticInvestPlanImportHelper.buildEntryExcel(url, view, ENTRY, KEYS);
        assertEquals(Collections.singletonList("导入失败。"), view.getTipNotifications());
        // The file's row for b came before the bad row, yet b still reads "old".
        assertEquals("old", rows.get(1).getString("remark"));
    }

    private static StandInFormView planView(DynamicObject... orgs) {
        StandInFormView view = new StandInFormView(PLAN);
        for (DynamicObject org : orgs) {
            TestData.addRow(view.getModel().getDataEntity(), ENTRY, "orgfield", org,
                    "currentyearamount", new BigDecimal("5.00"), "remark", "old");
        }
        return view;
    }

    private static String id(DynamicObject object) {
        return String.valueOf(object.getPkValue());
    }

    /**
     * Keys and values are paired by index, so values needs at least as many items as keys.
     */
    private static Map<String, Object> data(String[] keys, Object... values) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    /**
     * getStringCellValue throws on a numeric cell, so this only reads rows of text; getLastCellNum
     * is the last index plus one.
     */
    private static List<String> cells(Row row) {
        String[] values = new String[row.getLastCellNum()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.getCell(i).getStringCellValue();
        }
        return Arrays.asList(values);
    }

    /** Saves a one-sheet .xls (numbers as numeric cells, else text) and returns its url. */
    private static String upload(Object[]... rows) throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet();
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int i = 0; i < rows[r].length; i++) {
                // Anything that is not a Double is cast to String, so rows may hold only these two
                // kinds.
                if (rows[r][i] instanceof Double) {
                    row.createCell(i).setCellValue((Double) rows[r][i]);
                } else {
                    row.createCell(i).setCellValue((String) rows[r][i]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        // The 5000 timeout has no effect in this temp-file cache.
        return FILES.saveAsUrl("plan.xls", new ByteArrayInputStream(out.toByteArray()), 5000);
    }
}
