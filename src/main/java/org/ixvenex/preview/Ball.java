/*
 * Holds one circle's centre, radius and integer mark, and measures the distance between two
 * centres.
 */
package org.ixvenex.preview;

public class Ball {
	
	public double x;  
	public double y;  
	public float r;

	public int mark;
	
	public Ball(double x, double y, float radius, int mark) {
		this.x = x;
		this.y = y;
		r = radius;
		this.mark = mark;
	}
	
   /**
    * The Euclidean distance between the centres, truncated toward zero by the int cast; for
    * example, offsets of 3 and 4 give 5, and offsets of 1 and 1 give 1.
    */
   public int distance(Ball n){
       return (int) Math.sqrt(Math.pow(this.x - n.x, 2) + Math.pow(this.y - n.y, 2));
   }
}
