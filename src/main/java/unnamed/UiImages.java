/*
 * Loads images from the root of the application's resources; the top banner is loaded once when
 * the class initializes and stays null if that load throws IOException.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class UiImages {

    public static final Image topBanner = loadTopBannerImage();

    private static final UiImages instance = new UiImages();

    private UiImages() {
    }

    private static Image loadTopBannerImage() {
        Image image = null;
        try {
            image = loadImage("top_banner.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    public static Image loadImage(String imageName) throws IOException {
        return Image.createImage("/" + imageName);
    }
}
