/*
 * Loads PNG images from resources into Frame arrays, frees them, and picks out a four-frame slice.
 * loadFrames builds a whole numbered set from the prefix and count tables. loadFramesFrom loads a
 * chosen subset of a second image set, releaseAll frees each frame and clears its slot, and
 * subRange copies indices 21 to 24 for menu icons. Load failures print a message and return null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteLoader {

    private static final String[] pathPrefixes = {
        "/img/g.kbm_"
    };

    private static final short[] frameCounts = {
        25
    };

   
    /**
     * set indexes both pathPrefixes and frameCounts. Only 0 exists, so set 0 loads 25 images
     * numbered 0 to 24.
     */
    public static Frame[] loadFrames(int set) {
        Image[] imageList = null;
        Frame[] bitmaps = null;
        int numFrames;
        int i;
       
        try {
			numFrames = frameCounts[set];			
            imageList = new Image[numFrames];
            bitmaps = new Frame[numFrames];
            for (i = 0; i < numFrames; i++) {
                // images are named <prefix><index>.png
                imageList[i] = Image.createImage(pathPrefixes[set] + i + ".png");
                bitmaps[i] = new Frame(imageList[i], null);
            }
			System.gc();
			return bitmaps;
        } catch (IOException ex) {
            System.out.println("SPRITEMAN's loadImages(int img_cls) error");
        }
        return null;
    }
 

    public static Frame[] loadFramesFrom(int[] frameIndices) {
        Image[] imageList = null;
        Frame[] bitmaps = null;
        int count = frameIndices.length;
       
        imageList = new Image[count];
        bitmaps = new Frame[count];
       
        int index = 0;
        try {
            // frameIndices must be ascending and below 16, because the scan walks i from 0 to 15
            // and loads only when i equals the next wanted index. With {2, 5}, image 2 fills slot
            // 0 and image 5 fills slot 1. An index of 16 or more leaves its slot null, and an
            // empty array throws on the first lookup, which the catch turns into a null result.
            for (int i = 0; i < 16; i++) {
                if (i == frameIndices[index]) {
                    imageList[index] = Image.createImage("/img/s0.kbm_" + i + ".png");
                    bitmaps[index] = new Frame(imageList[index], null);
                    // index stops at the last slot, so the lookup above never reads past the end
                    // of the array.
                    if (index < frameIndices.length - 1) {
                        index++;
                    }
                }
            }
            return bitmaps;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

 
    public static void releaseAll(Frame[] bitmaps) {
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] != null) {
			Frame bitmap = bitmaps[i];
                bitmap.releaseImage();
                bitmaps[i] = null;
            }
        }
        System.gc();
    }


    /**
     * The source array must hold at least 25 frames. If it is shorter, the exception is swallowed
     * and any slots not yet copied stay null.
     */
    public static Frame[] subRange(Frame[] bitmaps) {
	Frame[] menuBitmap = null;
        menuBitmap = new Frame[4];
        try {
            for (int i = 21; i < 25; i++) {
                menuBitmap[i - 21] = bitmaps[i];
            }
			return menuBitmap;
        } catch (Exception ex) {
        }
        return menuBitmap;
    }

}
