/*
 * Declares the hooks a behavior implements against a SaveState, and each is given the current time
 * now: onEnter maps a state and a Room to a Placement, update revises a Placement, and applyStep
 * advances one by a step count. canApply defaults to false. Placement is immutable, so
 * withPosition returns a copy with new x and y.
 */
package app.assist;

public interface Behavior{
    Placement update(Placement placement, SaveState state, long now);

    Placement onEnter(SaveState state, SaveState.Room room, long now);

    default boolean canApply(Placement placement, SaveState state, Navigator.MoveCommand move, long now) {
        return false;
    }

    void applyStep(Placement placement, int steps, long now);

    final class Placement {
        public final String name;
        public final long time;
        public final double x, y, z;
        public final long expiry;

        public Placement(String name, long time, double x, double y, double z, long expiry) {
            this.name = name;
            this.time = time;
            this.x = x;
            this.y = y;
            this.z = z;
            this.expiry = expiry;
        }

        public Placement withPosition(double x, double y) {
            return new Placement(name, time, x, y, z, expiry);
        }
    }
}
