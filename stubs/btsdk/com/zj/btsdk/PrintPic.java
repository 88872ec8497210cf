// Stand-in for the printer SDK's picture printing (no registry serves the SDK).
package com.zj.btsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Stand-in for the printer SDK's picture printing (the SDK is not served by any registry): images
 * are drawn onto a white canvas, and printDraw turns the canvas down to the lowest drawn row into
 * an ESC/POS raster image (GS v 0), dark pixels black.
 */
public class PrintPic {

	private static final int MAX_HEIGHT = 2000;

	private Bitmap bitmap;
	private Canvas canvas;
	private Paint paint;
	private int width;
	private int length;

	public void initCanvas(int width) {
		this.width = width;
		bitmap = Bitmap.createBitmap(width, MAX_HEIGHT, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		length = 0;
	}

	public void initPaint() {
		paint = new Paint();
		paint.setColor(Color.BLACK);
	}

	public void drawImage(float x, float y, String path) {
		Bitmap image = BitmapFactory.decodeFile(path);
		if (image == null) {
			return;
		}
		canvas.drawBitmap(image, x, y, paint);
		length = Math.max(length, Math.min(MAX_HEIGHT, (int) y + image.getHeight()));
	}

	public byte[] printDraw() {
		int bytesPerRow = (width + 7) / 8;
		byte[] data = new byte[8 + bytesPerRow * length];
		data[0] = 0x1D;
		data[1] = 0x76;
		data[2] = 0x30;
		data[3] = 0x00;
		data[4] = (byte) (bytesPerRow % 256);
		data[5] = (byte) (bytesPerRow / 256);
		data[6] = (byte) (length % 256);
		data[7] = (byte) (length / 256);
		for (int y = 0; y < length; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = bitmap.getPixel(x, y);
				int luminance = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
				if (luminance < 128) {
					data[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return data;
	}
}
