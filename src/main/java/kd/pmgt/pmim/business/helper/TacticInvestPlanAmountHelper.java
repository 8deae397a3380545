/*
 * Collects the names of amount-typed properties of a bill and rescales those amounts by a money
 * unit factor. Header field metadata comes from the entity type. Entry field metadata comes from
 * each entry collection's own row type, so an entry with no rows still contributes its names. A
 * name list from these methods can be passed to convertMoneyUnit. That method multiplies or
 * divides every matching header and entry amount by the factor and edits the passed entity in
 * place.
 */
package kd.pmgt.pmim.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;

/**
 * 战略投资规划单据金额类字段处理工具类
 */
public class TacticInvestPlanAmountHelper {

    /**
     * 获得战略投资规划动态实体金额类字段名称列表（包含单据头和单据体）
     */
    public static List<String> getAmountName(DynamicObject dataEntity) {
        // Header names come first, then the names of each entry in collection-property order. The
        // result equals getBillHeadAmountName with no keys followed by getBillEntryAmountName, and
        // a field name used in two entries appears twice.
        List<String> amountNameList = new ArrayList<>();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof AmountProp) {
                amountNameList.add(property.getName());
            }
        }
        List<ICollectionProperty> collectionProperties = properties.getCollectionProperties(false);
        for (ICollectionProperty collectionProperty : collectionProperties) {
            if (collectionProperty instanceof EntryProp) {
                // The row type is read from the collection itself rather than from its rows, so an
                // entry that currently has no rows still yields its amount field names.
                DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(collectionProperty.getName());
                DataEntityPropertyCollection entryProperties = entryColl.getDynamicObjectType().getProperties();
                for (IDataEntityProperty property : entryProperties) {
                    if (property instanceof AmountProp) {
                        amountNameList.add(property.getName());
                    }
                }
            }
        }
        return amountNameList;
    }

    /**
     * 获得战略投资规划动态实体金额类字段名称列表（包含单据头）
     */
    public static List<String> getBillHeadAmountName(DynamicObject dataEntity, String ...propKey) {
        List<String> amountNameList = new ArrayList<>();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();

        // 若指定属性key,则只处理指定属性key对应的数据
        if (propKey == null || propKey.length == 0){
            for (IDataEntityProperty property : properties) {
                if (property instanceof AmountProp) {
                    amountNameList.add(property.getName());
                }
            }
        } else {
            // Only keys whose header property is an AmountProp survive, in the caller's order. A
            // key naming a non-amount field is dropped, and instanceof is also false for a null
            // lookup result.
            for (String key : propKey) {
                IDataEntityProperty property = properties.get(key);
                if (property instanceof AmountProp) {
                    amountNameList.add(property.getName());
                }
            }
        }
        return amountNameList;
    }

    /**
     * 获得战略投资规划动态实体金额类字段名称列表（包含单据体）
     */
    public static List<String> getBillEntryAmountName(DynamicObject dataEntity) {
        List<String> amountNameList = new ArrayList<>();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        List<ICollectionProperty> collectionProperties = properties.getCollectionProperties(false);
        // Only collection properties that are EntryProp are scanned; any other collection property
        // is ignored.
        for (ICollectionProperty collectionProperty : collectionProperties) {
            if (collectionProperty instanceof EntryProp) {
                DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(collectionProperty.getName());
                DataEntityPropertyCollection entryProperties = entryColl.getDynamicObjectType().getProperties();
                for (IDataEntityProperty property : entryProperties) {
                    if (property instanceof AmountProp) {
                        amountNameList.add(property.getName());
                    }
                }
            }
        }
        return amountNameList;
    }

    /**
     * 单据单位换算
     * @param dataEntity 动态实体
     * @param moneyUnit  币别对应单位
     * @param multiply   是否乘以单位
     */
    public static void convertMoneyUnit(DynamicObject dataEntity, BigDecimal moneyUnit, boolean multiply, List<String> propKeyList) {
        // Each key in propKeyList is looked up both in the header and in every entry's row type. A
        // key naming a field in both places is converted in both, and keys that match nothing are
        // ignored.
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        // 单据头单位换算
        for (String key : propKeyList) {
            IDataEntityProperty property = properties.get(key);
            if (!(property instanceof AmountProp)) {
                continue;
            }
            BigDecimal amount = dataEntity.getBigDecimal(property.getName());
            BigDecimal convertAmount;
            if (multiply) {
                // Multiplication adds the factor's scale to the amount's scale, so 12.34 times
                // 10000 gives 123400.00.
                convertAmount = amount.multiply(moneyUnit);
            } else {
                // Division widens the scale by the unit's digits and rounds half up. For example,
                // 12345.67 / 10000 gives 1.2345670, and multiplying that back restores 12345.67. A
                // zero moneyUnit throws ArithmeticException.
                convertAmount = amount.divide(moneyUnit, amount.scale() + moneyUnit.precision(), RoundingMode.HALF_UP);
            }
            dataEntity.set(property.getName(), convertAmount);
        }

        // 单据体单位换算
        List<ICollectionProperty> collectionProperties = properties.getCollectionProperties(false);
        for (ICollectionProperty collectionProperty : collectionProperties) {
            if (collectionProperty instanceof EntryProp) {
                DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(collectionProperty.getName());
                DataEntityPropertyCollection entryProperties = entryColl.getDynamicObjectType().getProperties();
                for (String key : propKeyList) {
                    IDataEntityProperty property = entryProperties.get(key);
                    if (property instanceof AmountProp) {
                        // Every row of the entry is converted once for each matching key, so a key
                        // repeated in propKeyList would convert the same rows again.
                        for (DynamicObject dyn: entryColl) {
                            BigDecimal amount = dyn.getBigDecimal(property.getName());
                            BigDecimal convertAmount;
                            if (multiply) {
                                convertAmount = amount.multiply(moneyUnit);
                            } else {
                                // The target scale is taken from each row's own amount, so rows
                                // stored at different scales each keep their own precision after
                                // dividing.
                                convertAmount = amount.divide(moneyUnit, amount.scale() + moneyUnit.precision(), RoundingMode.HALF_UP);
                            }
                            dyn.set(property.getName(), convertAmount);
                        }
                    }
                }
                // Rows were changed in place above; the collection is then set back on the entity
                // under its own property name.
                dataEntity.set(collectionProperty.getName(), entryColl);
            }
        }
    }


}
