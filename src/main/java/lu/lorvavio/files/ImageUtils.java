package lu.lorvavio.files;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RescaleOp;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.NoSuchElementException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import lu.lorvavio.afelo.ResourceLoader;

/*
 * This class holds myriad useful functions for icons and images.
 */
public class ImageUtils {

    // Miscellaneous images
    public static final String SPLASH_IMAGE = "/images/afelo_splash.png";
    public static final String AFELO_IMAGE = "/images/afelo.png";
    public static final String OLEFA_BANNER = "/images/olefa_banner.gif";
    public static final String AFELO_LOGO = "/images/afelo_logo.png";

    // Background graphics
    public static final String HEADER_BACKGROUND = "/images/header_back.png";
    public static final String FOOTER_BACKGROUND = "/images/footer_back.png";

    // PNG icons
    public static final String SHRINK_IMAGES_ICON = "/images/shrink_images.png";
    public static final String AFELO_SETUP_ICON = "/images/afelo_setup.png";
    public static final String UPDATE_ICON = "/images/update.png";
    
    public static final String FLAG_DE = "/images/de.gif";
    public static final String FLAG_EN = "/images/en.gif";
    public static final String FLAG_FR = "/images/fr.gif";
    public static final String FLAG_LU = "/images/lu.gif";
    public static final String FLAG_PT = "/images/pt.gif";
    public static final String FLAG_NL = "/images/nl.gif";

    public static final String SAVE_ON_SERVER_ICON = "/images/save_on_server.png";
    public static final String SAVE_LOCAL_ICON = "/images/save_local.png";
    public static final String IMAGE_SINGLE_ICON = "/images/image_single.png";
    public static final String IMAGE_FOLDER_ICON = "/images/image_folder.png";
    public static final String IMAGE_SELECTION_ICON = "/images/image_selection.png";
    public static final String HOME_ICON = "/images/home.png";
    public static final String DESKTOP_ICON = "/images/desktop.png";
    public static final String DESKTOP_LARGE_ICON = "/images/desktop_large.png";
    public static final String DESKTOP_02_ICON = "/images/desktop_02.png";
    public static final String FOLDER_ICON = "/images/folder.png";
    public static final String FOLDER_SMALL_ICON = "/images/folder_small.png";
    public static final String FOLDER_UP_ICON = "/images/folder_up.png";
    public static final String FOLDER_IMAGE_ICON = "/images/folder_img.png";
    public static final String FOLDER_SEARCH_ICON = "/images/folder_search.png";
    public static final String BROKEN_IMAGE_ICON = "/images/broken_image.png";
    public static final String LOCAL_FOLDER_ICON = "/images/local_folder.png";
    public static final String INTERNET_ICON = "/images/internet.png";
    public static final String FTP_SERVER_ICON = "/images/ftp_server.png";
    public static final String AGATE_SERVER_ICON = "/images/agate_server.png";
    public static final String INTERNET_ICON_ALT = "/images/internet.png";
    public static final String PICTURE_ICON = "/images/picture.png";
    public static final String PREVIEW_IMAGE_ICON = "/images/preview_image.png";
    public static final String PREVIEW_IMAGE_32_ICON = "/images/preview_image_32.png";
    public static final String IMAGE_SMALL_ICON = "/images/image_small.png";
    public static final String ABOUT_ICON = "/images/about.png";
    public static final String HELP_ICON = "/images/help.png";
    public static final String DONATE_ICON = "/images/donate.png";
    public static final String DOCUMENTS_ICON = "/images/documents.png";
    public static final String MAIL_ICON = "/images/mail.png";
    public static final String WARNING_ICON = "/images/warning.png";
    public static final String BRIGHTNESS_ICON = "/images/brightness.png";
    public static final String CONTRAST_ICON = "/images/contrast.png";
    public static final String HUE_ICON = "/images/hue.png";
    public static final String SATURATION_ICON = "/images/saturation.png";
    public static final String RESTORE_ICON = "/images/restore.png";
    public static final String BLACK_WHITE_ICON = "/images/black_white.png";
    public static final String BRIGHTER_ICON = "/images/brighter.png";
    public static final String ROTATE_LEFT_ICON = "/images/rotateleft.png";
    public static final String ROTATE_RIGHT_ICON = "/images/rotateright.png";
    public static final String ZOOM_ICON = "/images/zoom.png";
    public static final String RATIO_4_3_ICON = "/images/4_3.png";
    public static final String RATIO_3_4_ICON = "/images/3_4.png";
    public static final String RATIO_16_9_ICON = "/images/16_9.png";
    public static final String RATIO_7_3_ICON = "/images/7_3.png";
    public static final String ORIGINAL_RATIO_ICON = "/images/original_ratio.png";
    public static final String RATIO_X_Y_ICON = "/images/x_y.png";
    public static final String ADVANCED_SETTINGS_ICON = "/images/advanced_settings.png";
    
    // Icon cache
    public static HashMap<String, ImageIcon> iconCache;
    
    // BufferedImage cache
    public static HashMap<String, BufferedImage> bufferedImageCache;
    
    // Image cache
    public static HashMap<String, Image> imageCache;
    
    /**
     * Loads an image icon from a static variable reference (e.g., ImageUtils.ICON_NAME) -
     * uses a local image cache to prevent multiple loads of the same icon, and reads
     * the icon from a valid classpath (e.g. running in Eclipse IDE or deployed JAR).
     * 
     * @param imageName the static icon variable reference (e.g. ImageUtils.ICON_NAME)
     * @return an ImageIcon for the requested image
     */
    public static ImageIcon getIcon(String imageName) {

        // Create image cache, if necessary
        if (iconCache == null) {
            iconCache = new HashMap<String, ImageIcon>();
        }

        if (!iconCache.containsKey(imageName)) {
            ImageIcon icon = null;

            try {
                icon = new ImageIcon(ResourceLoader.getResourceUrl(imageName));
            } catch (Exception e2) {
                // Try using absolute path
                icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(
                        imageName));
            }

            iconCache.put(imageName, icon);
        }

        return iconCache.get(imageName);
    }
    
    /**
     * Caches an ImageIcon based on an image
     * 
     * @param imageName the static icon variable reference (e.g. ImageUtils.ICON_NAME)
     * @param image the image containing the icon image
     * @return an ImageIcon for the requested image
     */
    public static ImageIcon getIconFromImage(String imageName, Image image) {

        // Create image cache, if necessary
        if (iconCache == null) {
            iconCache = new HashMap<String, ImageIcon>();
        }

        if (!iconCache.containsKey(imageName)) {
            ImageIcon icon = new ImageIcon(image);
            iconCache.put(imageName, icon);
        }

        return iconCache.get(imageName);        
    }
    
    /**
     * Loads an image from a file name - uses a local image cache to prevent
     * multiple loads of the same image.
     * 
     * @param imageName the file name of the image
     * @return an Image for the requested file
     */
    public static Image getImage(String imageName) {

        // Create image cache, if necessary
        if (imageCache == null) {
            imageCache = new HashMap<String, Image>();
        }

        if (!imageCache.containsKey(imageName)) {
            Image image = Toolkit.getDefaultToolkit().createImage(imageName);

            imageCache.put(imageName, image);
        }

        return imageCache.get(imageName);
    }
    
    /**
     * Attempts to load the specified image
     * 
     * @param path the path to the image
     * @return the image or null, if it could not be loaded
     */
    public static BufferedImage loadBufferedImage(String path) {
        
        if (bufferedImageCache == null) {
            bufferedImageCache = new HashMap<String, BufferedImage>();
        }
        
        if (!bufferedImageCache.containsKey(path)) {
            try {
                BufferedImage image = ImageIO.read(new File(path));
                bufferedImageCache.put(path, image);
            } catch (IOException ioe) {
                return null;
            }
        }
        return bufferedImageCache.get(path);
    }
    
    /**
     * Scales the image uniformly by the larger of the ratios needed to reach
     * the specified width and height
     * 
     * @param image the image to resize
     * @param width the desired width
     * @param height the desired height
     * @return the resized image
     */
    public static BufferedImage scaleToFit(BufferedImage image, int width, int height) {
                
        // Determine the scaling ratio by the dimension that requires the greatest change
        double ratio = Math.max(1.0 * width / image.getWidth(), 1.0 * height / image.getHeight());
        return scaleImage(image, ratio, ratio);
    }
    
    /**
     * Scales an image in the x- and y-directions
     * 
     * @param image the image to scale
     * @param x the scale factor for the x-axis
     * @param y the scale factor for the y-axis
     * @return the scaled image
     */
    public static BufferedImage scaleImage(BufferedImage image, double x, double y) {

        return scaleImageWithModel(image, x, y, null);
    }

    /**
     * Scales an image in the x- and y-directions
     * 
     * @param image the image to scale
     * @param x the scale factor for the x-axis
     * @param y the scale factor for the y-axis
     * @param colorModel the desired color model for the scaled image
     * @return the scaled image
     */
    public static BufferedImage scaleImageWithModel(BufferedImage image, double x, double y, ColorModel colorModel) {
        // Scale the image with an affine transform
        AffineTransform scaleTransform = AffineTransform.getScaleInstance(x, y);
        AffineTransformOp scaleOp = new AffineTransformOp(scaleTransform,
                AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        BufferedImage scaledImage = scaleOp.filter(image, scaleOp
                .createCompatibleDestImage(image, colorModel));

        // Flush the original image
        image.flush();
        
        // Return the scaled image
        return scaledImage;
    }
    
    /**
     * Reads an image file into a BufferedImage.
     * 
     * @param file the image file to read
     * @return a BufferedImage containing the input file
     * @throws IOException if the file could not be read
     */
    public static BufferedImage readImage(File file) throws IOException {
        
        // Use an ImageReader to read the image as a stream, rather than at once
        ImageReadParam imageParams = null;
        ImageInputStream imageInput = ImageIO.createImageInputStream(new BufferedInputStream(new FileInputStream(file)));
        
        try {
               
            // Obtain an appropriate reader for this file
            ImageReader reader = ImageIO.getImageReaders(imageInput).next();
    
            // Set the input stream
            reader.setInput(imageInput);
            
            // No read parameters; the reader uses its defaults
            imageParams = null;
            
            // Read the "image" (frame 0)
            BufferedImage image = reader.read(0, imageParams);
            
            // Dispose of references
            reader.dispose();
            
            imageInput.flush();
            imageInput.close();
            imageInput = null;
            
            return image;
        } catch (NoSuchElementException nsee) {
            
            // return a generic output image
            return new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        }
    }

    /**
     * Reads an image file into a BufferedImage, subsampling, as necessary,
     * to provide an optimized thumbnail-sized image for fast processing
     * 
     * If the thumbnail dimension is larger than the original image, the method loads
     * the entire original image.
     * 
     * The method scales the final result to fit the specified dimensions,
     * keeping the aspect ratio and never scaling up.
     * 
     * @param file the image file to read
     * @param width the desired width of the thumbnail
     * @param height the desired height of the thumbnail
     * @return a BufferedImage containing the scaled input file
     */
    public static BufferedImage readThumbnail(File file, int width, int height) {
        
        // Use an ImageReader to read the image as a stream, rather than at once
        ImageReadParam imageParams = null;
        ImageReader reader;
        BufferedImage image = null;
        
        try {
               
            ImageInputStream imageInput = ImageIO.createImageInputStream(new BufferedInputStream(new FileInputStream(file)));
            
            // Obtain an appropriate reader for this file
            reader = ImageIO.getImageReaders(imageInput).next();
    
            reader.setInput(imageInput);
            
            // Determine the largest dimension of the first frame
            int imageWidth = reader.getWidth(0);
            int imageHeight = reader.getHeight(0);
            
            int largestDimension = Math.max(imageWidth, imageHeight);
            int requestedDimension = Math.max(width, height);
            
            int subsampling;
            if (requestedDimension >= largestDimension) {
                
                // Requested size larger than original image; do not resize
                subsampling = 1;
            } else {
                
                subsampling = largestDimension/requestedDimension;
            }
            
            // Create a default image read parameters object
            imageParams = reader.getDefaultReadParam();
            
            // Use source subsampling mechanism, since it's much faster
            imageParams.setSourceSubsampling(subsampling, subsampling, 0, 0);
            
            // Read the "image" (frame 0), and scale to the new pixel dimensions
            image = reader.read(0, imageParams);
            
            // Dispose of references
            reader.dispose();
            
            imageInput.flush();
            imageInput.close();
            imageInput = null;
        } catch (IOException | NoSuchElementException e) {
            
            // return a generic output image
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
        
        // Maintain aspect ratio, and don't scale up
        double imageRatio = (double)image.getWidth()/image.getHeight();
        double newImageWidth = image.getWidth();
        double newImageHeight = image.getHeight();
        
        if (imageRatio >= (double)width/height && image.getWidth() > width) {
            newImageWidth = width;
            newImageHeight = newImageWidth/imageRatio;
        } else if (imageRatio < (double)width/height && image.getHeight() > height) {
            newImageHeight = height;
            newImageWidth = newImageHeight*imageRatio;
        }
        
        BufferedImage resultImage = null;
        
        if (newImageWidth == image.getWidth() || newImageHeight == image.getHeight()) {
            resultImage = image;
        } else {
            
            resultImage = scaleToFit(image, (int)newImageWidth, (int)newImageHeight);
        }
        
        // Flush the original image
        image.flush();
        
        return resultImage;
    }

    /**
     * Adjusts an image's brightness
     * 
     * @param image the image to adjust
     * @param brightness brightness value; any value >= 0 is acceptable
     * @return the brightened image
     */
    public static BufferedImage adjustBrightness(BufferedImage image,
            float brightness) {

        if (brightness == 1) {
            // Brightness unaltered; return image
            return image;
        }

        // Create a new image, so we don't have to alter the original
        BufferedImage newImage = new BufferedImage(image.getWidth(), image
                .getHeight(), BufferedImage.TYPE_INT_RGB);

        Graphics2D g2d = newImage.createGraphics();
        g2d.drawImage(image, null, 0, 0);

        // Adjust brightness
        RescaleOp op = new RescaleOp(brightness, 0, null);
        newImage = op.filter(newImage, null);

        // Return the test image (for previewing)
        g2d = newImage.createGraphics();
        g2d.drawImage(newImage, 0, 0, null);

        return newImage;
    }

    /**
     * Adjusts an image's contrast
     * 
     * @param image the image to adjust
     * @param contrast contrast value
     * @return the contrast-adjusted image
     */
    public static BufferedImage adjustContrast(BufferedImage image,
            float contrast) {

        if (contrast == 0) {
            // Contrast unaltered; return image
            return image;
        }

        // Create a new image, so we don't have to alter the original
        BufferedImage newImage = new BufferedImage(image.getWidth(), image
                .getHeight(), BufferedImage.TYPE_INT_RGB);

        Graphics2D g2d = newImage.createGraphics();
        g2d.drawImage(image, 0, 0, null);

        for (int x = 0; x < newImage.getWidth(); x++) {
            for (int y = 0; y < newImage.getHeight(); y++) {

                Color pixelColor = new Color(newImage.getRGB(x, y));

                // Compute contrast-adjusted color components
                int newRed = applyContrast(pixelColor.getRed(), contrast);
                int newGreen = applyContrast(pixelColor.getGreen(), contrast);
                int newBlue = applyContrast(pixelColor.getBlue(), contrast);

                Color newColor = new Color(newRed, newGreen, newBlue);
                newImage.setRGB(x, y, newColor.getRGB());
            }
        }

        return newImage;
    }
    
    /**
     * Applies the specified contrast to the image component value
     * 
     * @param colorComponent the RGB component value
     * @param contrast the amount of contrast to apply
     * @return the altered color component value
     */
    public static int applyContrast(int colorComponent, float contrast) {

        int finalComponent = (int)((colorComponent - contrast)/(255f - 2*contrast) * 255f);
        if (finalComponent < 0) {
            finalComponent = 0;
        }
        if (finalComponent > 255) {
            finalComponent = 255;
        }

        return finalComponent;
    }

    /**
     * Adjusts an image's hue
     * 
     * @param image the image to adjust
     * @param hueShift the relative hue shift to apply
     * @return the hue-altered image
     */
    public static BufferedImage shiftHue(BufferedImage image, float hueShift) {

        if (hueShift == 0) {
            // Hue unaltered; return image
            return image;
        }

        // Create a new image, so we don't have to alter the original
        BufferedImage newImage = new BufferedImage(image.getWidth(), image
                .getHeight(), BufferedImage.TYPE_INT_RGB);

        Graphics2D g2d = newImage.createGraphics();
        g2d.drawImage(image, 0, 0, null);

        for (int x = 0; x < newImage.getWidth(); x++) {
            for (int y = 0; y < newImage.getHeight(); y++) {

                Color pixelColor = new Color(newImage.getRGB(x, y));
                float[] hsb = Color
                        .RGBtoHSB(pixelColor.getRed(), pixelColor.getGreen(),
                                pixelColor.getBlue(), null);

                hsb[0] = hsb[0] + hueShift;
                if (hsb[0] > 1) {
                    hsb[0] = hsb[0] - 1;
                }
                newImage.setRGB(x, y, Color.getHSBColor(hsb[0], hsb[1],
                        hsb[2]).getRGB());
            }
        }

        return newImage;
    }

    /**
     * Adjusts an image's saturation
     * 
     * @param image the image to adjust
     * @param saturation the relative saturation to apply
     * @return the saturation-altered image
     */
    public static BufferedImage adjustSaturation(BufferedImage image,
            float saturation) {

        if (saturation == 1) {
            // Saturation unaltered; return image
            return image;
        }

        // Create a new image, so we don't have to alter the original
        BufferedImage newImage = new BufferedImage(image.getWidth(), image
                .getHeight(), BufferedImage.TYPE_INT_RGB);

        Graphics2D g2d = newImage.createGraphics();
        g2d.drawImage(image, 0, 0, null);

        for (int x = 0; x < newImage.getWidth(); x++) {
            for (int y = 0; y < newImage.getHeight(); y++) {

                Color pixelColor = new Color(newImage.getRGB(x, y));

                // Perceived brightness
                double P = Math
                        .sqrt(pixelColor.getRed()
                                * pixelColor.getRed()
                                * .241
                                + pixelColor.getGreen()
                                * pixelColor.getGreen()
                                * .691
                                + pixelColor.getBlue()
                                * pixelColor.getBlue()
                                * .068);

                // Compute new color components
                int newRed = (int) (P + (pixelColor.getRed() - P) * saturation);
                if (newRed < 0) {
                    newRed = 0;
                }
                if (newRed > 255) {
                    newRed = 255;
                }

                int newGreen = (int) (P + (pixelColor.getGreen() - P)
                        * saturation);
                if (newGreen < 0) {
                    newGreen = 0;
                }
                if (newGreen > 255) {
                    newGreen = 255;
                }

                int newBlue = (int) (P + (pixelColor.getBlue() - P) * saturation);
                if (newBlue < 0) {
                    newBlue = 0;
                }
                if (newBlue > 255) {
                    newBlue = 255;
                }

                try {
                    pixelColor = new Color(newRed, newGreen, newBlue);
                } catch (Exception e) {
                    System.out.println(newRed + " " + newGreen + " " + newBlue);
                    System.exit(0);
                }
                newImage.setRGB(x, y, pixelColor.getRGB());
            }
        }

        return newImage;
    }

    /**
     * Crops an image to the desired size
     * 
     * @param image the image to crop
     * @param cropRectangle the "padded" rectangle containing the image
     * @return the newly cropped image
     */
    public static BufferedImage cropImage(BufferedImage image,
            Rectangle cropRectangle) {

        if (cropRectangle.x == 0 && cropRectangle.y == 0
                && cropRectangle.width == image.getWidth()
                && cropRectangle.height == image.getHeight()) {

            // Don't crop the image, since it's the same size as the rectangle
            return image;
        }

        // Same colour model and layout as the image, which may have none of the predefined types
        BufferedImage newImage = new BufferedImage(image.getColorModel(), image.getRaster()
                .createCompatibleWritableRaster(cropRectangle.width, cropRectangle.height),
                image.isAlphaPremultiplied(), null);

        Graphics2D g2d = newImage.createGraphics();

        // Take advantage of drawImage's ability to crop
        g2d.drawImage(image, 0, 0, cropRectangle.width, cropRectangle.height,
                cropRectangle.x, cropRectangle.y, cropRectangle.x
                        + cropRectangle.width, cropRectangle.y
                        + cropRectangle.height, null);

        return newImage;
    }

    /**
     * Returns the gray level of a color
     * 
     * @param c the color to convert
     * @return the computed gray level value
     */
    public static int getGrayLevel(Color c) {
        // Weighted average of the components (weights 5, 9, 2 out of 16)
        return (((c.getRed() * 5) + (c.getGreen() * 9) + (c.getBlue() * 2)) / 16);
    }
    
    /**
     * Checks for the presence of ImageMagick on the current system
     *
     * @return true if ImageMagick is available and installed, false otherwise
     */
    public static boolean isImageMagickAvailable() {

        if (FileUtils.isWindows()) {
            return true;
        } else if (FileUtils.isMac()) {
            return false;
        } else {

            // Run "convert" with no parameters - an available command will indicate "ImageMagick" in the usage description
            String[] command = { "convert" };
            Process process;

            try {
                process = Runtime.getRuntime().exec(command);

            } catch (IOException ioe) {
                return false;
            }

            // Retrieve output
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            String line = null;
            boolean foundConvertUtil = false;

            try {
                while ((line = reader.readLine()) != null) {

                    if (line.indexOf("ImageMagick") > -1) {
                        foundConvertUtil = true;
                        break;
                    }
                }

                reader.close();

            } catch (IOException ioe) {
                return false;
            }

            // Run "composite" with no parameters - an available command will indicate "ImageMagick" in the usage description
            command = new String[] { "composite" };

            try {
                process = Runtime.getRuntime().exec(command);

            } catch (IOException ioe) {
                return false;
            }

            // Retrieve output
            reader = new BufferedReader(new InputStreamReader(process
                    .getInputStream()));

            boolean foundCompositeUtil = false;

            try {
                while ((line = reader.readLine()) != null) {

                    if (line.indexOf("ImageMagick") > -1) {
                        foundCompositeUtil = true;
                        break;
                    }
                }

                reader.close();

            } catch (IOException ioe) {
                return false;
            }

            if (foundConvertUtil && foundCompositeUtil) {
                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Checks for the presence of ExifTool on the current system
     *
     * @return true if ExifTool is available and installed, false otherwise
     */
    public static boolean isExiftoolAvailable() {

        if (FileUtils.isWindows()) {
            return true;
        }
        else {
            
            // Run "exiftool -ver" - a version number indicates an available command
            String[] cmd = { "exiftool", "-ver" };
            Process process;
            
            try {
                process = Runtime.getRuntime().exec(cmd);
                
                // Retrieve output
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream()));
    
                String line;
    
                // Parse the output, looking for the version number
                while ((line = reader.readLine()) != null) {

                    // Version number looks like "#.#", e.g. 7.20
                    if (line.matches("^[0-9]+.[0-9]+$")) {
                        reader.close();
                        return true;
                    }
                }
                
                reader.close();
            } catch (IOException ioe) {
                return false;
            }
        }
        
        // ExifTool not found
        return false;
    }
}
