package lu.lorvavio.afelo.browser.editor;

/**
 * Provides accessor methods to the current grid size setting.
 * 
 */
public interface GridSettings {
	

	/** 
	 * Returns the current grid size, in pixels. 
	 * @return The grid size.
	 */
	public abstract int getGridSize();
	
	/** 
	 * Sets the current grid size, in pixels.
	 * @param size The grid size.
	 */
	public abstract void setGridSize(int size);
	
	
}
