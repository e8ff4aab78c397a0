/*
 * Turns mouse gestures on an image view into edits of the crop rectangle held by an
 * ImageEditState, changing that rectangle in place and then notifying the state's listeners.
 * Hovering picks the action: mouseMoved hit-tests the crop's on-screen bounds, sets the cursor and
 * stores either the shared move action or the shared resize action with its handle. A press
 * records a start point, and each drag event passes the step since the previous event to that
 * action, which first rotates it into image axes. Resizes become offset rectangles that are held
 * to an optional aspect ratio, clamped to the image and rejected below a minimum size. setCanvas
 * must be called before double clicks or drags arrive.
 */
package lu.lorvavio.afelo.browser.editor;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingConstants;

/**
 * SwingConstants supplies the compass constants used as handle ids, and the grid size of
 * GridSettings serves as the handle thickness.
 */
public class CropMouseHandler implements MouseListener, MouseMotionListener, SwingConstants, GridSettings {

    /**
     * Thickness of each handle hit area in view pixels; four times this value is also the smallest
     * crop side that setCropRect accepts.
     */
    private int handleSize;

    private ImageEditState canvas;

    /**
     * One instance each of the move and resize actions is reused for every gesture, so only the
     * resize handle changes between drags.
     */
    private CropMouseHandler.MoveDrag moveDrag = new CropMouseHandler.MoveDrag();

    private CropMouseHandler.ResizeDrag resizeDrag = new CropMouseHandler.ResizeDrag();

    /**
     * Chosen while hovering and left unchanged while the button is held; null when the pointer is
     * outside the crop.
     */
    private CropMouseHandler.DragAction activeDrag;

    /**
     * Position of the previous press or drag event, from which each drag step is measured.
     */
    private Point lastPoint;

    public void mouseClicked(MouseEvent ev) {
        // A click count above one resets the crop to the whole image and drops any aspect-ratio
        // lock.
        if (ev.getClickCount() > 1) {
            canvas.setCropRect(new Rectangle(0, 0, canvas.getImage().getWidth(), canvas.getImage().getHeight()));
            canvas.setRatioMode(ImageEditState.RATIO_FREE);
            canvas.notifyListeners();
        }
    }

    public void mousePressed(MouseEvent ev) {
        lastPoint = ev.getPoint();
    }

    public void mouseReleased(MouseEvent ev) {
        lastPoint = null;
    }

    public void mouseEntered(MouseEvent ev) {
    }

    public void mouseExited(MouseEvent ev) {
    }

    public void mouseDragged(MouseEvent ev) {
        // Swing sends drag events instead of move events while a button is held, so the action
        // picked on the last hover stays in force for the whole gesture.
        if (activeDrag == null) return;
        // The step is previous minus current, so moving the pointer 5 px right gives x = -5; the
        // actions subtract or negate it to follow the pointer.
        Point dragged = new Point(lastPoint.x - ev.getX(), lastPoint.y - ev.getY());
        lastPoint = ev.getPoint();
        activeDrag.drag(dragged);
    }

    public void mouseMoved(MouseEvent ev) {
        // Handles are tested in view coordinates, corners first because each corner square lies
        // inside two full-length edge strips and would otherwise be shadowed by them.
        Rectangle r = viewBounds();
        Component c = ev.getComponent();
        if (handleRect(r, NORTH_WEST, handleSize).contains(ev.getPoint()))
            beginResize(NORTH_WEST, c);
        else if (handleRect(r, NORTH_EAST, handleSize).contains(ev.getPoint()))
            beginResize(NORTH_EAST, c);
        else if (handleRect(r, SOUTH_WEST, handleSize).contains(ev.getPoint()))
            beginResize(SOUTH_WEST, c);
        else if (handleRect(r, SOUTH_EAST, handleSize).contains(ev.getPoint()))
            beginResize(SOUTH_EAST, c);
        else if (handleRect(r, NORTH, handleSize).contains(ev.getPoint()))
            beginResize(NORTH, c);
        else if (handleRect(r, SOUTH, handleSize).contains(ev.getPoint()))
            beginResize(SOUTH, c);
        else if (handleRect(r, EAST, handleSize).contains(ev.getPoint()))
            beginResize(EAST, c);
        else if (handleRect(r, WEST, handleSize).contains(ev.getPoint()))
            beginResize(WEST, c);
        else if (r.contains(ev.getPoint())) {
            // Inside the crop but on no handle, so a drag moves the whole rectangle.
            c.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            activeDrag = moveDrag;
        } else {
            c.setCursor(Cursor.getDefaultCursor());
            activeDrag = null;
        }
    }

    /**
     * Maps a view-space step into image axes for rotation 1, 2 or 3; any other value passes the
     * point through unchanged. With rotation 1, (5, 2) becomes (-2, 5).
     */
    private Point rotatePoint(Point point) {
        switch (canvas.getRotation()) {
            case 1:
                return new Point(-point.y, point.x);

            case 2:
                return new Point(-point.x, -point.y);

            case 3:
                return new Point(point.y, -point.x);
        }
        return point;
    }

    /**
     * The cursor and the stored handle both use view-space compass values; ResizeDrag maps the
     * handle into image space on each drag.
     */
    private void beginResize(int handle, Component c) {
        c.setCursor(cursorForHandle(handle));
        activeDrag = resizeDrag;
        resizeDrag.setHandle(handle);
    }

    /**
     * Shifts the crop without resizing it and keeps it inside the image.
     */
    private class MoveDrag extends DragAction {
        private MoveDrag() {
        }

        @Override
        public void drag(Point point) {
            point = rotatePoint(point);
            // Subtracting the reversed step follows the pointer: x of 10 with a step of -5 becomes
            // 15.
            canvas.getCropRect().x -= point.x;
            if (canvas.getCropRect().x < 0) canvas.getCropRect().x = 0;
            canvas.getCropRect().y -= point.y;
            if (canvas.getCropRect().y < 0) canvas.getCropRect().y = 0;

            // These checks run after the zero clamps, so a crop dragged past the right or bottom
            // edge ends flush with it.
            if (canvas.getCropRect().x + canvas.getCropRect().width > canvas.getImage().getWidth()) {
                canvas.getCropRect().x = canvas.getImage().getWidth() - canvas.getCropRect().width;
            }
            if (canvas.getCropRect().y + canvas.getCropRect().height > canvas.getImage().getHeight()) {
                canvas.getCropRect().y = canvas.getImage().getHeight() - canvas.getCropRect().height;
            }
            canvas.notifyListeners();
        }
    }

    private class ResizeDrag extends DragAction {
        private int handle;

        private ResizeDrag() {
        }

        @Override
        public void drag(Point point) {
            // The step and the handle are both moved into image space before the ratio rule runs,
            // because that rule depends on which image edges the handle moves.
            point = rotatePoint(point);
            int adjustedHandle = rotatedHandle(handle);
            // A ratio of zero or less means free resizing.
            if (canvas.getAspectRatio() > 0.0) {
                adjustedHandle = constrainDrag(point, adjustedHandle);
            }
            // setCropRect adds this offset to the current crop and may refuse the result if it is
            // too small.
            Rectangle r = adjustmentRect(point.x, point.y, adjustedHandle);
            setCropRect(r);
            canvas.notifyListeners();
        }

        // Adjusts the drag delta so the crop keeps the aspect ratio; edge handles become corner handles.
        private int constrainDrag(Point point, int adjustedHandle) {
            // After inversion for odd rotations, the ratio gives the width change per unit of
            // height change in image axes: with ratio 2, a 10 px height change pairs with 20 px of
            // width.
            double ratio = canvas.getAspectRatio();
            if (canvas.getRotation() % 2 != 0) ratio = 1.0 / ratio;
            switch (adjustedHandle) {
                case NORTH:
                    // Edge handles derive the other axis from their own step and switch to a
                    // neighbouring corner so both sides move. With ratio 2, dragging the top up 10
                    // gives step (0, 10), x becomes -20, and as NORTH_EAST the crop grows 10
                    // taller and 20 wider.
                    point.x = (int) -(ratio * point.y);
                    adjustedHandle = NORTH_EAST;
                    constrainTopRight(point);
                    break;

                case NORTH_EAST:
                    // The signed components are compared to pick the leading axis, and the other
                    // axis is derived with a sign chosen so that both edges this corner moves grow
                    // or shrink together.
                    if (point.x > point.y)
                        point.y = (int) -(point.x / ratio);
                    else
                        point.x = (int) -(ratio * point.y);
                    // Runs after the ratio step so the image bounds cut the step back along the
                    // same ratio.
                    constrainTopRight(point);
                    break;

                case EAST:
                    point.y = (int) (point.x / ratio);
                    adjustedHandle = SOUTH_EAST;
                    constrainBottomRight(point);
                    break;

                case SOUTH_EAST:
                    if (point.x > point.y)
                        point.y = (int) (point.x / ratio);
                    else
                        point.x = (int) (ratio * point.y);
                    constrainBottomRight(point);
                    break;

                case SOUTH:
                    point.x = (int) (ratio * point.y);
                    adjustedHandle = SOUTH_EAST;
                    constrainBottomRight(point);
                    break;

                case SOUTH_WEST:
                    if (point.x > point.y)
                        point.y = (int) -(point.x / ratio);
                    else
                        point.x = (int) -(ratio * point.y);
                    constrainBottomLeft(point);
                    break;

                case WEST:
                    point.y = (int) -(point.x / ratio);
                    adjustedHandle = SOUTH_WEST;
                    constrainBottomLeft(point);
                    break;

                case NORTH_WEST:
                    if (point.x > point.y)
                        point.y = (int) (point.x / ratio);
                    else
                        point.x = (int) (ratio * point.y);
                    constrainTopLeft(point);
                    break;
            }
            return adjustedHandle;
        }

        /**
         * Limits a south-west step so the left edge stays at or right of 0 and the bottom stays
         * within the image height, recomputing the other component from the ratio each time; when
         * both checks trigger, the second one decides.
         */
        private void constrainBottomLeft(Point point) {
            double ratio = canvas.getRotation() % 2 != 0 ? 1.0 / canvas.getAspectRatio() : canvas.getAspectRatio();
            // The new left edge is x minus step.x; if it would go negative, the step is cut to x
            // so the edge lands on 0.
            if ((canvas.getCropRect().x - point.x) < 0) {
                point.x = canvas.getCropRect().x;
                point.y = (int) (-(double) point.x / ratio);
            }
            // The new bottom is y + height - step.y. With y 40, height 300 and an image 350 high,
            // the step becomes -10 and the bottom lands on 350.
            if ((canvas.getCropRect().y + canvas.getCropRect().height - point.y) > canvas.getImage().getHeight()) {
                point.y = canvas.getCropRect().y + canvas.getCropRect().height - canvas.getImage().getHeight();
                point.x = (int) (-(ratio * point.y));
            }
        }

        /**
         * Limits a north-west step so the left and top edges both stay at or above 0; the top
         * check runs last and wins.
         */
        private void constrainTopLeft(Point point) {
            double ratio = canvas.getRotation() % 2 != 0 ? 1.0 / canvas.getAspectRatio() : canvas.getAspectRatio();
            if ((canvas.getCropRect().x - point.x) < 0) {
                point.x = canvas.getCropRect().x;
                point.y = (int) (point.x / ratio);
            }
            if ((canvas.getCropRect().y - point.y) < 0) {
                point.y = canvas.getCropRect().y;
                point.x = (int) (ratio * point.y);
            }
        }

        /**
         * Limits a north-east step so the top stays at or above 0 and the right edge stays within
         * the image width.
         */
        private void constrainTopRight(Point point) {
            double ratio = canvas.getRotation() % 2 != 0 ? 1.0 / canvas.getAspectRatio() : canvas.getAspectRatio();
            if ((canvas.getCropRect().y - point.y) < 0) {
                point.y = canvas.getCropRect().y;
                point.x = (int) (-(ratio * point.y));
            }
            // With x 100, width 200 and an image 320 wide, step.x becomes -20, and with ratio 2
            // step.y becomes 10, so the crop grows 20 wider and 10 taller.
            if ((canvas.getCropRect().x + canvas.getCropRect().width - point.x) > canvas.getImage().getWidth()) {
                point.x = canvas.getCropRect().x + canvas.getCropRect().width - canvas.getImage().getWidth();
                point.y = (int) (-(double) point.x / ratio);
            }
        }

        /**
         * Limits a south-east step so the bottom and right edges stay within the image; the width
         * check runs last and wins.
         */
        private void constrainBottomRight(Point point) {
            double ratio = canvas.getRotation() % 2 != 0 ? 1.0 / canvas.getAspectRatio() : canvas.getAspectRatio();
            if ((canvas.getCropRect().y + canvas.getCropRect().height - point.y) > canvas.getImage().getHeight()) {
                point.y = canvas.getCropRect().y + canvas.getCropRect().height - canvas.getImage().getHeight();
                point.x = (int) (ratio * point.y);
            }
            if ((canvas.getCropRect().x + canvas.getCropRect().width - point.x) > canvas.getImage().getWidth()) {
                point.x = canvas.getCropRect().x + canvas.getCropRect().width - canvas.getImage().getWidth();
                point.y = (int) (point.x / ratio);
            }
        }

        public void setHandle(int handle) {
            this.handle = handle;
        }
    }

    /**
     * Converts a reversed step into offsets for x, y, width and height that move only the edges
     * the handle owns. For NORTH with the pointer moved up 4, dy is 4, so y changes by -4 and
     * height by +4, which leaves the bottom edge fixed. The callers here pass one of the eight
     * compass handles.
     */
    public Rectangle adjustmentRect(int dx, int dy, int handle) {
        switch (handle) {
            case NORTH:
                return new Rectangle(0, -dy, 0, dy);
            case NORTH_EAST:
                return new Rectangle(0, -dy, -dx, dy);
            case EAST:
                return new Rectangle(0, 0, -dx, 0);
            case SOUTH_EAST:
                return new Rectangle(0, 0, -dx, -dy);
            case SOUTH:
                return new Rectangle(0, 0, 0, -dy);
            case SOUTH_WEST:
                return new Rectangle(-dx, 0, dx, -dy);
            case WEST:
                return new Rectangle(-dx, 0, dx, 0);
            case NORTH_WEST:
                return new Rectangle(-dx, -dy, dx, dy);
        }
        return null;
    }

    /**
     * Adds each field of the offset to the current crop and returns a new rectangle, leaving the
     * stored crop as it was.
     */
    public Rectangle offsetCropRect(Rectangle crop) {
        return new Rectangle(
                canvas.getCropRect().x + crop.x,
                canvas.getCropRect().y + crop.y,
                canvas.getCropRect().width + crop.width,
                canvas.getCropRect().height + crop.height
        );
    }

    /**
     * Takes an offset rather than an absolute rectangle. The clamped result is written field by
     * field into the crop object the canvas holds; if either side is below four handle sizes (32
     * for a handle of 8), the step is dropped and the crop keeps its previous bounds.
     */
    public void setCropRect(Rectangle newCropRect) {
        newCropRect = clampToImage(newCropRect);

        if (newCropRect.width < 4 * handleSize || newCropRect.height < 4 * handleSize) {
            return;
        }

        canvas.getCropRect().x = newCropRect.x;
        canvas.getCropRect().y = newCropRect.y;
        canvas.getCropRect().width = newCropRect.width;
        canvas.getCropRect().height = newCropRect.height;
    }

    private Rectangle clampToImage(Rectangle newCropRect) {
        // Trims rather than shifts: x of -6 with width 100 becomes x 0 with width 94, so the right
        // edge stays where it was.
        Rectangle constrained = offsetCropRect(newCropRect);
        if (constrained.x < 0) {
            int dx = constrained.x;
            constrained.x = 0;
            constrained.width += dx;
        }
        if (constrained.x + constrained.width > canvas.getImage().getWidth())
            constrained.width = canvas.getImage().getWidth() - constrained.x;
        if (constrained.y < 0) {
            int dy = constrained.y;
            constrained.y = 0;
            constrained.height += dy;
        }
        if (constrained.y + constrained.height > canvas.getImage().getHeight())
            constrained.height = canvas.getImage().getHeight() - constrained.y;
        return constrained;
    }

    private Cursor cursorForHandle(int handle) {
        switch (handle) {
            case NORTH_WEST:
                return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
            case NORTH:
                return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            case NORTH_EAST:
                return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
            case EAST:
                return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
            case SOUTH_EAST:
                return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
            case SOUTH:
                return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
            case SOUTH_WEST:
                return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
            case WEST:
                return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
        }
        // Any value other than the eight handles gets the default cursor.
        return Cursor.getDefaultCursor();
    }

    /**
     * Corner handles are size-by-size squares inside the corners of r, and edge handles are
     * size-thick strips along each full side.
     */
    private Rectangle handleRect(Rectangle r, int handle, int size) {
        switch (handle) {
            case NORTH:
                return new Rectangle(r.x, r.y, r.width, size);
            case NORTH_EAST:
                return new Rectangle(r.x + r.width - size, r.y, size, size);
            case EAST:
                return new Rectangle(r.x + r.width - size, r.y, size, r.height);
            case SOUTH_EAST:
                return new Rectangle(r.x + r.width - size, r.y + r.height - size, size, size);
            case SOUTH:
                return new Rectangle(r.x, r.y + r.height - size, r.width, size);
            case SOUTH_WEST:
                return new Rectangle(r.x, r.y + r.height - size, size, size);
            case WEST:
                return new Rectangle(r.x, r.y, size, r.height);
            case NORTH_WEST:
                return new Rectangle(r.x, r.y, size, size);
        }
        return null;
    }

    private abstract class DragAction {
        public abstract void drag(Point point);

        private DragAction() {
        }
    }

    /**
     * The crop as it appears in the rotated view, computed by ImageEditState from the image size
     * and the rotation; without a canvas, an empty rectangle at the origin is used.
     */
    private Rectangle viewBounds() {
        if (canvas == null) return new Rectangle(0, 0);
        return ImageEditState.rotateCropRect(canvas.getCropRect(), new Dimension(canvas.getImage().getWidth(), canvas.getImage().getHeight()),
                canvas.getRotation());
    }

    // Maps a handle on the rotated view to the matching handle on the unrotated image.
    public int rotatedHandle(int handle) {
        // Rotation 1 maps NORTH to EAST and NORTH_EAST to SOUTH_EAST; rotation values outside 1 to
        // 3 return the handle unchanged.
        switch (canvas.getRotation()) {
            case 1:
                if (handle == NORTH) return EAST;
                if (handle == SOUTH) return WEST;
                if (handle == EAST) return SOUTH;
                if (handle == WEST) return NORTH;
                if (handle == NORTH_EAST) return SOUTH_EAST;
                if (handle == NORTH_WEST) return NORTH_EAST;
                if (handle == SOUTH_EAST) return SOUTH_WEST;
                if (handle == SOUTH_WEST) return NORTH_WEST;
            case 2:
                if (handle == NORTH) return SOUTH;
                if (handle == SOUTH) return NORTH;
                if (handle == EAST) return WEST;
                if (handle == WEST) return EAST;
                if (handle == NORTH_EAST) return SOUTH_WEST;
                if (handle == NORTH_WEST) return SOUTH_EAST;
                if (handle == SOUTH_EAST) return NORTH_WEST;
                if (handle == SOUTH_WEST) return NORTH_EAST;
            case 3:
                if (handle == NORTH) return WEST;
                if (handle == SOUTH) return EAST;
                if (handle == EAST) return NORTH;
                if (handle == WEST) return SOUTH;
                if (handle == NORTH_EAST) return NORTH_WEST;
                if (handle == NORTH_WEST) return SOUTH_WEST;
                if (handle == SOUTH_EAST) return NORTH_EAST;
                if (handle == SOUTH_WEST) return SOUTH_EAST;
        }
        return handle;
    }

    public ImageEditState getCanvas() {
        return canvas;
    }

    public void setCanvas(ImageEditState canvas) {
        this.canvas = canvas;
    }

    public CropMouseHandler.DragAction getActiveDrag() {
        return activeDrag;
    }

    public void setActiveDrag(CropMouseHandler.DragAction activeDrag) {
        this.activeDrag = activeDrag;
    }

    /**
     * The GridSettings grid size is the handle thickness, so changing it also changes the minimum
     * crop size.
     */
    @Override
    public int getGridSize() {
        return handleSize;
    }

    @Override
    public void setGridSize(int handleSize) {
        this.handleSize = handleSize;
    }
}
