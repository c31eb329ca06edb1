package org.ixvenex.preview;

public class Ball {
	
	public double x;  
	public double y;  
	public float r;

	public int m;
	
	public Ball(double x2, double y2, float radius2, int mark2) {
		x = x2;
		y = y2;
		r = radius2;
		m = mark2;
	}
	
   /**
    * Euclidean distance truncated to int; (0,0) to (3,4.5) gives 5.
    */
   public int distance(Ball n){
       return (int) Math.sqrt(Math.pow(this.x - n.x, 2) + Math.pow(this.y - n.y, 2));
   }
}
