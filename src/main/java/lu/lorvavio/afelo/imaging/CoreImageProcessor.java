package lu.lorvavio.afelo.imaging;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.security.CodeSource;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.files.FileUtils;
import lu.lorvavio.files.ImageUtils;

public class CoreImageProcessor extends ImageTool
{
	// absolute tool path within the bundled app 
	private static String toolPath;
	
	/**
	 * Default constructor
	 */
	public CoreImageProcessor()
	{
		// Puts the current working directory into a label
		try
		{

				String currentDir = System.getProperty("user.dir");
				JPanel panel = new JPanel();
				panel.add(new JLabel(currentDir));
				panel.setVisible(true);
		}
		catch(Exception e)
		{
		}
		
		// Set the tool path
		try
		{
			CodeSource codeSource = getClass().getProtectionDomain().getCodeSource();
			File jarFile = new File(codeSource.getLocation().toURI().getPath());
			String jarDir = jarFile.getParentFile().getPath();
			String jarDirectory = jarDir.substring(0, jarDir.length() - 24);
			String path = jarDirectory + "/Contents/Resources/Java/" + "CoreImageTool";
			toolPath  = new File(path).getAbsolutePath();
		}
		catch(Exception e)
		{
		}		
		
		// Set the path of the default watermark
		try
		{
			CodeSource codeSource = getClass().getProtectionDomain().getCodeSource();
			File jarFile = new File(codeSource.getLocation().toURI().getPath());
			String jarDir = jarFile.getParentFile().getPath();
			String jarDirectory = jarDir.substring(0, jarDir.length() - 24);
			String path = jarDirectory + "/Contents/Resources/Java/" + "default_watermark_dark.png";
			defaultWatermark  = new File(path).getAbsolutePath();
		}
		catch(Exception e)
		{
		}		
	}


	/**
	 * Execute the crop action.
	 * 
	 * @param inputImage the input image file  
	 * @param outputImage the image file to be generated
	 * @param frame the selected region 
	 * @return true if the crop was successful
	 */
	@Override
	public boolean crop(File inputImage, File outputImage,Rectangle frame)
	{
		BufferedImage cImage = null;
	    try
	    {
	    	cImage = ImageIO.read(inputImage);
	    	cImage = ImageUtils.readImage(inputImage);
	    } 
	    catch (IOException e) 
	    {
	    	e.printStackTrace();
	    	return false;
	    }
  	   
  	    // Calculate the difference between the positions of the origins on the y axis
	    int origin =  (cImage.getHeight() - frame.y - frame.height);	    
	    
	    // Get the type of the input image to be the same for the output image
	    String type = uniformType(inputImage);
	    
	    ArrayList<String> arguments = new ArrayList<String>(12);
		arguments.add(toolPath);
		arguments.add("load");
		arguments.add("myimage");
		arguments.add(inputImage.getAbsolutePath());
		arguments.add("filter");
		arguments.add("myimage");
		arguments.add("CICrop");
		arguments.add("rectangle=" + frame.x + "," + frame.y + "," + frame.width + "," + frame.height);
		arguments.add("store");
		arguments.add("myimage");
		arguments.add(outputImage.getAbsolutePath());
		arguments.add(type);
		
		if(!(runCommand(arguments.toArray(new String[1]))))
		{
			return false;
		}
	
		return true;
	}
	


	@Override
	public boolean scaleImage(File inputImage, File outputImage, int quality, Dimension resolution, int rotationAmount, File exifSource)
	{
		Image img = new ImageIcon(inputImage.getAbsolutePath()).getImage();
		int iWidth = img.getWidth(null);
		int iHeight = img.getHeight(null);
		int currentWidth = 0;
		int currentHeight = 0;
		double currentScale = 0d;
		double aspectRatio = 0d;
		int portrait = 0;
		
		// Define the larger side 
		if (iWidth >= iHeight)
		{
			currentWidth = iWidth;
			currentHeight = iHeight;
		} 
		else
		{
			currentWidth = iHeight;
			currentHeight = iWidth;
		}
		
		int newWidth = 0;
		int newHeight = 0;
		
		// Define the larger side of the image requested by the user
		if (resolution.width >= resolution.height)
		{
			newWidth = resolution.width;
			newHeight = resolution.height;
		} 
		else
		{
			newWidth = resolution.height;
			newHeight = resolution.width;
			portrait = 1;
		}
		
		// Calculate the aspectRatio and the currentScale
		if (portrait == 1)
		{
			currentScale = (newWidth + 2.0) / currentWidth;
			aspectRatio = (newHeight + 2.0) / newHeight;
		} 
		else
		{
			currentScale = (newHeight + 2.0) / currentHeight;
			aspectRatio = (newWidth + 2.0) / (currentWidth * currentScale);
		}
		
		//scaled Image, The crop
		String type = uniformType(inputImage);
		ArrayList<String> arguments = new ArrayList<String>(30);
		arguments.add(toolPath);
		arguments.add("load");
		arguments.add("myimage");
		arguments.add(inputImage.getAbsolutePath());
		
		// Scale down the image to the requested size
		if (currentScale < 1)
		{
			arguments.add("filter");
			arguments.add("myimage");
			arguments.add("CILanczosScaleTransform");
			arguments.add("scale=" + currentScale + ":aspectRatio=" + aspectRatio);
			arguments.add("store");
			arguments.add("myimage");
			arguments.add(outputImage.getAbsolutePath());
			arguments.add(type);
			arguments.add("filter");
			arguments.add("myimage");
			arguments.add("CICrop");
			
			if (rotationAmount % 2 == 0)
			{
				arguments.add("rectangle=1,1," + resolution.width + "," + resolution.height);
			} 
			else
			{
				arguments.add("rectangle=1,1," + resolution.height + "," + resolution.width);
			}
			arguments.add("store");
			arguments.add("myimage");
			arguments.add(outputImage.getAbsolutePath());
			arguments.add(type);
		}
		
		if (rotationAmount != 0)
		{
			arguments.add("filter");
			arguments.add("myimage");
			arguments.add("CIAffineTransform");
			switch (rotationAmount)
			{
			case 1: // 90 degree
				arguments.add("Transform=0,1,-1,0,0,0");
				break;
			case 2: // 180 degree
				arguments.add("Transform=-1,0,0,-1,0,0");
				break;
			case 3: // 270 degree
				arguments.add("Transform=0,-1,1,0,0,0");
				break;
			}
			arguments.add("store");
			arguments.add("myimage");
			arguments.add(outputImage.getAbsolutePath());
			arguments.add(type);
		}
		
		if (currentScale >= 1 && rotationAmount == 0)
		{
			arguments.add("store");
			arguments.add("myimage");
			arguments.add(outputImage.getAbsolutePath());
			arguments.add(type);
		}
		
		if (!(runCommand(arguments.toArray(new String[1]))))
		{
			return false;
		}
		
		if (ImageUtils.isExiftoolAvailable())
		{
			try
			{
				ExifWriter exif = new ExifWriter();
				exif.writeMetadata(inputImage, outputImage, exifSource);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return true;
	}

	
	/**
	 * Execute the resize action.
	 * 
	 * @param inputImage the input image file  
	 * @param outputImage the image file to be generated
	 * @param quality the quality asked for, which this tool does not use
	 * @param resolution the image resolution
	 * @param rotationAmount the rotation amount
	 * @param exifSource the file to copy metadata from, which the resize does not use
	 * @return true if the resize was successful
	 */
	@Override
	public boolean resizeImage(File inputImage, File outputImage, int quality, Dimension resolution, int rotationAmount, File exifSource)
	{
	    Image img = new ImageIcon(inputImage.getAbsolutePath()).getImage();
	    double oheight = img.getHeight(null);
	    double owidth = img.getWidth(null);
	    
	    // Scale factor taken from the larger side of the image
	    double scale = owidth > oheight ? (resolution.getWidth() + 2.0) / owidth : (resolution.getHeight() + 2.0) / oheight;
	    
	    //   scaling
	    ArrayList<String> arguments = new ArrayList<String>(20);
		arguments.add(toolPath);
		arguments.add("load");
		arguments.add("myimage");
		arguments.add(inputImage.getAbsolutePath());
		arguments.add("filter");
		arguments.add("myimage");
		arguments.add("CILanczosScaleTransform");
		arguments.add("scale=" + scale);
		arguments.add("store");
		arguments.add("myimage");
		arguments.add(outputImage.getAbsolutePath());
		arguments.add("public.jpeg");
		
    	if (rotationAmount != 0)
		{
			arguments.add("-rotate");
      
			switch (rotationAmount)
			{
			case 1:
				arguments.add("-90");
				break;
			case 2:
				arguments.add("180");
				arguments.add("90");
				break;
			case 3:
				arguments.add("90");
				break;
			}
		}

		if(!(runCommand(arguments.toArray(new String[1]))))
		{
			return false;
		}
		
		
		// Cropping image 
		double y = owidth > oheight ? oheight * (resolution.getWidth() / owidth) : owidth * (resolution.getHeight() / oheight);
		
		if (owidth > oheight)
		{
			return crop(outputImage, outputImage, new Rectangle(0, 1, (int) resolution.getWidth(), (int) y));
		} 
		else 
		{
			return crop(outputImage, outputImage,new Rectangle(0, 1, (int) y,(int) resolution.getHeight()));
		}
	}

	
	
	/**
	 * Identify the type of the image.
	 * 
	 * @param img the input image file  
	 */
	private String uniformType(File img)
	{
		String extension = img.getAbsolutePath().substring(img.getAbsolutePath().lastIndexOf('.') + 1);
		if (extension.equals("jpg") || extension.equals("JPG") || extension.equals("jpeg") || extension.equals("JPEG"))
		{
			return "public.jpeg";
		} 
		else if (extension.equals("gif") || extension.equals("GIF"))
		{
			return "com.compuserve.gif";
		} 
		else if (extension.equals("png") || extension.equals("PNG"))
		{
			return "public.png";
		}
		return null;
	}
	
	
	/**
	 * Embeds a logo image.
	 * 
	 * @param photoFile, the input image file  
	 * @param fileName, the name of the file to be saved
	 * @param logoFile, logo file to be embedded
	 * @param place, the selected location
	 * @param exifSource, the file whose metadata is copied to the scaled logo
	 * @return true if the logo was written to the photo
	 */
	@Override
	public boolean embedLogo(File photoFile, File fileName, String logoFile, String place, File exifSource)
	{	
		// Get the ratio of the photo to the logo
		Image logo = new ImageIcon(logoFile).getImage();
		int logoWidth = logo.getWidth(null);
		int logoHeight = logo.getHeight(null);	

		//Load the photo
	    File inputFile = new File(photoFile.getAbsolutePath());
	    BufferedImage photoImg = null;
	    try
	    {
	    	photoImg = ImageIO.read(inputFile);
	    } 
	    catch (IOException e) 
	    {
	    	e.printStackTrace();
	    	return false;
	    }
	    
	    // Get dimension of logo 35% of the photo dimensions
	    int photoWidth = photoImg.getWidth();
	    int photoHeight = photoImg.getHeight();	    
	    float ratio = (float)logoWidth / photoWidth;
	    float widthScale = 0.35f / ratio;
	    float heightScale = 0.35f / ratio;
	    float width  = logoWidth * widthScale;
	    float height = logoHeight * heightScale;
	    
	    // Store the new dimensions in a temporary folder.
	    File tempFolder = FileUtils.createTempDirectory();
		scaleImage(new File (logoFile), new File(tempFolder.getAbsolutePath()+"/tmp_watermark.png"), 100, new Dimension ((int) width, (int) height),0, exifSource);	
		Image newLogo = new ImageIcon(tempFolder.getAbsolutePath()+"/tmp_watermark.png").getImage();
		
		// Add the logo to the photo at the selected location
	    Graphics2D graphics = photoImg.createGraphics();
	    if(place.equals("Center"))
		{
			int x = (photoWidth - (int) width) / 2;
			int y = (photoHeight - (int) height) / 2;			
			graphics.drawImage(newLogo, x, y, null);
		}
	    else if (place.equals("NorthEast"))
		{
	    	int x = photoWidth - (int) width;
	    	graphics.drawImage(newLogo, x, 0, null);
		}	   
	    else if (place.equals("SouthEast"))
		{
	    	int x = photoWidth - (int) width;
	    	int y = photoHeight - (int) height;
	    	graphics.drawImage(newLogo, x, y, null);
		}	   
	    else if (place.equals("SouthWest"))
		{
	    	int y = photoHeight - (int) height;
	    	graphics.drawImage(newLogo, 0, y, null);
		}	   
	    else if (place.equals("NorthWest"))
		{
	    	graphics.drawImage(newLogo, 0, 0, null);
		}	   
	    // Write the image to the input photo file, in the format its name gives, as drawText does
	    try
		{
	    	String name = photoFile.getName();
        	if (!ImageIO.write(photoImg, name.substring(name.lastIndexOf('.') + 1), photoFile))
        		return false;
        } 
		catch(IOException e)
		{
			return false;
		}
	    return true;   
	}
	
	
	/**
	 * Applies the text mark of the image.
	 * 
	 * @param photoFile, the input image file  
	 * @param fileName, the name of the file to be saved
	 * @param text, the text to be embedded in the image as a watermark
	 * @param place, the selected location for the text watermark
	 * @return true if the filter was successfully applied
	 */
	@Override
	public boolean drawText(File photoFile, File fileName, String text, String place)
	{
		if (place.length() < 1)
		{
			place = "Center";
		}
		// Select the image width to calculate the text size 
		int imgWidth = 0;
		if(AfeloProperties.getInstance().getProperty("original_size") != null  && AfeloProperties.getInstance().getProperty("original_size").equals("1") ){
			Image img = new ImageIcon(photoFile.getAbsolutePath()).getImage();
			imgWidth = img.getWidth(null);
		}else{
			imgWidth = Integer.valueOf(AfeloProperties.getInstance().getProperty("width"));
		}
		// Calculate the text font
		float fontSize = (imgWidth / 800f) * 24f;

		//Load the photo
	    File inputFile = new File(photoFile.getAbsolutePath());
	    BufferedImage photoImg = null;
	    
	    try
	    {
	    	photoImg = ImageIO.read(inputFile);
	    } 
	    catch (IOException e)
	    {
	    	return false;
	    }
    
	    // Configure the text position and size
	    Graphics2D g = photoImg.createGraphics();
	    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	    Font font = g.getFont().deriveFont(fontSize);
	    g.setFont(font);
		FontRenderContext frc = g.getFontRenderContext();
		float textWidth = (float) font.getStringBounds(text, frc).getWidth();
		LineMetrics lm = font.getLineMetrics(text, frc);
    	float textHeight = lm.getAscent() + lm.getDescent();
    	
    	// Define extention of the file to be saved
    	String[] tmp = photoFile.getAbsolutePath().split("\\.");
    	String ext = tmp[tmp.length - 1];
    	
	    //Define text location
	    float x = 0f;
	    float y = 0f;
	    if(place.equals("Center"))
	    {
	    	x = (photoImg.getWidth() - textWidth) / 2;
	      	y = ((photoImg.getHeight() + textHeight) / 2) - lm.getDescent();
	    }
	    else if (place.equals("NorthEast"))
	    {
	    	x = (photoImg.getWidth() - textWidth)-20f;
	    	y = (20f + textHeight);
	    }	   
	    else if (place.equals("SouthEast"))
	    {
	    	x = (photoImg.getWidth() - textWidth)-20f;
	    	y = (photoImg.getHeight() - textHeight);
	    }	   
	    else if (place.equals("NorthWest"))
	    {
	    	x = 20f;
	    	y = (20f + textHeight);
	    }	   
	    else if (place.equals("SouthWest"))
	    {
	    	x = 20f;
	    	y = (photoImg.getHeight() - textHeight);
	    }	 
	    
	    // Embed the text to the photo
		g.setPaint(Color.DARK_GRAY);
	    g.drawString(text, x, y);
	    g.dispose();
	    
	    // Save the result file
	    try
	    {
	    	ImageIO.write(photoImg, ext, photoFile);
		} 
	    catch (IOException e) 
	    {
	    	System.out.println("write error: " + e.getMessage());
	    	return false;
	    }  
	    return true;
	}
	
	/* (non-Javadoc)
	 * @see lu.lorvavio.afelo.imaging.ImageTool#getDefaultWatermark()
	 */
	@Override
	public String getDefaultWatermark()
	{
		return defaultWatermark;
	}
}
