package me.welretor.ui.map;

import java.util.Collection;
import java.util.List;

/**
 * Finds a walking route between two booths of a map level. Booth positions are given on the
 * 0..{@link BaseMapFragment#SCALE_FACTOR} grid of the level; so are the route's coordinates.
 */
public interface Wayfinder {

    /**
     * @param startBooth the booth the route starts at
     * @param endBooth   the booth the route leads to
     * @param allBooths  every booth of the level; booths are obstacles the route walks around
     * @return the route as grid coordinates, or an empty list when the end can't be reached
     */
    List<Coordinate> findPath(ExhibitorBooth startBooth, ExhibitorBooth endBooth, Collection<ExhibitorBooth> allBooths);

    /**
     * A square of the level's grid.
     */
    class Coordinate {

        /**
         * The fields are final, so a Coordinate's hash never changes while it is used as a map or
         * set key.
         */
        private final int x;
        private final int y;

        public Coordinate(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Rejects null as well as any other type.
            if (!(o instanceof Coordinate)) {
                return false;
            }
            Coordinate other = (Coordinate) o;
            return x == other.x && y == other.y;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: equal squares give equal hashes. For example, (1, 2) gives
            // 31 + 2 = 33. Different squares may share a hash, as (0, 31) and (1, 0) both give 31;
            // equals then tells them apart.
            return 31 * x + y;
        }

        @Override
        public String toString() {
            return "(" + x + ", " + y + ")";
        }
    }
}
