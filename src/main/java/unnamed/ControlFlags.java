/*
 * Tracks keypad input for a frame loop. pressKey and releaseKey update a live bitmask and queue a
 * snapshot of it. processFrame, called once per frame, takes one snapshot and derives the held,
 * newly pressed and double-pressed bits that isHeld and isPressed read. Presses also feed a
 * four-slot history that matchSequence tests for key combos, and a zero gap is inserted when no
 * key arrives for a while. All state is static and shared.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ControlFlags
{
    public static int keyMask;                      // current key state bitmask
    public static int repeatCounter;                // frames since the last new press
    private static int queueTail;                   // write position in keyQueue
    private static int queueHead;                   // read position in keyQueue

    private static boolean debug = false;           // enables diagnostic output
    private static int holdTimer;                   // countdown for consecutive key tracking
    private static int[] recentKeys;                // recent key inputs for combo checking
    public static int heldKeys;                     // currently held keys
    public static int pressedKeys;                  // newly pressed keys
    public static int releasedKeys;                 // keys pressed twice in quick succession
    public static int lastPressed;                  // previous press state for repeat detection
    private static int[] keyQueue;                  // circular buffer for input events

    // maps a key code to its bit in the key mask
    private static int keyCodeToMask(final int keyCode)
    {
        // Number keys 2, 8, 4, 6 and 5 return the same bits as codes -1, -2, -3, -4 and -5, so
        // either key of a pair sets the same flag. Unlisted codes give 0.
        switch (keyCode)
        {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case -5:
                return 262144;
            case -6:
                return 65536;
            case -7:
                return 131072;
            case Canvas.KEY_NUM0: // '0'
                return 16;
            case Canvas.KEY_NUM1: // '1'
                return 32;
            case Canvas.KEY_NUM2: // '2'
                return 1;
            case Canvas.KEY_NUM3: // '3'
                return 128;
            case Canvas.KEY_NUM4: // '4'
                return 4;
            case Canvas.KEY_NUM5: // '5'
                return 262144;
            case Canvas.KEY_NUM6: // '6'
                return 8;
            case Canvas.KEY_NUM7: // '7'
                return 2048;
            case Canvas.KEY_NUM8: // '8'
                return 2;
            case Canvas.KEY_NUM9: // '9'
                return 8192;
            case Canvas.KEY_STAR: // '*'
                return 16384;
            case Canvas.KEY_POUND: // '#'
                return 32768;
        }

        return 0;
    }

    public static void resetAll()
    {
        clearAll();
    }

    /**
     * Empties the current state and the queue, but leaves the combo history and the hold timer as
     * they are.
     */
    public static void clearAll()
    {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        lastPressed = 0;
        repeatCounter = 0;
        keyMask = 0;

        for (int i = 0; i < keyQueue.length; ++i)
        {
            keyQueue[i] = 0;
        }

        queueHead = 0;
        queueTail = 0;
    }

    private static boolean pushKey(final int keyMask)
    {
        // The queue has 6 slots but keeps one free, so that head == tail means empty. At most 5
        // snapshots can wait; a sixth is dropped with false, and pressKey and releaseKey ignore
        // that result.
        if ((queueTail + 1) % 6 == queueHead)
        {
            return false;
        }

        keyQueue[queueTail] = keyMask;

        if (debug)
        {
            System.out.println(new StringBuffer().append("push key ").append(Integer.toHexString(keyMask)).toString());
        }

        queueTail = (queueTail + 1) % 6;
        return true;
    }

    private static int popKey()
    {
        if (queueTail == queueHead)
        {
            // With nothing queued the live mask is returned, so a key that stays down keeps
            // reporting as held every frame.
            return keyMask;
        }

        final int key = keyQueue[queueHead];
        queueHead = (queueHead + 1) % 6;

        if (debug)
        {
            System.out.println(new StringBuffer().append("pop key ").append(Integer.toHexString(key)).toString());
        }

        return key;
    }

    // handles pressed, held and double-pressed keys states
    public static void processFrame()
    {
        final int currentKeys = popKey();

        // Bits set now but absent from last frame's snapshot are new presses; held 0b0001 and
        // current 0b0011 give pressed 0b0010.
        pressedKeys = ~heldKeys & currentKeys;
        heldKeys = currentKeys;
        ++repeatCounter;

        // if a key was pressed
        if (pressedKeys != 0)
        {
            // the same key pressed again quickly counts as a double press
            if (lastPressed != 0 && repeatCounter < 4 && lastPressed == pressedKeys)
            {
                // A repeat of the previous first press counts as a double press only under 4
                // frames later. The counter is reset to 0 on the first press and incremented
                // before this test, so a repeat on the third frame after (counter 3) qualifies and
                // one on the fourth does not. Clearing lastPressed makes a third press start a new
                // pair.
                releasedKeys = pressedKeys;
                lastPressed = 0;
            }
            else
            {
                repeatCounter = 0;
                releasedKeys = 0;
                lastPressed = pressedKeys;
            }
        }
        else if (releasedKeys != 0)
        {
            // Double-press bits last only for the frame in which they occur.
            releasedKeys = 0;
        }

        // decrement hold timer
        if (holdTimer > 0)
        {
            // Every recorded key sets the timer to 10, so after 11 frames without a press a 0 is
            // pushed into the history, separating keys entered too far apart.
            --holdTimer;
        }
        else
        {
            recordRecent(0);
        }
    }

    // matches sequence of recent keys
    public static boolean matchSequence(final int[] targetKeys)
    {
        // The first history slot equal to targetKeys[0] starts the run, and each following slot
        // must equal the next target; a mismatch after that fails at once. History {0, 0, 4, 8}
        // with target {4, 8} matches at slots 2 and 3.
        int matches = 0;

        for (int i = 0; i < recentKeys.length && matches < targetKeys.length; ++i)
        {
            if (targetKeys[matches] == recentKeys[i])
            {
                ++matches;
            }
            else if (matches > 0)
            {
                return false;
            }
        }

        // Success needs every target matched: an empty target succeeds at once, and one longer
        // than 4 never can. The history is cleared so that the same combo is not reported again on
        // the next frame.
        if (matches > targetKeys.length - 1)
        {
            clearRecentKeys();
            return true;
        }

        return false;
    }

    // resets the recentKeys array
    private static void clearRecentKeys()
    {
        for (int i = 0; i < recentKeys.length; ++i)
        {
            recentKeys[i] = 0;
        }
    }

    public static boolean isHeld(final int mask)
    {
        // True when any bit of mask is held, not only when all of them are.
        if ((heldKeys & mask) != 0)
        {
            return true;
        }

        return false;
    }

    public static boolean isPressed(final int mask)
    {
        if ((pressedKeys & mask) != 0)
        {
            return true;
        }

        return false;
    }

    public static void pressKey(final int keyCode)
    {
        final int mask = keyCodeToMask(keyCode);
        // keyMask accumulates every key still down. The snapshot is queued and popped one per
        // frame, so a press and release inside a single frame still give one frame in which the
        // key is held.
        keyMask |= mask;

        if (debug)
        {
            System.out.print("press -----> ");
        }

        pushKey(keyMask);
        // Only presses enter the combo history; unknown codes record 0.
        recordRecent(mask);
    }

    public static void releaseKey(final int keyCode)
    {
        // Releases are queued but never added to the history.
        keyMask &= ~keyCodeToMask(keyCode);

        if (debug)
        {
            System.out.print("release <----- ");
        }

        pushKey(keyMask);
    }

    // adds a key mask to the recentKeys tracking array
    private static void recordRecent(final int mask)
    {
        // Shifts the history one slot toward index 0, dropping the oldest key; the newest is
        // always at index 3.
        for (int i = 0; i < 3; ++i)
        {
            recentKeys[i] = recentKeys[i + 1];
        }

        recentKeys[3] = mask;
        holdTimer = 10;
    }

    static
    {
        final int[] mappings =
                {1, 2, 4, 8, 262144, 65536, 131072, 16, 32, 1, 128, 4, 262144, 8, 2048, 2, 8192, 16384, 32768, 262144};

        // Six queue slots match the modulus used by pushKey and popKey; the history has four
        // slots.
        keyQueue = new int[6];
        recentKeys = new int[4];
    }
}
