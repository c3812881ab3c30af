package me.welretor.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import me.welretor.StateManager;

/**
 * The configuration of an event: its micro apps (the grid, in drawer order), its settings, its colours and the
 * choices of its update screen.
 */
public class Configuration implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Grid> grid;
    private List<Settings> settings;
    private List<Colors> colors;
    private List<UpdateObjects> updateObjects;

    /**
     * The list getters never return null: a missing list is replaced by an empty one that is kept,
     * so changes made to it stay.
     */
    public List<Grid> getGrid() {
        if (grid == null) {
            grid = new ArrayList<Grid>();
        }
        return grid;
    }

    public List<Settings> getSettings() {
        if (settings == null) {
            settings = new ArrayList<Settings>();
        }
        return settings;
    }

    public List<Colors> getColors() {
        if (colors == null) {
            colors = new ArrayList<Colors>();
        }
        return colors;
    }

    public List<UpdateObjects> getUpdateObjects() {
        if (updateObjects == null) {
            updateObjects = new ArrayList<UpdateObjects>();
        }
        return updateObjects;
    }

    /**
     * The leads micro app is only for exhibitors: takes it out of the grid when the current user is not one, so
     * that the grid matches the drawer's list (which leaves it out for the same reason).
     */
    public void applyLeadsMicroAppCorrection(Context context) {
        if (!StateManager.isCurrentUserAnExhibitor(context)) {
            // getGrid() runs first, so grid is not null by the time an element is removed from it
            // below.
            Grid leadsGrid = Grid.getLeadsMicroAppGridObject(getGrid());
            if (leadsGrid != null) {
                // Removes only the first element equal to leadsGrid.
                grid.remove(leadsGrid);
            }
        }
    }
}
