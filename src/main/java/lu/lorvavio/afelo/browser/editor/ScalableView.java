package lu.lorvavio.afelo.browser.editor;

/**
 * Provides methods to implement a scalable editor component.
 *
 */
public interface ScalableView {

    /**
     * In ImageCropPanel the scale is view pixels per original image pixel, so 0.5 means half size.
     */
    public abstract double getScale();

    public abstract void setScale(double scale);

    public abstract void fitToParent();

}
