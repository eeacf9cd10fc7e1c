/*
 * Category with a primary, non-null id, a title, a slug and a one-to-many list of Leaves that is
 * not a database column; getId returns the id boxed.
 */
package ir.elnonor.pishkhan.service.model;

import ir.elnonor.pishkhan.data.DbField;
import ir.elnonor.pishkhan.data.IDataObject;

import java.util.List;

public class Category implements IDataObject {
    @DbField(notNull = true , primary = true)
    public int id;
    public String title;
    public String slug;
    @DbField(dbColumn = false, oneToMany = true)
    public List<Leaves> leaves;

    @Override
    public Integer getId() {
        return id;
    }
}
