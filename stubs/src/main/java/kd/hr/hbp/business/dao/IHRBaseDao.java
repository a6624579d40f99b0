// Stand-in for the platform: data access to one entity of the store.
package kd.hr.hbp.business.dao;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IHRBaseDao {

    DynamicObject[] query(QFilter[] filters);

    DynamicObject[] query(String fields, QFilter[] filters);

    DynamicObject[] query(String fields, QFilter filter);

    DynamicObject[] query(String fields, QFilter[] filters, String orderBy);

    DynamicObject queryOne(Object pk);

    DynamicObject queryOne(String fields, Object pk);

    DynamicObject queryOne(String fields, QFilter filter);

    DynamicObject queryOne(String fields, QFilter[] filters);

    DynamicObject queryOne(QFilter[] filters);

    DynamicObject queryOne(String fields, QFilter[] filters, String orderBy);

    DynamicObject queryOriginalOne(String fields, Object pk);

    DynamicObject queryOriginalOne(String fields, QFilter filter);

    DynamicObject queryOriginalOne(String fields, QFilter[] filters);

    DynamicObject[] queryOriginalArray(String fields, QFilter[] filters);

    DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters);

    DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy);

    DynamicObjectCollection queryColl(String fields, QFilter[] filters, String orderBy);

    DataSet queryDataSet(String algoKey, String fields, QFilter[] filters, String orderBy);

    boolean isExists(Object pk);

    boolean isExists(QFilter filter);

    boolean isExists(QFilter[] filters);

    DynamicObject generateEmptyDynamicObject();

    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    void deleteByFilter(QFilter[] filters);

    Object saveOne(DynamicObject obj);

    Object[] save(DynamicObject[] objs);

    void updateOne(DynamicObject obj);
}
