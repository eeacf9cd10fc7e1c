/*
 * Lets a shown screen redraw its content on request, as DrawerItemsFragment does for its header.
 */
package ir.elnonor.pishkhan.fragment;

public interface IRefreshable {
    void refresh();
}
