/*
 * Bound for model classes whose fields DataBaseInitiator turns into tables.
 */
package ir.elnonor.pishkhan.data;

public interface IDataObject {

    public Object getId();
}
