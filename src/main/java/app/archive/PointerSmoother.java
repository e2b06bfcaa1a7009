package app.archive;

// Tracks a pointer with a smoothed velocity and keeps an anchor point within a given
// radius of it.
public final class PointerSmoother {
    public float anchorX, anchorY;
    // Last fed position.
    private float lastX, lastY;
    private long lastTime = -1;

    // Feeds one sample and moves the anchor; returns true when the pointer moves back
    // towards the anchor fast enough and the anchor was re-placed behind it.
    public boolean update(float x, float y, long now, float jitter, float vel) {
        // The first sample only initialises state, with zero velocity and the anchor on the
        // pointer.
        if (lastTime < 0) {
            reset(x, y, now);
        } else if (now > lastTime) {
            float dt = now - lastTime;
            // Exponential smoothing of the velocity with weight dt / (20 + dt).
            float coef = dt / (20 + dt);
            velX += ((x - lastX) / dt - velX) * coef;
            velY += ((y - lastY) / dt - velY) * coef;
            lastX = x;
            lastY = y;
            lastTime = now;
        }
        float vx = x - anchorX, vy = y - anchorY;
        float dist = (float) Math.hypot(vx, vy);
        float speed = (float) Math.hypot(velX, velY);
        // Velocity pointing back towards the anchor (angle of at least 120 degrees).
        if (dist > 0 && speed * 1000 >= vel * 300
                && velX * vx + velY * vy <= -.5f * speed * dist) {
            // Place the anchor half the radius behind the pointer along its motion.
            anchorX = x - velX / speed * jitter * .5f;
            anchorY = y - velY / speed * jitter * .5f;
            return true;
        }
        // Otherwise the anchor is dragged along so that it stays at most jitter away.
        if (dist > jitter) {
            anchorX = x - vx / dist * jitter;
            anchorY = y - vy / dist * jitter;
        }
        return false;
    }

    // Puts the anchor and last position on the given point and clears the velocity.
    public void reset(float x, float y, long now) {
        lastX = x;
        anchorX = x;
        lastY = y;
        anchorY = y;
        lastTime = now;
        velX = velY = 0;
    }

    private float velX, velY;
}
