/*
 * Keeps one animation clip's position: start rewinds frame to 0 and currentTime to start, and each
 * step adds speed to frame, wraps or clamps it at length, and recomputes currentTime.
 */
package unnamed;

/**
 * A frame range of a model's animation, from an _act.lang (name, left, right) triple. frame
 * counts 0..length by speed per step; currentTime = start + frame * scale is the time handed to
 * Node.animate.
 */
public final class Action
{
    public int start;
    public int end;
    public int length;
    public int scale;
    public int frame;
    public float speed = 1.0F;
    public int currentTime;

    public Action(int start, int end, int length, int scale)
    {
        this.start = start;
        this.end = end;
        this.length = length;
        this.scale = scale;
        currentTime = start;
    }

    public final void start(boolean forced)
    {
        frame = 0;
        currentTime = start;
    }

    /**
     * Returns true once the clip has reached its end; a looping clip then starts over, any other
     * one stays on its last frame.
     */
    public final boolean step(boolean loop, boolean forced)
    {
        frame += speed;
        boolean ended = frame >= length;
        if (ended)
            frame = loop ? 0 : length;
        // With start 10, scale 4 and frame 3, currentTime is 22; a clip that ended without looping
        // stays at start + length * scale.
        currentTime = start + frame * scale;
        return ended;
    }
}
