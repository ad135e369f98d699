/*
 * A growable list of ints. The backing array starts with 10 slots and grows by 10 whenever add
 * finds it full. clear only resets size and keeps the array, and get does not check i against
 * getSize.
 */
package app.task;

/*
 * An integers list
 */ 
public final class IntList { 
	 int[] values = null; 
	 int size = 0; 
	 public IntList() { 
		 this.values = new int[10]; 
		 this.size = 0; 
	  } 
	 private void grow() { 
		 if (this.size >= this.values.length) { 
			 int[] temp = new int[this.values.length + 10]; 
			 System.arraycopy(this.values, 0, temp, 0, this.values.length); 
			 this.values = temp; 
		  } 
	  } 
	 public final void add(int value) { 
		 grow(); 
		 values[size] = value; 
		 ++size; 
	  } 
	 public final void clear() { 
	  this.size = 0; 
	  } 
	 public final int get(int i) { 
		 return values[i]; 
	  } 
	 public final int getSize() { 
		 return size; 
	  }
	}
