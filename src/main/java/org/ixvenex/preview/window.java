package org.ixvenex.preview;

import android.graphics.Bitmap;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.objdetect.CascadeClassifier;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Finds the jack and the boules in a picture with two OpenCV cascades. balls holds the jack first,
 * then the boules, the nearest to the jack first; it stays empty when no jack is found.
 */
public class window {

	static {
		nu.pattern.OpenCV.loadLocally();
	}

	public ArrayList<Ball> balls = new ArrayList<Ball>();

	public static Bitmap scale(Bitmap src, float ratio){
		return Bitmap.createScaledBitmap(src, Math.round(src.getWidth()*ratio), Math.round(src.getHeight()*ratio), true);
	}

	public window(String imagePath, String boulesCascadePath, String butCascadePath, float butRatio){
		Mat image = Imgcodecs.imread(imagePath, Imgcodecs.IMREAD_GRAYSCALE);
		// The user frames the jack in the target circle, so its radius in the picture is about r.
		double r = butRatio*Math.min(image.cols(), image.rows());
		Ball centre = new Ball(image.cols()/2.0, image.rows()/2.0, 0, 0);
		Ball jack = null;
		for(Rect rect : detect(butCascadePath, image, 1.5*r, 3*r)){
			Ball b = ball(rect, 0);
			if(jack==null || b.distance(centre) < jack.distance(centre)) jack=b;
		}
		if(jack==null) return;
		balls.add(jack);
		// A boule is about two and a half times the jack's size.
		ArrayList<Ball> boules = new ArrayList<Ball>();
		for(Rect rect : detect(boulesCascadePath, image, 3.5*r, 6.5*r)){
			boules.add(ball(rect, 1));
		}
		final Ball j = jack;
		Collections.sort(boules, (a, b) -> a.distance(j) - b.distance(j));
		balls.addAll(boules);
	}

	private static Rect[] detect(String cascadePath, Mat image, double minSize, double maxSize){
		MatOfRect found = new MatOfRect();
		new CascadeClassifier(cascadePath).detectMultiScale(image, found, 1.05, 3, 0, new Size(minSize, minSize), new Size(maxSize, maxSize));
		return found.toArray();
	}

	private static Ball ball(Rect rect, int mark){
		return new Ball(rect.x+rect.width/2.0, rect.y+rect.height/2.0, rect.width/2f, mark);
	}
}
