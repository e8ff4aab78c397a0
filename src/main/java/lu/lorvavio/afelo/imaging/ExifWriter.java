package lu.lorvavio.afelo.imaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.files.FileUtils;

/**
 * Writes EXIF data to an image file
 * 
 */
public class ExifWriter 
{
	// The exiftool executable
	private static String exiftoolPath;
	
	// arguments for the exif command
	private ArrayList<String> arguments;
	
	/**
	 * Default constructor.
	 * @throws IOException
	 */
	public ExifWriter() throws IOException
	{
		if( FileUtils.isWindows())
		{
			exiftoolPath  = new File ("exiftool.exe").getAbsolutePath();
		}
		else
		{
			exiftoolPath = "exiftool";
		}
		arguments = new ArrayList<String>();
		arguments.add(exiftoolPath);
	}

	
	/**
	 * Adds the exif author and copyright arguments
	 * 
	 * @param image
	 */
	public void addMetadata(File image)
	{
		// exif author
		String author = "";
		// exif copyright
		String copyright = "";
		
		// Get the exif information from the properties
		if( AfeloProperties.getInstance().getProperty("exif_author") != null && AfeloProperties.getInstance().getProperty("exif_author").length() > 0 )
		{
			copyright = "-Copyright=Copyright by " + AfeloProperties.getInstance().getProperty("exif_author");
			author = "-Author=" + AfeloProperties.getInstance().getProperty("exif_author");
		}
		
		if( AfeloProperties.getInstance().getProperty("exif_address") != null && AfeloProperties.getInstance().getProperty("exif_address").length() > 0 )
		{
			author += " - " + AfeloProperties.getInstance().getProperty("exif_address");
		}
		
		if( AfeloProperties.getInstance().getProperty("exif_licence_text") != null && AfeloProperties.getInstance().getProperty("exif_licence_text").length() > 0 )
		{
			copyright +=  " - licensed under " + AfeloProperties.getInstance().getProperty("exif_licence_text");
		}
		
		// Add the exif information to the arguments; without an author there is no tag to write
		if (author.startsWith("-"))
			arguments.add(author);
		if (copyright.startsWith("-"))
			arguments.add(copyright);
	}
	

	/**
	 * Writes the metadata of a file to a image file.
	 * 
	 * @param inputImage the input image file  
	 * @param outputImage the image file to be generated
	 * @param temporaryExifFile the file whose metadata is read
	 */
	public void writeMetadata(File inputImage,File outputImage, File temporaryExifFile)
	{
		
		// the first run below writes the copied tags in place too, leaving no *_original copy
		arguments.add("-overwrite_original");
		arguments.add(outputImage.getAbsolutePath());
		Process p = null;
		try
		{
			p = Runtime.getRuntime().exec(new String[] {exiftoolPath, temporaryExifFile.getAbsolutePath()});
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
			return;
		}
		
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while ((line = in.readLine()) != null) 
			{
				String tag = line.replaceFirst(" +?: *", "=");
				// the output keeps its own name and folder
				if(tag.startsWith("File Name=") || tag.startsWith("Directory=")){
					System.out.println(" -"	+tag);
				}else{
					arguments.add("-"	+tag);
				}
			}
			in.close();
			p.waitFor();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

  
		Process p2 = null;
		try
		{
			p2 = Runtime.getRuntime().exec(arguments.toArray(new String[1]));
			BufferedReader in = new BufferedReader(new InputStreamReader(p2.getInputStream()));
			String line = null;
			while ((line = in.readLine()) != null) 
			{
				String[] arg = line.split("[ ]+:[ ]*");
				if(arg.length > 1)
				{
					addArgument(arg[0],arg[1]);
				}
			}
			in.close();
			p2.waitFor();
		 
			arguments.add("-overwrite_original");
			addMetadata(outputImage);
			
		} 
		catch (IOException | InterruptedException e) 
		{
			e.printStackTrace();
			return;
		}
		execute(outputImage);
	}

	/**
	 * Adds an argument for exiftool
	 * 
	 * @param name the name of the metadata
	 * @param value the metadata value
	 */
	public void addArgument(String name, String value)
	{
		arguments.add("-"+name+"="+value);
	}
	

	/* Runs exiftool with the collected arguments on the image */
	public void execute(File image)
	{
		arguments.add("-overwrite_original");
		arguments.add(image.getAbsolutePath());
		Process p2 = null;
		System.out.println(arguments);
		try
		{
			p2 = Runtime.getRuntime().exec(arguments.toArray(new String[1]));
			p2.waitFor();
		}
		catch(IOException | InterruptedException e)
		{
			e.printStackTrace();
			return;
		}
	 
		arguments = new ArrayList<String>();
		arguments.add(exiftoolPath);
	}
}
