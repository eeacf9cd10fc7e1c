/*
 * Wraps a list of Category objects that starts empty instead of null.
 */
package ir.elnonor.pishkhan.service.model;

import java.util.ArrayList;
import java.util.List;

public class Categories {
    public List<Category> categories = new ArrayList<Category>();
}
