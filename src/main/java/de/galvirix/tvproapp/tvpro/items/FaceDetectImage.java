/*
 * Holds a bitmap together with a header string as public fields.
 */
package de.galvirix.tvproapp.tvpro.items;

import android.graphics.Bitmap;

public class FaceDetectImage {

	public Bitmap bmp;
	public String header;

}
