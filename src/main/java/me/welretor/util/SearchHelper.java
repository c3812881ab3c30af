package me.welretor.util;

import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import me.welretor.R;

import org.apache.commons.lang3.StringUtils;

/**
 * The quick search of the list screens: a search field in the action bar that filters the list as the user types.
 */
public class SearchHelper {

    /**
     * Told the text to filter by as it changes, and when the search is closed.
     */
    public interface SearchHandler {
        void onSearch(String query);

        void onSearchClose();
    }

    private SearchHelper() {
    }

    /**
     * Tells the handler the search is over, unless it is a fragment already gone from its screen (the menu that held
     * the search field is torn down, and collapses the field, after the fragment is replaced).
     */
    private static void close(SearchHandler handler) {
        if (!(handler instanceof Fragment) || ((Fragment) handler).isAdded()) {
            handler.onSearchClose();
        }
    }

    /**
     * Adds the search field to the menu, closed (an icon) until tapped.
     */
    public static void setupQuickSearch(Menu menu, MenuInflater inflater, SearchHandler handler) {
        setupQuickSearch(menu, inflater, handler, true);
    }

    /**
     * Adds the search field to the menu.
     *
     * @param iconified false to show the field open, ready for typing
     */
    public static void setupQuickSearch(Menu menu, MenuInflater inflater, final SearchHandler handler, boolean iconified) {
        // Reuses a search item already in the menu, so setting up again on the same menu does not
        // inflate a second one.
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem == null) {
            inflater.inflate(R.menu.quick_search_menu, menu);
            searchItem = menu.findItem(R.id.menu_search);
        }
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Without an action view nothing is wired, and the handler is never called.
        if (searchView == null) {
            return;
        }
        // Shared by the three listeners, so the handler hears of a close only once after a search,
        // though clearing the text, the close button and collapsing the item can each fire. It
        // also hears nothing when no search was made.
        final boolean[] searching = {false};
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searching[0] = true;
                handler.onSearch(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text after a search counts as closing it; empty text before any search is
                // ignored.
                if (StringUtils.isEmpty(newText)) {
                    if (searching[0]) {
                        searching[0] = false;
                        close(handler);
                    }
                } else {
                    searching[0] = true;
                    handler.onSearch(newText);
                }
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (searching[0]) {
                    searching[0] = false;
                    close(handler);
                }
                // False lets SearchView carry on with its own closing of the field.
                return false;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searching[0]) {
                    searching[0] = false;
                    close(handler);
                }
                // True lets the item collapse.
                return true;
            }
        });
        // The item is expanded before the view is opened, so the field shows open, ready for
        // typing.
        if (!iconified) {
            MenuItemCompat.expandActionView(searchItem);
            searchView.setIconified(false);
        }
    }
}
