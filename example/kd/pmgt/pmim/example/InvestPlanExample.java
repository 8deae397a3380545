/*
 * Seeds organisations, a currency, a project kind, a project, an approval, an investment register
 * entry and a declaration, then runs the annual investment plan helpers and the dashboard service
 * over them and prints what they return. main sets the request context first and then saves
 * records in dependency order. It builds the declaration with three invest rows through addRow and
 * saves it once. It then fills the declaration's summary list, asks for the group's approved
 * budget volume, and collects dashboard data into an empty JSON object.
 */
package kd.pmgt.pmim.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.StandInFormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmim.business.helper.AunualinvesPlanHelper;
import kd.pmgt.pmim.business.helper.InvestScreenService;

/**
 * The example does the host's part: it saves a few orgs, a project kind, a currency, a project
 * with its approval record and a declaration through the in-memory stand-in, then calls the
 * helpers as the host's plug-ins would and prints what they computed.
 */
public class InvestPlanExample {

    /**
     * Every seeded bill carries a date inside the same year, so the year-based lookups below all
     * see the same records.
     */
    public static void main(String[] args) {
        int year = 2026;
        // This one date serves as each bill's year and creation time.
        Date inYear = new GregorianCalendar(year, Calendar.MARCH, 15).getTime();
        // The context org id 1 is the group org saved below, and the context user is set before
        // anything is saved or queried.
        RequestContext.get().setOrgId(1L);
        RequestContext.get().setCurrUserId(7L);

        // Order matters: save receives earlier objects as field values, so a record has to exist
        // before anything that points at it. The group needs the currency, and the branches need
        // the group.
        DynamicObject currency = save("bd_currency", 31L, "number", "CNY", "name", "人民币");
        DynamicObject group = save("bos_org", 1L, "number", "G", "name", "Group", "basecurrency", currency);
        // Both branches appear as source orgs in the declaration rows, which yields one summary
        // row for each branch.
        DynamicObject east = save("bos_org", 2L, "number", "E", "name", "East branch", "parent", group);
        DynamicObject west = save("bos_org", 3L, "number", "W", "name", "West branch", "parent", group);
        DynamicObject kind = save("bd_projectkind", 41L, "number", "K1", "name", "Infrastructure", "createorg", group);
        DynamicObject project = save("bd_project", 51L, "number", "PRJ-1", "name", "Water plant", "org", east);
        // An approval of the project, dated in the year and carrying a project budget, for the
        // volume and dashboard queries to find.
        save("pmas_pro_approval", 61L, "pro", project, "org", group, "kind", kind, "billstatus", "C",
                "createtime", inYear, "projcetbugamt", new BigDecimal("3000000"));
        save("pmfs_investregister", 71L, "org", east, "projectkind", kind, "billstatus", "C", "createtime", inYear,
                "investamount", new BigDecimal("45"));

        // Built directly rather than through save, because its entry rows have to be added before
        // its single save.
        DynamicObject declaration = new DynamicObject(EntityMetadataCache.getDataEntityType("pmim_aunualinvestplan"));
        declaration.set("billno", "DECL-" + year);
        declaration.set("org", group);
        declaration.set("year", inYear);
        declaration.set("billstatus", "C");
        declaration.set("investbudamt", new BigDecimal("1500000"));
        // If rows are grouped by source org, as the amount test expects, east sums two rows to a
        // budget of 1800000 and a year amount of 1200000, and west one row to 900000 and 300000.
        addRow(declaration, east, kind, currency, "1200000", "800000");
        addRow(declaration, east, kind, currency, "600000", "400000");
        addRow(declaration, west, kind, currency, "900000", "300000");
        // Saved only after all three rows are in place.
        SaveServiceHelper.save(new DynamicObject[]{declaration});

        AunualinvesPlanHelper helper = new AunualinvesPlanHelper();
        // Fills suminvestlist on this same object, and the loop below reads it from here rather
        // than from a reload.
        helper.packageSumInvestListByDeclare(declaration);
        System.out.println("Summary rows per source org:");
        for (DynamicObject row : declaration.getDynamicObjectCollection("suminvestlist")) {
            // Each summary row is expected to carry an orgbysource reference; a row without one
            // would throw here.
            System.out.printf("  %-12s projects=%s budget=%s year amount=%s%n", row.getDynamicObject("orgbysource").getString("name"),
                    row.get("proqty"), row.getBigDecimal("sumprobudappamt"), row.getBigDecimal("sumyearbudappamt"));
        }
        // Only one checked declaration and no adjustment exist, so under the amount test's rule
        // this should print its investbudamt of 1500000.
        System.out.println("Approved budget volume " + year + ": " + helper.getAnnualApprovalBudVol(year, group));

        // The request names the group org, asks to include sub-orgs, and gives the year.
        JSONObject request = new JSONObject();
        request.put("orgId", group.getPkValue());
        request.put("includeSub", true);
        request.put("year", year);
        JSONObject dashboard = new JSONObject();
        // getAllData writes its results into dashboard, which starts empty, and is given a form
        // view of the screen entity.
        new InvestScreenService().getAllData(request, dashboard, new StandInFormView("pmim_investment_screen"));
        System.out.println("Dashboard: " + JSON.toJSONString(dashboard));
    }

    /**
     * Creates an object of the entity with the given id, sets the alternating field name and value
     * pairs, saves it and returns it. The varargs must have an even length with a String at each
     * even index; an odd length throws ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject save(String entity, long id, Object... fieldsAndValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        object.set("id", id);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    private static void addRow(DynamicObject declaration, DynamicObject sourceOrg, DynamicObject kind, DynamicObject currency,
                               String budget, String yearAmount) {
        // addNew appends the row to the declaration's inventry collection and returns it for
        // filling.
        DynamicObject row = declaration.getDynamicObjectCollection("inventry").addNew();
        // Each row passes its approval and uses the proposal-bill project type.
        row.set("inventry_approvalcon", "pass");
        row.set("inventry_sourceorg", sourceOrg);
        row.set("inventry_projectkind", kind);
        row.set("inventry_currency", currency);
        row.set("projecttype", "pmim_proposalbill_f7");
        // The amounts are stored as the string values passed in.
        row.set("projcetbugappamt", budget);
        row.set("inventry_approveamt", yearAmount);
    }
}
