/*
 * Holds four parallel arrays sharing one outer length, with every inner slot left null until
 * callers fill it.
 */
package unnamed;

public final class ArrayBank {
   public float[][][] cameraPaths;
   public boolean[][] pathFlags;
   public Object[][] opArgs;
   public byte[][] opCodes;

   /**
    * A negative size throws NegativeArraySizeException.
    */
   public ArrayBank(int size) {
      this.cameraPaths = new float[size][][];
      this.pathFlags = new boolean[size][];
      this.opCodes = new byte[size][];
      this.opArgs = new Object[size][];
   }

   /**
    * Checks opArgs alone, ignoring the other three arrays.
    */
   public final boolean isEmpty() {
      boolean empty;
      // Length never reflects filled slots, so new ArrayBank(0) is empty but new ArrayBank(3) is
      // not.
      if(this.opArgs.length < 1) {
         empty = true;
      } else {
         empty = false;
      }

      return empty;
   }
}
