package unnamed;

public final class ArrayBank {
   public float[][][] floatCubes;
   public boolean[][] flagRows;
   public Object[][] objectRows;
   public byte[][] byteRows;

   /**
    * Only the outer arrays are allocated; every row stays null until assigned.
    */
   public ArrayBank(int size) {
      this.floatCubes = new float[size][][];
      this.flagRows = new boolean[size][];
      this.byteRows = new byte[size][];
      this.objectRows = new Object[size][];
   }

   /**
    * Checks objectRows alone, ignoring the other three arrays.
    */
   public final boolean isEmpty() {
      boolean empty;
      if(this.objectRows.length < 1) {
         empty = true;
      } else {
         empty = false;
      }

      return empty;
   }
}
