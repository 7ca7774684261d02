package com.qualenix.photomeasures;

import com.qualenix.utils.DropboxManager;
import com.qualenix.utils.Offset;
import com.qualenix.utils.StoragePaths;
import com.qualenix.utils.XmlDocument;
import com.qualenix.utils.XmlSerializable;

import java.io.File;
import java.util.ArrayList;

/**
 * The editor's model: the shapes drawn on one photo, the selection, what touches on the zoom view
 * do to them, and the drawing file (data.xpr beside the photo). The selected shape is kept out of
 * the list, so the views can draw it on its own layer.
 */
public class EditorModel
{
	public Editor editor = null;
	public MeasuresZoomView zoomView = null;
	public SelectedPrimitiveView selectedView = null;

	/**
	 * While selected, a shape is never also in primitives. getAll and save add it back at the end
	 * of the list.
	 */
	public Primitive selectedPrimitive = null;
	/**
	 * The shape being drawn; it is shown as the selection until the touch ends.
	 */
	public Primitive driver = null;
	public Boolean modified = false;
	/**
	 * 0 nothing selected, 1 a shape selected.
	 */
	public int state = 0;
	public Boolean active = true;
	TouchGuard touchGuard = new TouchGuard();

	private static final String listTag = "Primitives";

	private final String fileName;
	private final String directory;
	private final String path;
	private ArrayList<Primitive> primitives;
	/**
	 * One above the highest uniqueId loaded, so new shapes never reuse an id that selectById looks
	 * for.
	 */
	private int nextId = 1;
	private Boolean unrendered = false;
	/**
	 * What the current touch does: 0 nothing, 1 draws the driver, 2 drags a handle of the
	 * selection, 3 moves the selection.
	 */
	private int touchMode = 0;

	//--------------------------------------------------------------------------------------------------
	/**
	 * Shapes saved with the activity (the former selection last) win over the file.
	 */
	public EditorModel(String fileName, String directory, ArrayList<Primitive> saved)
	{
		this.fileName = fileName;
		this.directory = directory;
		this.path = StoragePaths.getLocalPath(directory + "/" + fileName + "/data.xpr");

		this.primitives = new ArrayList<Primitive>();
		if(saved != null)
		{
			// Restored as they are. Nothing is selected afterwards, and the former selection is
			// just the last shape in the list.
			this.primitives.addAll(saved);
		}
		else
		{
			ArrayList<? extends XmlSerializable> elements = new XmlDocument(this.path, XmlDocument.ParseFromBuilder).getElements(listTag);
			if(elements != null)
				for(XmlSerializable element : elements)
					this.primitives.add((Primitive) element);
		}

		// Ids 1, 4 and 2 give nextId 5, and an empty drawing keeps 1.
		for(Primitive primitive : this.primitives)
			this.nextId = Math.max(this.nextId, primitive.uniqueId + 1);

		// A drawing autosaved after the last rendering still has to be rendered.
		File drawing = new File(this.path);
		// lastModified is 0 for a missing file. A saved drawing that was never rendered counts as
		// unrendered, and a new photo with neither file does not.
		this.unrendered = drawing.lastModified() > new File(drawing.getParent(), "data.ctf").lastModified();
	}

	//--------------------------------------------------------------------------------------------------
	// shapes and selection
	//--------------------------------------------------------------------------------------------------
	public ArrayList<Primitive> getPrimitives()
	{
		return this.primitives;
	}

	private ArrayList<Primitive> getAll()
	{
		ArrayList<Primitive> all = new ArrayList<Primitive>(this.primitives);
		if(this.selectedPrimitive != null)
			all.add(this.selectedPrimitive);
		return all;
	}

	public int getPrimitiveCount()
	{
		return this.getAll().size();
	}

	private void select(Primitive primitive)
	{
		// The old selection has to go back into the list before the new one is taken out.
		// Otherwise a shape would be lost or held in both places.
		if(this.selectedPrimitive != null)
			this.primitives.add(this.selectedPrimitive);
		this.primitives.remove(primitive);
		this.selectedPrimitive = primitive;
		this.selectedView.primitive = primitive;
		this.state = 1;
		this.editor.showSelectionMenu();
		this.redraw();
	}

	public void selectById(int uniqueId)
	{
		for(Primitive primitive : this.primitives)
			if(primitive.uniqueId == uniqueId)
			{
				this.select(primitive);
				return;
			}
	}

	/**
	 * State 0 puts the selection back among the other shapes.
	 */
	public void setState(int state)
	{
		// With no selection this only changes the state. Nothing is added to the list.
		if(state == 0 && this.selectedPrimitive != null)
		{
			this.primitives.add(this.selectedPrimitive);
			this.selectedPrimitive = null;
			this.selectedView.primitive = null;
			if(this.editor.selectionMenuVisible)
				this.editor.hideSelectionMenu();
		}
		this.state = state;
		this.redraw();
	}

	public void replaceSelected(Line line)
	{
		// The previous selected shape is replaced, not put back among the others.
		this.selectedPrimitive = line;
		this.selectedView.primitive = line;
		this.redraw();
	}

	/**
	 * Deletes the selected shape; the delete dialog's confirmation.
	 */
	public void deleteSelected()
	{
		if(this.selectedPrimitive == null)
			return;
		// The selection is not in primitives, so dropping the reference removes the shape from the
		// drawing and from the next save.
		this.selectedPrimitive = null;
		this.selectedView.primitive = null;
		this.modified = true;
		this.state = 0;
		this.editor.hideSelectionMenu();
		this.redraw();
	}

	//--------------------------------------------------------------------------------------------------
	// drawing
	//--------------------------------------------------------------------------------------------------
	/**
	 * After the selection's measure, text, style or colour changed.
	 */
	public void refresh()
	{
		if(this.selectedPrimitive != null)
		{
			this.selectedPrimitive.prepareForDraw();
			this.selectedPrimitive.dirty = true;
			this.modified = true;
		}
		this.redraw();
	}

	public void prepareAll()
	{
		for(Primitive primitive : this.getAll())
		{
			primitive.prepareForDraw();
			primitive.dirty = true;
		}
	}

	public void redraw()
	{
		this.zoomView.invalidate();
		this.selectedView.invalidate();
	}

	/**
	 * After every zoom or pan: touch areas and strokes follow the view's scale.
	 */
	public void refreshLayout()
	{
		// scaleX is shared by all shapes, so it must be set before the strokes are recomputed.
		Primitive.scaleX = this.zoomView.getCanvasCamera().getScale();
		for(Primitive primitive : this.getAll())
			primitive.updateStrokeWidths();
		this.prepareAll();
		this.redraw();
	}

	public void updateLayout()
	{
		this.refreshLayout();
	}

	public void onViewChangeStarted()
	{
		this.cancelTouch();
	}

	public void onViewChangeEnded()
	{
		this.touchGuard.block(300);
	}

	//--------------------------------------------------------------------------------------------------
	// touches, in image coordinates
	//--------------------------------------------------------------------------------------------------
	/**
	 * A touch on the selection drags the handle under it or moves the whole shape; on another shape
	 * it selects that one; elsewhere it ends the selection and starts a new shape of the draw type.
	 */
	public void touchBegan(Offset point)
	{
		this.editor.hideAllPanels();
		// Reset before the locked check. Moves of a refused touch then fall to the default case
		// and do nothing.
		this.touchMode = 0;

		if(this.editor.locked)
		{
			this.editor.showLockedMessage();
			return;
		}

		Primitive selected = this.selectedPrimitive;

		// The handle test comes first, so a point near a handle drags that handle even when it
		// also lies inside the shape.
		if(selected != null && selected.isNearPoint(point))
		{
			this.touchMode = 2;
			// Set when the drag starts, so even a handle touched without moving marks the drawing
			// changed.
			this.modified = true;
		}
		else if(selected != null && selected.isInside(point))
		{
			selected.setCurrentPoint(point);
			this.touchMode = 3;
		}
		else
		{
			Primitive hit = this.shapeAt(point);
			if(hit != null)
			{
				this.select(hit);
				// Returns before the magnifier. touchMode stays 0, so the rest of this touch
				// leaves the newly selected shape where it is.
				return;
			}

			// The old selection goes back into the list first, since the next lines overwrite
			// selectedPrimitive.
			this.setState(0);
			this.driver = this.newShape();
			this.driver.setFirstPoint(point);
			// The new shape is shown on the selection layer but stays out of primitives until
			// touchEnded keeps it.
			this.selectedPrimitive = this.driver;
			this.selectedView.primitive = this.driver;
			this.touchMode = 1;
		}

		this.editor.showMagnifier();
		this.editor.updateMagnifiers(point);
	}

	public void touchMoved(Offset point)
	{
		Primitive shape = this.selectedPrimitive;

		switch(this.touchMode)
		{
		case 1:
			// Drawing does not set modified here. A kept new shape marks the drawing changed in
			// touchEnded.
			shape.onDrag(point);
			break;
		case 2:
			shape.moveTargetTo(point);
			break;
		case 3:
			shape.moveTo(point);
			this.modified = true;
			break;
		default:
			return;
		}

		shape.prepareForDraw();
		shape.dirty = true;
		this.editor.updateMagnifiers(point);
		// Only the selection layer is redrawn. The other shapes cannot change during a touch.
		this.selectedView.invalidate();
	}

	/**
	 * A new shape with no size is dropped; otherwise it becomes the selection.
	 */
	public void touchEnded(Offset point)
	{
		this.editor.hideMagnifier();

		if(this.touchMode == 1)
		{
			Primitive shape = this.driver;
			// Cleared first, so a dropped shape leaves no trace. select then finds no previous
			// selection to put back into the list.
			this.driver = null;
			this.selectedPrimitive = null;
			this.selectedView.primitive = null;

			if(shape.isSelectable())
			{
				this.modified = true;
				this.select(shape);
			}
			else
				this.redraw();
		}
		// Every touch ends with mode 0, whether it drew, dragged or did nothing.
		this.touchMode = 0;
	}

	/**
	 * A second finger turns the touch into a zoom: a shape being drawn is dropped.
	 */
	public void cancelTouch()
	{
		this.editor.hideMagnifier();

		if(this.touchMode == 1)
		{
			// A handle drag or move that is cut off keeps the changes made so far. Only a shape
			// being drawn is discarded.
			this.driver = null;
			this.selectedPrimitive = null;
			this.selectedView.primitive = null;
			this.redraw();
		}
		this.touchMode = 0;
	}

	/**
	 * The shape under the point; of several, the one whose outline is nearest.
	 */
	private Primitive shapeAt(Offset point)
	{
		Primitive best = null;
		// Only unselected shapes are searched, since touchBegan has already tested the selection.
		for(Primitive primitive : this.primitives)
			if(primitive.isInside(point) && (best == null || primitive.distanceTo(point) < best.distanceTo(point)))
				best = primitive;
		return best;
	}

	private Primitive newShape()
	{
		// The id is taken before the increment, so the first new shape of a drawing loaded with
		// ids up to 4 gets 5.
		int id = this.nextId++;
		// Any draw type other than 1 or 2 gives a line.
		switch(EventLogger.getDrawType())
		{
		case 1:
			return new Angle(id);
		case 2:
			return new Text(id);
		default:
			return new Line(id);
		}
	}

	//--------------------------------------------------------------------------------------------------
	// saving
	//--------------------------------------------------------------------------------------------------
	/**
	 * Writes the drawing when it changed. Returns whether it changed since the last full save, so
	 * the caller renders the photo again; an autosave keeps that for the next full save.
	 */
	public Boolean save(boolean autoSaving)
	{
		if(this.modified)
		{
			// The flags are updated before writing, so a failed write is not retried until the
			// next change.
			this.modified = false;
			this.unrendered = true;
			// Always a new document: an empty list writes nothing, which would keep the old shapes.
			XmlDocument document = new XmlDocument(this.path, XmlDocument.CreateNew);
			document.setElements(this.getAll(), listTag);
			document.save();
			DropboxManager.requestUpload(this.fileName, this.directory, "xpr");
		}
		// An autosave after an edit answers true and leaves unrendered set. A full save with no
		// further edit then still answers true, and only after that does it answer false.
		Boolean changed = this.unrendered;
		if(!autoSaving)
			this.unrendered = false;
		return changed;
	}

	public void autoSave()
	{
		// The answer is dropped, so an autosave never triggers a render.
		this.save(true);
	}
}
