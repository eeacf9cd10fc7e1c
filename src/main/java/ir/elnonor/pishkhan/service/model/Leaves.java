/*
 * Leaf under a category, with a primary, non-null id, a categoryId, a title and a slug; getId
 * returns the id boxed.
 */
package ir.elnonor.pishkhan.service.model;

import ir.elnonor.pishkhan.data.DbField;
import ir.elnonor.pishkhan.data.IDataObject;

public class Leaves implements IDataObject {
    @DbField(notNull = true , primary = true)
    public int id;

    public int categoryId;

    public String title;

    public String slug;

    @Override
    public Integer getId() {
        return id;
    }
}
