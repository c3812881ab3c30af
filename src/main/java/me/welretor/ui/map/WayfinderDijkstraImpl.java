/*
 * Finds a walking route between two booths on a square grid whose side is
 * BaseMapFragment.SCALE_FACTOR / opt cells. findPath first rebuilds navGrid from every booth
 * rectangle plus padding, then snaps each booth's centre to a nearby open cell, then runs a
 * breadth-first search over four neighbours, recording for each reached cell the cell it came
 * from. The route is rebuilt by following those back-links from the end cell. navGrid is instance
 * state read by findClosestOpenSquare and isBlocked, so the grid must be generated before either
 * lookup runs, and opt is static, so it changes the resolution for every instance at once.
 */
package me.welretor.ui.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * @todo operate the grid as a list of doors. Precalculate as much as possible.
 */
public class WayfinderDijkstraImpl implements Wayfinder {

  /**
   * Divisor applied to booth coordinates, to the padding and to the grid side, so larger values
   * give fewer, larger cells; shared by all instances.
   */
  private static int opt = 1;

  /**
   * true marks a blocked cell, indexed as navGrid[x][y]; replaced on every findPath call.
   */
  private boolean[][] navGrid;

  /**
   * Cells blocked around each booth, in the same units as booth coordinates before division by
   * opt.
   */
  private int boothPadding = 2;

  public static int getOpt() {
    return opt;
  }

  public static void setOpt(int opt) {
    WayfinderDijkstraImpl.opt = opt;
  }

  public int getBoothPadding() {
    return boothPadding;
  }

  public void setBoothPadding(int boothPadding) {
    this.boothPadding = boothPadding;
  }

  @Override
  public List<Coordinate> findPath(ExhibitorBooth startBooth, ExhibitorBooth endBooth, Collection<ExhibitorBooth> allBooths) {

    // Must run before the two lookups below, which read navGrid through isBlocked.
    generateNavigationGrid(allBooths);

    Coordinate startLoc = findClosestOpenSquare(startBooth);
    Coordinate endLoc = findClosestOpenSquare(endBooth);

    // A FIFO queue makes this a breadth-first search with equal step costs, so the first time the
    // end cell is dequeued it has been reached by a route with the fewest grid steps.
    Queue<Coordinate> queue = new LinkedList<Coordinate>();

    queue.add(startLoc);

    // Null means the cell has not been reached yet; a non-null item holds the cell it was first
    // reached from, which is never overwritten because a neighbour is only assigned while still
    // null, so each cell enters the queue at most once.
    PathGridItem[][] pathGrid = new PathGridItem[BaseMapFragment.SCALE_FACTOR / opt][BaseMapFragment.SCALE_FACTOR / opt];

    // The start cell has no predecessor; the back-walk below stops at startLoc before it would
    // follow this null.
    pathGrid[startLoc.getX()][startLoc.getY()] = new PathGridItem(false, null);
    boolean reachedEnd = false;
    Coordinate current = null;

    while (!reachedEnd && !queue.isEmpty()) {
      current = queue.remove();

      if (pathGrid[current.getX()][current.getY()] != null && pathGrid[current.getX()][current.getY()].visited) {
        continue;
      }

      // Leaving here keeps current pointing at the end cell, where the back-walk begins.
      if (current.getX() == endLoc.getX() && current.getY() == endLoc.getY()) {
        reachedEnd = true;
        break;
      }

      // Each of the four checks stays inside the grid, skips blocked and already reached cells,
      // records current as predecessor and enqueues the neighbour; the order y+1, y-1, x-1, x+1
      // decides which of several equally short routes wins.
      if (current.getY() < BaseMapFragment.SCALE_FACTOR / opt - 1 && !navGrid[current.getX()][current.getY() + 1] && pathGrid[current.getX()][current.getY() + 1] == null) {
        pathGrid[current.getX()][current.getY() + 1] = new PathGridItem(false, new Coordinate(current.getX(), current.getY()));
        queue.add(new Coordinate(current.getX(), current.getY() + 1));
      }

      if (current.getY() > 0 && !navGrid[current.getX()][current.getY() - 1] && pathGrid[current.getX()][current.getY() - 1] == null) {
        pathGrid[current.getX()][current.getY() - 1] = new PathGridItem(false, new Coordinate(current.getX(), current.getY()));
        queue.add(new Coordinate(current.getX(), current.getY() - 1));
      }

      if (current.getX() > 0 && !navGrid[current.getX() - 1][current.getY()] && pathGrid[current.getX() - 1][current.getY()] == null) {
        pathGrid[current.getX() - 1][current.getY()] = new PathGridItem(false, new Coordinate(current.getX(), current.getY()));
        queue.add(new Coordinate(current.getX() - 1, current.getY()));
      }

      if (current.getX() < BaseMapFragment.SCALE_FACTOR / opt - 1 && !navGrid[current.getX() + 1][current.getY()] && pathGrid[current.getX() + 1][current.getY()] == null) {
        pathGrid[current.getX() + 1][current.getY()] = new PathGridItem(false, new Coordinate(current.getX(), current.getY()));
        queue.add(new Coordinate(current.getX() + 1, current.getY()));
      }
      // Every dequeued cell has an item here: the start's was created before the loop and every
      // other one when it was enqueued.
      pathGrid[current.getX()][current.getY()].visited = true;

    }

    List<Coordinate> path;
    if (reachedEnd) {
      path = new ArrayList<Coordinate>();
      // Follows predecessors from the end back to startLoc, so the list runs end to start and
      // leaves out the start cell; when both booths snap to the same cell the list is empty.
      Coordinate pathSegment = current;
      while (pathSegment.getX() != startLoc.getX() || pathSegment.getY() != startLoc.getY()) {
        path.add(pathSegment);
        pathSegment = pathGrid[pathSegment.getX()][pathSegment.getY()].prevLoc;
      }
    } else {
      // Reached when the queue empties without meeting the end cell.
      path = new ArrayList<Coordinate>(0);
    }

    return path;
  }

  /**
   * Fills out the in memory 2d array with the posistion of the booths to be considered obstacles.
   */
  private void generateNavigationGrid(Collection<ExhibitorBooth> allBooths) {

    navGrid = new boolean[BaseMapFragment.SCALE_FACTOR / opt][BaseMapFragment.SCALE_FACTOR / opt]; // two dimensional array of booleans
    // With opt 1 and boothPadding 2, a booth with left 10 and width 5 gives left 10 and right 15
    // and blocks x from 8 through 16.
    int pad = boothPadding / opt;
    // Initialize array set all locations to no wall
    for (boolean[] row : navGrid) {
      Arrays.fill(row, false);
    }

    // Add walls corresponding to the booths.
    for (ExhibitorBooth booth : allBooths) {
      int left = (int) Math.floor(booth.getLeft() / opt);
      int right = (int) Math.ceil((booth.getLeft() + booth.getWidth()) / opt);
      int top = (int) Math.floor(booth.getTop() / opt);
      int bottom = (int) Math.ceil((booth.getTop() + booth.getHeight()) / opt);

      for (int x = left - pad; x < right + pad; x++) {
        for (int y = top - pad; y < bottom + pad; y++) {
          // Cells pushed off the grid by padding are dropped, so booths at the edge block only
          // what lies inside.
          if (x >= 0 && x < BaseMapFragment.SCALE_FACTOR / opt && y >= 0 && y < BaseMapFragment.SCALE_FACTOR / opt) {
            navGrid[x][y] = true;
          }
        }
      }
    }
  }

  private Coordinate findClosestOpenSquare(ExhibitorBooth booth) {
    // Rounds the booth centre to a cell; for left 10 and width 5 with opt 1 this is round(12.5) =
    // 13.
    int boothX = (int) Math.round((booth.getLeft() + (booth.getWidth() / 2.0)) / opt);
    int boothY = (int) Math.round((booth.getTop() + (booth.getHeight() / 2.0)) / opt);

    // Search outwards from the booth centre; the square to the right is taken once it is open.
    int i;
    // At each distance i the right cell wins, then left, then y + i, then y - i; the centre cell
    // itself is never tested.
    for (i = 1; isBlocked(boothX + i, boothY); i++) {
      // Gives up at the grid side and returns the centre even if blocked; the search still starts
      // there, since navGrid is only checked for neighbours.
      if (i >= BaseMapFragment.SCALE_FACTOR / opt) {
        return new Coordinate(boothX, boothY);
      }
      if (!isBlocked(boothX - i, boothY)) {
        return new Coordinate(boothX - i, boothY);
      }
      if (!isBlocked(boothX, boothY + i)) {
        return new Coordinate(boothX, boothY + i);
      }
      if (!isBlocked(boothX, boothY - i)) {
        return new Coordinate(boothX, boothY - i);
      }
    }
    return new Coordinate(boothX + i, boothY);

  }

  private boolean isBlocked(int x, int y) {
    // Anything off the grid counts as blocked, so callers can probe negative or oversized indices
    // without range checks.
    return x < 0 || y < 0 || x >= navGrid.length || y >= navGrid[x].length || navGrid[x][y];
  }

  /**
   * Per-cell search record: visited is set once the cell has been expanded, prevLoc is the cell it
   * was first reached from.
   */
  private class PathGridItem {
    private boolean visited;
    private Coordinate prevLoc;

    private PathGridItem(boolean visited, Coordinate prevLoc) {
      this.visited = visited;
      this.prevLoc = prevLoc;
    }
  }

}
