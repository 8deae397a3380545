package kd.pmgt.pmim.business.helper;

import java.util.Date;
import java.util.GregorianCalendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Builds and saves test data through the host stand-in, as the host would.
 */
final class TestData {

    private TestData() {
    }

    /**
     * A new object of the entity with the given field/value pairs, not saved.
     */
    static DynamicObject build(String entity, Object... fieldsAndValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(object, fieldsAndValues);
        return object;
    }

    /**
     * As {@link #build}, then saved (the store assigns the id unless one is given).
     */
    static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject object = build(entity, fieldsAndValues);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * Appends a row to an entry of the object and fills it.
     */
    static DynamicObject addRow(DynamicObject object, String entry, Object... fieldsAndValues) {
        DynamicObject row = object.getDynamicObjectCollection(entry).addNew();
        fill(row, fieldsAndValues);
        return row;
    }

    static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    private static void fill(DynamicObject object, Object[] fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
    }
}
