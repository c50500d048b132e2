/*
 * Reads an animation from a stream and steps it over time. load fills the flag array, the frame
 * durations and eight floats per keyframe. advance turns the current keyframe, or a blend of it
 * with the next one, into absolute values that are scaled and rounded into texCoords. load must
 * run before advance or any flag accessor, since the arrays stay null until then. Blending happens
 * only when flag 9 is set, and it uses the static blendBuffer that every instance shares.
 */
package unnamed;

import java.io.DataInputStream;

public final class Animation {
    public short frameIndex;
    public float elapsed;
    public boolean[] flags;
    public short[] frameDurations;
    public int totalDuration;
    public int frameCount;
    public float[][] keyframes;
    public short[] texCoords;
    /**
     * Scratch space for one blended keyframe; every instance writes into it, so its contents only
     * hold good inside a single advance call.
     */
    public static float[] blendBuffer = new float[8];

    public final boolean hasFlag5() { return flags[5]; }
    public final boolean hasFlag0() { return flags[0]; }
    public final boolean isWater() { return flags[12]; }
    public final boolean hasFlag14() { return flags[14]; }
    public final boolean hasFlag1() { return flags[1]; }
    private boolean hasFlag9() { return flags[9]; }

    // A tile type with no frames draws nothing.
    public final boolean isEmpty() { return this.frameCount < 1; }

    public final void load(DataInputStream stream, int scaleX, int scaleY)
            throws Exception {
        // format: byte + boolean array + frameCount(byte)
        //       + frameCount x [short duration + float[8] data]
        stream.readByte();
        this.flags = (boolean[]) ArrayCodec.readArray1D(stream);
        this.totalDuration = 0;
        this.frameCount = stream.readByte();
        this.frameDurations = new short[this.frameCount];
        this.keyframes = new float[this.frameCount][8];
        for (int i = 0; i < this.frameCount; i++) {
            this.frameDurations[i] = stream.readShort();
            // Sum of all frame durations, e.g. frames of 100 and 150 give 250.
            this.totalDuration += this.frameDurations[i];
            for (int j = 0; j < 8; j++) {
                this.keyframes[i][j] = stream.readFloat();
            }
        }
        this.texCoords = new short[8];
        // Advance skips single-frame animations, so their coordinates are set once here; with no frames
        // they stay zero.
        if (this.frameCount < 2 && this.frameCount > 0) {
            fillTexCoords(this.keyframes[0], this.texCoords, scaleX, scaleY);
        }
        this.frameIndex = 0;
        this.elapsed = 0.0F;
    }

    /**
     * Handles four x,y pairs: negative values are made positive, x is scaled by scaleX and y by
     * scaleY, then each is rounded, e.g. -0.25 with scaleX 64 gives 16.
     */
    private static void fillTexCoords(float[] values, short[] out, int scaleX, int scaleY) {
        for (int i = 0; i < 4; i++) {
            int xIndex = i * 2;
            float xValue = values[xIndex];
            if (xValue < 0.0F) xValue = -xValue;
            out[xIndex] = (short) MathUtil.round(xValue * scaleX);
            int yIndex = xIndex + 1;
            float yValue = values[yIndex];
            if (yValue < 0.0F) yValue = -yValue;
            out[yIndex] = (short) MathUtil.round(yValue * scaleY);
        }
    }

    /**
     * Adds dt to the time spent in the current frame and moves on by at most one frame per call,
     * carrying the leftover time forward.
     */
    public final void advance(float dt, int scaleX, int scaleY) {
        if (this.frameCount < 2) return;
        this.elapsed += dt;
        // A duration of zero or less takes the plain copy, so the blend below never divides by a
        // zero duration.
        if (!this.hasFlag9() || this.frameDurations[this.frameIndex] <= 0) {
            fillTexCoords(this.keyframes[this.frameIndex], this.texCoords, scaleX, scaleY);
        } else {
            short nextIndex = (short) (this.frameIndex + 1);
            if (nextIndex >= this.frameCount) nextIndex = 0;
            float[] currentFrame = this.keyframes[this.frameIndex];
            float[] nextFrame = this.keyframes[nextIndex];
            for (int i = 0; i < 8; i++) {
                // Linear blend by the fraction elapsed / duration, e.g. values 0 and 10 with 30 of
                // 60 elapsed give 5; the last frame blends towards frame 0.
                blendBuffer[i] = currentFrame[i] + this.elapsed * (nextFrame[i] - currentFrame[i]) / this.frameDurations[this.frameIndex];
            }
            fillTexCoords(blendBuffer, this.texCoords, scaleX, scaleY);
        }
        if (this.elapsed >= this.frameDurations[this.frameIndex]) {
            // Subtracting instead of resetting keeps the overrun, e.g. 75 elapsed in a 60-long
            // frame starts the next frame at 15.
            this.elapsed -= this.frameDurations[this.frameIndex];
            this.frameIndex++;
            if (this.frameIndex >= this.frameCount) {
                this.frameIndex = 0;
            }
        }
    }
}
