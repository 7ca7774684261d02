/*
 * Runs the photo editor screen, where the user draws lines, angles and text onto a photo and then
 * edits, restyles or deletes them. onCreate restores the file name, directory, lock and tutorial
 * flags, selection id and shape list from the intent extras or the saved state. loadImage then
 * loads the bitmap and its ImageData and builds an EditorModel wired to the zoom view, the
 * selection view and both magnifiers. Sub-editors opened through launchActivity return their
 * results to onActivityResult, which applies them to the model's selected shape. Saves run as
 * EditorTask instances; the saveTask and saving fields make sure only one task runs at a time and
 * that a pending save-and-close still starts.
 */
package com.qualenix.photomeasures;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qualenix.photomeasures.lite.R;
import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.EntryTapTracker;
import com.qualenix.utils.ErrorReporter;
import com.qualenix.utils.ImageData;
import com.qualenix.utils.ImageOrientation;
import com.qualenix.utils.ImageProcessor;
import com.qualenix.utils.LayoutMetrics;
import com.qualenix.utils.Offset;

import java.io.IOException;
import java.util.ArrayList;

public class Editor extends Activity {
    /**
     * Request codes passed to launchActivity and matched in onActivityResult to decide which kind
     * of shape the returned "PK" parcelable updates.
     */
    static final int SELECT_MEASURE_REQUEST = 1500;

    static final int SELECT_ANGLE_REQUEST = 1501;
    static final int SELECT_TEXT_REQUEST = 1502;
    static final int SELECT_STYLE_REQUEST = 1600;
    protected MeasuresZoomView imageView;
    protected String fileName;
    protected String directory;
    protected Bitmap bitmap;
    protected SelectedPrimitiveView selectedPrimitiveView;
    /**
     * Set to true by saveAndFinish as soon as a save-and-close begins.
     */
    public Boolean dirty = false;
    /**
     * While true, showLockedMenu hides the drawing, size, rotate and help buttons and shows only
     * the unlock button; restoreState defaults it from EventLogger.isProtectImage().
     */
    public Boolean locked = false;
    protected EditorModel primitiveEditor;
    protected LinearLayout selectionMenu;
    protected View styleButton;
    protected View colorButton;
    protected View measureButton;
    protected View textButton;
    protected View angleButton;
    protected View deleteButton;
    protected LinearLayout drawBar;
    protected LinearLayout colorBar;
    protected RelativeLayout sizeMenu;
    protected View selectionDoneButton;
    /**
     * Last rotation seen by onScreenRotated, which skips all work when a new reading matches it.
     */
    protected int screenRotation = 0;
    /**
     * Set by onMenuRotate; while true, autoSave and saveEdits write imageInfo back, and saveEdits
     * also re-renders the image.
     */
    protected Boolean rotated = false;
    protected ImageData imageInfo = null;
    View magnifierView;
    /**
     * Blocks a second startActivityForResult until onActivityResult, onResume or onCreate clears
     * it, so a double tap opens only one sub-editor.
     */
    private Boolean launchingActivity = false;
    private Boolean tutorialVisible = false;
    /**
     * uniqueId of the shape that was selected when state was saved, or -1; loadImage reselects it
     * through selectById.
     */
    private int savedSelectionId = -1;
    /**
     * Shapes read from the bundle under "pA"; loadImage hands them to the EditorModel constructor
     * and then clears the field.
     */
    private ArrayList<Primitive> savedPrimitives = null;
    private Magnifier backgroundMagnifier;
    private Magnifier selectedMagnifier;
    private Boolean magnifierVisible = false;
    /**
     * Posted by showMagnifier with a 100 ms delay and removed again by hideMagnifier, so a brief
     * touch never shows the magnifier.
     */
    private Runnable showMagnifierTask = new ShowLayoutTask(this);
    private Handler handler = null;
    private Toast toast = null;
    /**
     * Non-null while an EditorTask started here is running; clearSaveTask resets it, and no new
     * task starts until then.
     */
    private EditorTask saveTask = null;
    /**
     * saveAndFinish returns at once while this is true, and clearSaveTask reads it to start the
     * save-and-close that was requested while an autosave was running.
     */
    private Boolean saving = false;
    Boolean selectionMenuVisible = false;

    /**
     * Each branch needs RESULT_OK, a "PrimBundle" extra holding a "PK" parcelable, and a current
     * selection of the matching type. modified is set as soon as RESULT_OK arrives, even if the
     * bundle then turns out to be missing. Any other request code, including -1 from Help, falls
     * through with no effect.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.launchingActivity = false;
        if (requestCode == SELECT_MEASURE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                this.primitiveEditor.modified = true;
                final Bundle primBundle = data.getBundleExtra("PrimBundle");
                if (primBundle != null) {
                    final Measure primitive = primBundle.getParcelable("PK");
                    if (primitive != null) {
                        final Primitive selectedPrimitive = this.primitiveEditor.selectedPrimitive;
                        // The returned Measure is copied into the selected line, its text is
                        // rebuilt, and the line recomputes its measure, so the line stays the same
                        // object.
                        if (selectedPrimitive != null && selectedPrimitive instanceof Line) {
                            ((Line) this.primitiveEditor.selectedPrimitive).measure = new Measure(primitive);
                            ((Line) this.primitiveEditor.selectedPrimitive).measure.updateText();
                            ((Line) this.primitiveEditor.selectedPrimitive).updateMeasure();
                            this.primitiveEditor.refresh();
                        }
                    }
                }
            }
        } else if (requestCode == SELECT_ANGLE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                this.primitiveEditor.modified = true;
                final Bundle primBundle = data.getBundleExtra("PrimBundle");
                if (primBundle != null) {
                    final Measure primitive = primBundle.getParcelable("PK");
                    if (primitive != null) {
                        final Primitive selectedPrimitive = this.primitiveEditor.selectedPrimitive;
                        // Angles get the same copy and text update as lines, without the
                        // updateMeasure step.
                        if (selectedPrimitive != null && selectedPrimitive instanceof Angle) {
                            ((Angle) this.primitiveEditor.selectedPrimitive).measure = new Measure(primitive);
                            ((Angle) this.primitiveEditor.selectedPrimitive).measure.updateText();
                            this.primitiveEditor.refresh();
                        }
                    }
                }
            }
        } else if (requestCode == SELECT_TEXT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                this.primitiveEditor.modified = true;
                final Bundle primBundle = data.getBundleExtra("PrimBundle");
                if (primBundle != null) {
                    final Text primitive = primBundle.getParcelable("PK");
                    if (primitive != null) {
                        final Primitive selectedPrimitive = this.primitiveEditor.selectedPrimitive;
                        // Only scale, raw text and arrows are taken from the returned Text; the
                        // selected object keeps its identity and other fields and is prepared for
                        // drawing again.
                        if (selectedPrimitive != null && selectedPrimitive instanceof Text) {
                            ((Text) selectedPrimitive).scale = primitive.scale;
                            ((Text) selectedPrimitive).rawText = primitive.rawText;
                            ((Text) selectedPrimitive).arrows = primitive.arrows;
                            ((Text) selectedPrimitive).prepareForDraw();
                            this.primitiveEditor.refresh();
                        }
                    }
                }
            }
        } else if (requestCode == SELECT_STYLE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                this.primitiveEditor.modified = true;
                final Bundle primBundle = data.getBundleExtra("PrimBundle");
                if (primBundle != null) {
                    final Line primitive = primBundle.getParcelable("PK");
                    if (primitive != null) {
                        final Primitive selectedPrimitive = this.primitiveEditor.selectedPrimitive;
                        // Unlike the other branches, the whole selected line is swapped for the
                        // returned object, which must be prepared before the model draws it.
                        if (selectedPrimitive != null && selectedPrimitive instanceof Line) {
                            primitive.prepareForDraw();
                            this.primitiveEditor.replaceSelected(primitive);
                            this.primitiveEditor.refresh();
                        }
                    }
                }
            }
        }
    }

    /**
     * In model state 1 the back key only returns the model to state 0; in any other state, or with
     * no model, it starts a save and closes the screen.
     */
    @Override
    public void onBackPressed() {
        final EditorModel model = this.primitiveEditor;
        if (model != null && 1 == model.state) {
            model.setState(0);
        } else {
            this.saveAndFinish(true);
        }
    }

    /**
     * Maps the tapped swatch to a palette index for AppContextHolder.getColor; for example, blue
     * gives index 4, and any id not listed gives index 3. The colour goes to the selected shape,
     * if any, and the index is stored as the default colour for the current draw type.
     */
    public void onButtonColor(final View view) {
        int idx;
        if (view.getId() == R.id.button_color_black) {
            idx = 0;
        } else if (view.getId() == R.id.button_color_blue) {
            idx = 4;
        } else if (view.getId() == R.id.button_color_bluegreen) {
            idx = 7;
        } else if (view.getId() == R.id.button_color_green) {
            idx = 8;
        } else if (view.getId() == R.id.button_color_orange) {
            idx = 6;
        } else if (view.getId() == R.id.button_color_purple) {
            idx = 5;
        } else if (view.getId() == R.id.button_color_white) {
            idx = 1;
        } else if (view.getId() == R.id.button_color_yellow) {
            idx = 2;
        } else {
            idx = 3;
        }
        final int color = AppContextHolder.getColor(idx);
        final Primitive selectedPrimitive = this.primitiveEditor.selectedPrimitive;
        if (selectedPrimitive != null) {
            selectedPrimitive.color = color;
        }
        // Draw type 1 is angle, 2 is text, and every other value is treated as line.
        switch (EventLogger.getDrawType()) {
            case 1:
                EventLogger.setAngleColor(idx);
                break;
            case 2:
                EventLogger.setTextColor(idx);
                break;
            default:
                EventLogger.setLineColor(idx);
                break;
        }
        this.primitiveEditor.refresh();
        this.hideColorBar();
    }

    /**
     * Line maps to 0, angle to 1 and text to 2; an unknown button keeps 0, so it selects the line
     * tool.
     */
    public void onButtonDrawType(final View view) {
        int drawType = 0;
        if (view.getId() == R.id.button_draw_line) {
            drawType = 0;
        } else if (view.getId() == R.id.button_draw_angle) {
            drawType = 1;
        } else if (view.getId() == R.id.button_draw_text) {
            drawType = 2;
        }
        this.setDrawType(drawType);
    }

    /**
     * The window format, dithering, no-title and fullscreen flags are set before setContentView,
     * because requestWindowFeature must come before content is added. The views are looked up
     * before loadImage, which needs imageView and selectedPrimitiveView to wire the model.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContextHolder.setContext(this);
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppContextHolder.setContext(this);
        // On a fresh start the intent extras carry the same keys that onSaveInstanceState writes,
        // so one restoreState handles both cases.
        if (savedInstanceState == null) {
            final Bundle extras = this.getIntent().getExtras();
            this.restoreState(extras);
        } else {
            this.restoreState(savedInstanceState);
        }
        this.setContentView(R.layout.activity_editor);
        this.imageView = (MeasuresZoomView) this.findViewById(R.id.editor_imageviewtouch);
        // With Settings' hardware acceleration off, the photo and its shapes draw in software.
        if (!EventLogger.isHardwareAcceleration()) {
            this.imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // The zoom view receives the four edge arrow images as its overlays.
        this.imageView.leftOverlay = ((ImageView) this.findViewById(R.id.editor_arrow_left));
        this.imageView.rightOverlay = ((ImageView) this.findViewById(R.id.editor_arrow_right));
        this.imageView.topOverlay = ((ImageView) this.findViewById(R.id.editor_arrow_up));
        this.imageView.bottomOverlay = ((ImageView) this.findViewById(R.id.editor_arrow_down));
        this.selectedPrimitiveView = (SelectedPrimitiveView) this.findViewById(R.id.editor_selectedprimitive);
        this.selectionMenu = (LinearLayout) this.findViewById(R.id.editor_selection_menu);
        this.styleButton = this.findViewById(R.id.button_selection_style);
        this.colorButton = this.findViewById(R.id.button_selection_color);
        this.measureButton = this.findViewById(R.id.button_selection_measure);
        this.angleButton = this.findViewById(R.id.button_selection_angle);
        this.textButton = this.findViewById(R.id.button_selection_text);
        this.deleteButton = this.findViewById(R.id.button_selection_delete);
        this.selectionDoneButton = this.findViewById(R.id.button_selection_done);
        this.drawBar = (LinearLayout) this.findViewById(R.id.editor_draw_bar);
        this.colorBar = (LinearLayout) this.findViewById(R.id.editor_color_bar);
        this.sizeMenu = (RelativeLayout) this.findViewById(R.id.editor_size_menu);
        this.setupSizeButtons();
        this.loadImage();
        this.launchingActivity = false;
    }

    /**
     * Builds the delete confirmation for id 100, the only id used, from showDialog in
     * onMenuSelectionDelete. The layout's own delete and ok buttons are hidden and the red ok
     * button is shown in their place, with a centred message added to the content group. Both
     * listeners receive the dialog so they can close it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 100:
                final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View dialogView = inflater.inflate(R.layout.custom_dialog,
                        null);
                ((TextView) dialogView.findViewById(R.id.title_text)).setText(AppContextHolder.getString(R.string.kDeleteMsg));
                dialogView.findViewById(R.id.delete).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ok).setVisibility(View.GONE);
                final TextView text = new TextView(this);
                text.setId(100);
                text.setGravity(Gravity.CENTER);
                text.setText(AppContextHolder.getString(R.string.kDeleteSelection) + "\n");
                text.setTextColor(this.getApplication().getResources().getColor(R.color.dark_text_color));
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                RelativeLayout contentGroup = (RelativeLayout) dialogView.findViewById(R.id.content_group);
                contentGroup.addView(text, lp);
                dialogView.findViewById(R.id.ok_red).setVisibility(View.VISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(dialogView);
                AlertDialog alertDialog = builder.create();
                dialogView.findViewById(R.id.cancel).setOnClickListener(new CancelDeleteClickListener(
                        this, alertDialog));
                dialogView.findViewById(R.id.ok_red).setOnClickListener(new ConfirmClickListener(this,
                        alertDialog));
                return alertDialog;
            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.editor_menu, menu);
        return true;
    }

    /**
     * If the size menu is still open, onHideSizeMenu(null) takes its non-cancel path, so the
     * current sizes are stored without running the hide animation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.sizeMenu.getVisibility() == View.VISIBLE) {
            this.onHideSizeMenu(null);
        }
    }

    /**
     * Does nothing; a view whose click handler is this method takes the tap with no effect.
     */
    public void onDummyClick(final View view) {
    }

    /**
     * A null view skips the hide animation. The cancel button writes the stored font and shape
     * sizes back through their setters, then re-prepares and redraws all shapes from them. Any
     * other view, or null, stores the live sizes instead: the font size comes from
     * Primitive.getBaseSize(), and the shape size is scaleY divided by 1.7, so a scaleY of 3.4
     * gives 2.0. This path also marks the model modified.
     */
    public void onHideSizeMenu(final View v) {
        if (v != null) {
            this.hideSizeMenu();
        }
        if (v != null && v == this.findViewById(R.id.cancel_size)) {
            EventLogger.setFontSize(EventLogger.getFontSize());
            EventLogger.setPrimitiveSize(EventLogger.getPrimitiveSize());
            this.primitiveEditor.prepareAll();
            this.primitiveEditor.redraw();
        } else {
            EventLogger.setFontSize(Primitive.getBaseSize());
            EventLogger.setPrimitiveSize(Primitive.scaleY / 1.7f);
            this.primitiveEditor.modified = true;
        }
    }

    public void onHideTutorial(final View v) {
        this.hideTutorial();
    }

    /**
     * Empty here; onScreenRotated calls it, so an override runs at that step.
     */
    public void onLayoutReset() {
    }

    public void onMenuDone(final View view) {
        this.hideAllPanels();
        this.saveAndFinish(true);
    }

    /**
     * The draw bar is toggled; opening it first closes the tutorial and the colour bar, so only
     * one side bar is shown at a time.
     */
    public void onMenuDrawType(final View view) {
        if (this.drawBar.getVisibility() == View.VISIBLE) {
            this.hideDrawBar();
        } else {
            this.hideTutorial();
            this.hideColorBar();
            this.showDrawBar();
        }
    }

    public void onMenuHelp(final View view) {
        this.hideAllPanels();
        final Intent intent = new Intent(this, Help.class);
        // A request code of -1 means startActivityForResult delivers no result, but the call still
        // passes through the single-launch guard.
        this.launchActivity(intent, -1);
    }

    /**
     * Any orientation other than Left switches to Left, and Left switches back to Up. flipped is
     * toggled only when moving into Left, so it changes on every second tap: Up to Left flips it,
     * and Left to Up leaves it alone.
     */
    public void onMenuRotate(final View view) {
        this.hideAllPanels();
        ImageOrientation newOrientation;
        if (ImageOrientation.UIImageOrientationLeft == Primitive.orientation) {
            newOrientation = ImageOrientation.UIImageOrientationUp;
        } else {
            newOrientation = ImageOrientation.UIImageOrientationLeft;
        }
        this.imageInfo.orientation = newOrientation;
        Primitive.orientation = newOrientation;
        this.rotated = true;
        if (newOrientation == ImageOrientation.UIImageOrientationLeft) {
            this.imageInfo.flipped = !this.imageInfo.flipped;
        }
        // The view is refitted before the shapes are re-prepared and redrawn, so the shapes use
        // the new orientation.
        this.refreshImageView();
        this.primitiveEditor.prepareAll();
        this.primitiveEditor.redraw();
    }

    public void onMenuSelectionColor(final View view) {
        if (this.colorBar.getVisibility() == View.VISIBLE) {
            this.hideColorBar();
        } else {
            this.hideTutorial();
            this.hideDrawBar();
            this.showColorBar();
        }
    }

    /**
     * Only opens the confirmation dialog; the dialog's own listeners carry out the delete or the
     * cancel.
     */
    public void onMenuSelectionDelete(final View view) {
        this.showDialog(100);
    }

    /**
     * The menu starts sliding away first, then state 0 puts the model back into its unselected
     * state.
     */
    public void onMenuSelectionDone(final View view) {
        this.hideSelectionMenu();
        this.primitiveEditor.setState(0);
    }

    /**
     * The selected shape decides what to open through attachEditor; with no selection nothing
     * happens.
     */
    public void onMenuSelectionMeasure(final View view) {
        final Primitive selectedPrimitive = this.primitiveEditor.selectedPrimitive;
        if (selectedPrimitive != null) {
            selectedPrimitive.attachEditor(this);
        }
    }

    /**
     * Sends the selection under "PK", every shape under "PKS", and the image info, directory and
     * file name to the style editor. The edited line comes back in the SELECT_STYLE_REQUEST branch
     * of onActivityResult.
     */
    public void onMenuSelectionStyle(final View view) {
        if (this.primitiveEditor != null && this.primitiveEditor.selectedPrimitive != null && this.primitiveEditor.getPrimitives() != null) {
            final Intent intent = new Intent(this, EditStyle.class);
            final Bundle primBundle = new Bundle();
            primBundle.putParcelable("PK", this.primitiveEditor.selectedPrimitive);
            primBundle.putParcelableArrayList("PKS", this.primitiveEditor.getPrimitives());
            primBundle.putParcelable("IIN", this.imageInfo);
            primBundle.putString("DIN", this.directory);
            primBundle.putString("FIN", this.fileName);
            intent.putExtra("PrimBundle", primBundle);
            this.launchActivity(intent, Editor.SELECT_STYLE_REQUEST);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_line) {
            this.setDrawType(0);
            return true;
        }
        if (item.getItemId() == R.id.menu_angle) {
            this.setDrawType(1);
            return true;
        }
        if (item.getItemId() == R.id.menu_text) {
            this.setDrawType(2);
            return true;
        }
        if (item.getItemId() == R.id.menu_help) {
            // Help here starts directly without the launchingActivity guard and without asking for
            // a result.
            final Intent intent = new Intent(this, Help.class);
            this.startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The locked toast is cancelled so it does not outlive the screen, and an autosave starts
     * unless a save task is already running.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.toast != null) {
            this.toast.cancel();
        }
        this.saveInBackground();
    }

    /**
     * While a shape is selected the three draw-type items are hidden. Any exception, for example
     * when no model exists because loading was skipped, is reported and the menu is still shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        try {
            if (this.primitiveEditor.selectedPrimitive != null) {
                menu.findItem(R.id.menu_line).setVisible(false);
                menu.findItem(R.id.menu_angle).setVisible(false);
                menu.findItem(R.id.menu_text).setVisible(false);
            } else {
                menu.findItem(R.id.menu_line).setVisible(true);
                menu.findItem(R.id.menu_angle).setVisible(true);
                menu.findItem(R.id.menu_text).setVisible(true);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContextHolder.setContext(this);
        this.launchingActivity = false;
    }

    /**
     * Writes the same keys that restoreState reads. The selected shape is added to a copy of the
     * model's list, so it is saved even though the selection is held apart from getPrimitives, and
     * its uniqueId under "sIA" lets loadImage select it again.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("fA", this.fileName);
        bundle.putString("dA", this.directory);
        bundle.putBoolean("iLA", this.locked);
        bundle.putBoolean("tVA", this.tutorialVisible);
        final Primitive selectedPrimitive = (this.primitiveEditor != null) ? this.primitiveEditor.selectedPrimitive : null;
        final int uniqueId = (selectedPrimitive != null) ? selectedPrimitive.uniqueId : -1;
        bundle.putInt("sIA", uniqueId);
        if (this.primitiveEditor != null) {
            this.savedPrimitives = this.primitiveEditor.getPrimitives();
            if (this.savedPrimitives != null) {
                final ArrayList<Primitive> pks = new ArrayList<Primitive>(this.savedPrimitives);
                if (selectedPrimitive != null) {
                    pks.add(selectedPrimitive);
                }
                bundle.putParcelableArrayList("pA", pks);
            }
            this.savedPrimitives = null;
        }
    }

    /**
     * Does nothing if the size menu is already open; otherwise it closes the other panels before
     * sliding the menu in.
     */
    public void onShowSizeMenu(final View view) {
        if (this.sizeMenu.getVisibility() == View.VISIBLE) {
            return;
        }
        this.hideTutorial();
        this.hideDrawBar();
        this.hideColorBar();
        this.showSizeMenu();
    }

    /**
     * Empty here; onScreenRotated calls it, so an override runs at that step.
     */
    public void onSizeChanging() {
    }

    /**
     * Clears the lock and restores the normal toolbar through updateMenuButtons, which also hides
     * the unlock button.
     */
    public void onUnlock(final View view) {
        this.locked = false;
        this.findViewById(R.id.button_menu_unlock).setVisibility(View.GONE);
        this.updateMenuButtons();
    }

    /**
     * Empty here; onScreenRotated calls it, so an override runs at that step.
     */
    public void onRotationStarting() {
    }

    private void showColorBar() {
        this.slideIn(this.colorBar);
    }

    private void showDrawBar() {
        this.updateDrawTypeButtons();
        this.slideIn(this.drawBar);
    }

    /**
     * Acts only while locked; the normal buttons are restored later by updateMenuButtons.
     */
    private void showLockedMenu() {
        if (this.locked) {
            this.findViewById(R.id.button_menu_unlock).setVisibility(View.VISIBLE);
            this.findViewById(R.id.button_menu_draw_line).setVisibility(View.GONE);
            this.findViewById(R.id.button_menu_draw_angle).setVisibility(View.GONE);
            this.findViewById(R.id.button_menu_draw_text).setVisibility(View.GONE);
            this.findViewById(R.id.button_menu_size).setVisibility(View.GONE);
            this.findViewById(R.id.button_menu_rotate).setVisibility(View.GONE);
            this.findViewById(R.id.button_menu_help).setVisibility(View.GONE);
        }
    }

    /**
     * The seek bars are reset from the stored sizes before the menu appears. The menu then slides
     * up from 110 dp below its place in portrait or 143 dp in landscape, over 300 ms.
     */
    private void showSizeMenu() {
        this.setupSizeSeekBars();
        this.sizeMenu.setVisibility(View.VISIBLE);
        this.findViewById(R.id.button_hide_size_menu).setVisibility(View.VISIBLE);
        final int landscapeStart = AppContextHolder.dpToPx(143);
        final int yStart = (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) ? AppContextHolder.dpToPx(110) : landscapeStart;
        final TranslateAnimation animation = new TranslateAnimation(0, 0, yStart, 0);
        animation.setDuration(300L);
        this.sizeMenu.clearAnimation();
        this.sizeMenu.startAnimation(animation);
        // invalidateOptionsMenu exists only from Honeycomb, so older devices skip it and rebuild
        // the menu when it is next opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.invalidateOptionsMenu();
        }
    }

    /**
     * When the tutorial is turned off only its panel is hidden; the button keeps whatever
     * visibility it already had.
     */
    private void updateTutorial() {
        final View tutorial = this.findViewById(R.id.editor_tutorial);
        final View tutorialButton = this.findViewById(R.id.editor_tutorial_button);
        if (tutorial != null && tutorialButton != null) {
            if (this.tutorialVisible) {
                tutorial.setVisibility(View.VISIBLE);
                tutorialButton.setVisibility(View.VISIBLE);
            } else {
                tutorial.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the selected icon for the current tool and the plain icon for the other two.
     */
    private void updateDrawTypeButtons() {
        final int drawType = EventLogger.getDrawType();
        if (drawType == 0) {
            ((ImageButton) this.findViewById(R.id.button_draw_line)).setImageResource(R.drawable.icondrawlineselected);
        } else {
            ((ImageButton) this.findViewById(R.id.button_draw_line)).setImageResource(R.drawable.icondrawline);
        }
        if (drawType == 1) {
            ((ImageButton) this.findViewById(R.id.button_draw_angle)).setImageResource(R.drawable.icondrawangleselected);
        } else {
            ((ImageButton) this.findViewById(R.id.button_draw_angle)).setImageResource(R.drawable.icondrawangle);
        }
        if (drawType == 2) {
            ((ImageButton) this.findViewById(R.id.button_draw_text)).setImageResource(R.drawable.icondrawtextselected);
        } else {
            ((ImageButton) this.findViewById(R.id.button_draw_text)).setImageResource(R.drawable.icondrawtext);
        }
    }

    /**
     * Only the toolbar button for the current draw type is shown, with unknown values treated as
     * line. Size, rotate and help are shown and unlock is hidden, which undoes showLockedMenu.
     */
    private void updateMenuButtons() {
        final int drawType = EventLogger.getDrawType();
        if (drawType == 1) {
            this.findViewById(R.id.button_menu_draw_line).setVisibility(View.GONE);
            this.findViewById(R.id.button_menu_draw_angle).setVisibility(View.VISIBLE);
            this.findViewById(R.id.button_menu_draw_text).setVisibility(View.GONE);
        } else if (drawType == 2) {
            this.findViewById(R.id.button_menu_draw_line).setVisibility(View.GONE);
            this.findViewById(R.id.button_menu_draw_angle).setVisibility(View.GONE);
            this.findViewById(R.id.button_menu_draw_text).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.button_menu_draw_line).setVisibility(View.VISIBLE);
            this.findViewById(R.id.button_menu_draw_angle).setVisibility(View.GONE);
            this.findViewById(R.id.button_menu_draw_text).setVisibility(View.GONE);
        }
        this.findViewById(R.id.button_menu_size).setVisibility(View.VISIBLE);
        this.findViewById(R.id.button_menu_rotate).setVisibility(View.VISIBLE);
        this.findViewById(R.id.button_menu_help).setVisibility(View.VISIBLE);
        this.findViewById(R.id.button_menu_unlock).setVisibility(View.GONE);
    }

    private void updateImageOrientation() {
        // Only ROTATION_180 mirrors the image as Left; every other value uses Up.
        if (this.screenRotation == Surface.ROTATION_180) {
            Primitive.mirroredOrientation = ImageOrientation.UIImageOrientationLeft;
        } else {
            Primitive.mirroredOrientation = ImageOrientation.UIImageOrientationUp;
        }
    }

    /**
     * The selected shape's class overrides the stored draw type: Text gives 2 and Angle gives 1.
     * Any other shape gives 0, which shows measure and style but hides colour.
     */
    private void updateSelectionButtons() {
        int drawType = EventLogger.getDrawType();
        Primitive prim = this.primitiveEditor.selectedPrimitive;
        if (prim != null) {
            drawType = ((prim instanceof Text) ? 2 : (prim instanceof Angle) ? 1 : 0);
        }
        if (2 == drawType) {
            this.measureButton.setVisibility(View.GONE);
            this.styleButton.setVisibility(View.GONE);
            this.colorButton.setVisibility(View.VISIBLE);
            this.angleButton.setVisibility(View.GONE);
            this.textButton.setVisibility(View.VISIBLE);
        } else if (1 == drawType) {
            this.measureButton.setVisibility(View.GONE);
            this.styleButton.setVisibility(View.GONE);
            this.colorButton.setVisibility(View.VISIBLE);
            this.angleButton.setVisibility(View.VISIBLE);
            this.textButton.setVisibility(View.GONE);
        } else {
            this.measureButton.setVisibility(View.VISIBLE);
            this.styleButton.setVisibility(View.VISIBLE);
            this.colorButton.setVisibility(View.GONE);
            this.angleButton.setVisibility(View.GONE);
            this.textButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while an earlier task is still running, so repeated pauses never stack
     * autosaves.
     */
    private void saveInBackground() {
        if (this.saveTask == null) {
            (this.saveTask = new EditorTask(this, false, true)).execute(new Void[]{null});
        }
    }

    protected void setupSizeButtons() {
        try {
            this.findViewById(R.id.cancel_size).setOnClickListener(new HideSizeMenuListener(this));
            this.findViewById(R.id.ok_size).setOnClickListener(new HideSizeMenuOkListener(this));
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * The font bar covers sizes 20 to 100 as progress 0 to 80, so a stored size of 36 shows as 16.
     * The shape bar covers 0.2 to 2.0 as progress 0 to 180, so a size of 1.0 gives (1.0 - 0.2) *
     * 100 = 80.
     */
    private void setupSizeSeekBars() {
        SeekBar bar = (SeekBar) this.findViewById(R.id.size_font);
        bar.setMax(80);
        bar.setProgress((int) (EventLogger.getFontSize() - 20.0f));
        bar.setOnSeekBarChangeListener(new OffsetSeekListener(this));
        bar = (SeekBar) this.findViewById(R.id.size_primitives);
        bar.setMax(180);
        bar.setProgress((int) ((EventLogger.getPrimitiveSize() - 0.2f) * 100.0f));
        bar.setOnSeekBarChangeListener(new ScaleSeekListener(this));
    }

    private void hideColorBar() {
        this.slideOut(this.colorBar);
    }

    private void hideDrawBar() {
        this.slideOut(this.drawBar);
    }

    /**
     * Returns early if the tutorial is already hidden. The button hides at once while the panel
     * fades out over 300 ms; a HideOnEndListener is attached to the fade, and a HideViewTask is
     * posted after the same duration.
     */
    private void hideTutorial() {
        if (!this.tutorialVisible) {
            return;
        }
        this.tutorialVisible = false;
        final View tutView = this.findViewById(R.id.editor_tutorial);
        if (tutView == null) {
            return;
        }
        final View tutorialButton = this.findViewById(R.id.editor_tutorial_button);
        if (tutorialButton != null) {
            tutorialButton.setVisibility(View.INVISIBLE);
        }
        final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(300L);
        fadeOut.setAnimationListener(new HideOnEndListener(this, tutView));
        new Handler().postDelayed(new HideViewTask(this, tutView), fadeOut.getDuration());
        tutView.clearAnimation();
        tutView.startAnimation(fadeOut);
    }

    /**
     * The tool resets to line on every load. A null bitmap is turned into an IOException, so it
     * takes the same path as any other failure: the error is reported and the screen finishes with
     * RESULT_CANCELED, replacing the RESULT_OK that restoreState set. If the directory or the file
     * name is null, the block is skipped and success still becomes true.
     */
    private void loadImage() {
        EventLogger.setDrawType(0);
        Primitive.unusedFlag = false;
        boolean success = false;
        try {
            if (this.directory != null && this.fileName != null) {
                this.bitmap = ImageProcessor.loadBitmap(this.fileName, this.directory, true);
                if (this.bitmap == null) {
                    throw new IOException();
                }
                this.imageView.setBackground(this.bitmap);
                this.imageInfo = ImageProcessor.loadImageInfo(this.fileName, this.directory);
                this.imageView.imageInfo = this.imageInfo;
                this.rotated = false;
                // Both the base and the mirrored orientation start from the saved image
                // orientation; onScreenRotated later changes only the mirrored one.
                Primitive.orientation = this.imageInfo.orientation;
                Primitive.mirroredOrientation = this.imageInfo.orientation;
                final Offset baseRect = Offset.of(this.bitmap.getWidth(), this.bitmap.getHeight());
                // Larger image side relative to a 2048 pixel reference
                Primitive.minZoomFactor = ((baseRect.x <= baseRect.y) ? baseRect.y : baseRect.x) / 2048.0f;
                Primitive.anchorPoint = baseRect;
                // The model gets the restored shapes, and the links are made both ways so that
                // view touches reach the model and model changes reach the views.
                this.primitiveEditor = new EditorModel(this.fileName, this.directory, this.savedPrimitives);
                this.primitiveEditor.editor = this;
                this.primitiveEditor.zoomView = this.imageView;
                this.primitiveEditor.selectedView = this.selectedPrimitiveView;
                this.imageView.measureManager = this.primitiveEditor;
                this.savedPrimitives = null;
                // The magnifiers are set up only now, because they need the bitmap, the image info
                // and the model.
                this.setupMagnifiers();
                // With no shapes the lock is cleared; with any shapes the tutorial stays hidden.
                if (this.primitiveEditor.getPrimitiveCount() == 0) {
                    this.locked = false;
                } else {
                    this.tutorialVisible = false;
                }
                this.updateTutorial();
                this.showLockedMenu();
                if (this.savedSelectionId != -1) {
                    this.primitiveEditor.selectById(this.savedSelectionId);
                }
            }
            success = true;
        } catch (Exception e) {
            ErrorReporter.report(e);
        } finally {
            if (!success) {
                this.setResult(Activity.RESULT_CANCELED, new Intent());
                this.finish();
            }
        }
        // Added even when loading failed; the listener is given the activity.
        this.imageView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutSizeListener(this));
    }

    /**
     * Closes the tutorial and both side bars; the size and selection menus have their own hide
     * methods.
     */
    public void hideAllPanels() {
        this.hideTutorial();
        this.hideColorBar();
        this.hideDrawBar();
    }

    /**
     * ROTATION_0 is first mapped to ROTATION_90, so turning between those two never counts as a
     * change. The first call after launch, while screenRotation is still 0, always goes ahead. The
     * image is refitted before the mirrored orientation and the model's layout are updated, and
     * the redraw comes last.
     */
    public void onScreenRotated() {
        int rotation = AppContextHolder.getRotation();
        // ROTATION_0 is treated as ROTATION_90.
        if (rotation == Surface.ROTATION_0) {
            rotation = Surface.ROTATION_90;
        }
        if (this.screenRotation == rotation) {
            return;
        }
        this.screenRotation = rotation;
        this.onSizeChanging();
        this.refreshImageView();
        this.onRotationStarting();
        this.onLayoutReset();
        this.updateImageOrientation();
        this.primitiveEditor.updateLayout();
        this.primitiveEditor.redraw();
    }

    public ImageData getImageInfo() {
        return this.imageInfo;
    }

    public String getDirectory() {
        return this.directory;
    }

    public String getFileName() {
        return this.fileName;
    }

    public EditorModel getPrimitiveEditor() {
        return this.primitiveEditor;
    }

    /**
     * Removing the pending task means a show requested less than 100 ms earlier never appears.
     */
    public void hideMagnifier() {
        if (this.magnifierVisible) {
            this.magnifierVisible = false;
            if (this.handler != null) {
                this.handler.removeCallbacks(this.showMagnifierTask);
            }
            this.magnifierView.setVisibility(View.GONE);
        }
    }

    /**
     * Child views are disabled before the slide starts, so taps cannot reach the buttons while the
     * menu moves. The menu slides down by selectionMenuSize in portrait or right in landscape, and
     * an EditorHideListener is attached to the animation.
     */
    @SuppressLint("NewApi")
    public void hideSelectionMenu() {
        this.selectionMenuVisible = false;
        AppContextHolder.disableViews(this.selectionMenu);
        TranslateAnimation animation;
        if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            animation = new TranslateAnimation(0, 0, 0, LayoutMetrics.selectionMenuSize);
        } else {
            animation = new TranslateAnimation(0, LayoutMetrics.selectionMenuSize, 0, 0);
        }
        animation.setDuration(300L);
        animation.setAnimationListener(new EditorHideListener(this));
        this.selectionMenu.clearAnimation();
        this.selectionMenu.startAnimation(animation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.invalidateOptionsMenu();
        }
    }

    /**
     * Slides the menu down by its own height; the hide button disappears at once, and a
     * HideAnimationListener is attached to the animation.
     */
    public void hideSizeMenu() {
        this.findViewById(R.id.button_hide_size_menu).setVisibility(View.GONE);
        final TranslateAnimation animation = new TranslateAnimation(0, 0, 0, this.sizeMenu.getHeight());
        animation.setDuration(300L);
        animation.setAnimationListener(new HideAnimationListener(this));
        this.sizeMenu.clearAnimation();
        this.sizeMenu.startAnimation(animation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.invalidateOptionsMenu();
        }
    }

    /**
     * A second request while one is pending is dropped, not queued.
     */
    public void launchActivity(final Intent intent, final int requestCode) {
        if (!this.launchingActivity) {
            this.launchingActivity = true;
            this.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * RelativeLayout keeps rules cumulatively, so the opposite alignment is cleared with 0 before
     * the new edge is set; otherwise the magnifier would be bound to both sides.
     */
    public void positionMagnifier(final Boolean onLeft) {
        try {
            if (!onLeft) {
                final View magnifier = this.findViewById(R.id.magnifier);
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) magnifier.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                magnifier.setLayoutParams(params);
            } else {
                final View magnifier = this.findViewById(R.id.magnifier);
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) magnifier.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                magnifier.setLayoutParams(params);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Missing keys fall back to -1 for the selection and to the user's protect-image and tutorial
     * settings. RESULT_OK with the file name and directory is set now, so the caller receives them
     * however the screen closes, unless loadImage later replaces them with RESULT_CANCELED.
     */
    private void restoreState(final Bundle savedInstanceState) {
        this.fileName = savedInstanceState.getString("fA");
        this.directory = savedInstanceState.getString("dA");
        this.savedSelectionId = savedInstanceState.getInt("sIA", -1);
        this.locked = savedInstanceState.getBoolean("iLA", EventLogger.isProtectImage());
        this.tutorialVisible = savedInstanceState.getBoolean("tVA", EventLogger.isTutorialsEnabled());
        this.savedPrimitives = savedInstanceState.getParcelableArrayList("pA");
        final Intent result = new Intent();
        result.putExtra("fA", this.fileName);
        result.putExtra("dA", this.directory);
        this.setResult(Activity.RESULT_OK, result);
    }

    /**
     * Returns at once if a save is already under way. If an autosave is running, no new task
     * starts here; clearSaveTask sees saving and starts the save-and-close when the autosave ends.
     * Both callers pass true.
     */
    private void saveAndFinish(final Boolean finish) {
        if (this.saving) {
            return;
        }
        this.dirty = true;
        this.saving = true;
        // The selection goes back among the shapes, so the rendered copy shows it too.
        if (this.primitiveEditor != null) {
            this.primitiveEditor.setState(0);
        }
        final View waiting = this.findViewById(R.id.save_wip);
        if (waiting != null) {
            waiting.setVisibility(View.VISIBLE);
        }
        if (this.saveTask == null) {
            (this.saveTask = new EditorTask(this, finish, false)).execute(new Void[]{null});
        }
    }

    /**
     * The toast is kept in a field so onPause can cancel it; it appears at the top, 20 dp down.
     */
    public void showLockedMessage() {
        (this.toast = Toast.makeText(this, R.string.kLockedMessage, Toast.LENGTH_SHORT)).setGravity(Gravity.TOP, 0, AppContextHolder.dpToPx(20));
        this.toast.show();
    }

    /**
     * The flag is set at once, so repeated calls during the 100 ms delay post the task only once;
     * the Handler is created on first use.
     */
    public void showMagnifier() {
        if (!this.magnifierVisible) {
            this.magnifierVisible = true;
            if (this.handler == null) {
                this.handler = new Handler();
            }
            this.handler.postDelayed(this.showMagnifierTask, 100L);
        }
    }

    /**
     * Writes the model's autosave and, only after a rotation, the updated image info.
     */
    public void autoSave() {
        this.primitiveEditor.autoSave();
        if (this.rotated) {
            ImageProcessor.saveImageInfo(this.imageInfo, this.fileName, this.directory);
        }
    }

    /**
     * The image info is written before the render, so the render and the stored orientation agree.
     * The rendered copy is rebuilt only when save reports changed dimensions or the image was
     * rotated.
     */
    public void saveEdits() {
        final Boolean dimensionsChanged = this.primitiveEditor.save(false);
        if (this.rotated) {
            ImageProcessor.saveImageInfo(this.imageInfo, this.fileName, this.directory);
        }
        if (dimensionsChanged || this.rotated) {
            ImageProcessor.saveRendered(this.bitmap, this.primitiveEditor.getPrimitives(), this.imageInfo, this.fileName, this.directory);
        }
    }

    /**
     * Called when a task ends; the follow-up task always closes the screen.
     */
    public void clearSaveTask() {
        this.saveTask = null;
        // A save and close asked for while the autosave ran starts now.
        if (this.saving) {
            (this.saveTask = new EditorTask(this, true, false)).execute(new Void[]{null});
        }
    }

    /**
     * The tool choice is stored first, then the icons, the bar and the toolbar button are
     * refreshed from it.
     */
    private void setDrawType(final int drawType) {
        EventLogger.setDrawType(drawType);
        this.updateDrawTypeButtons();
        this.hideDrawBar();
        this.updateMenuButtons();
        this.updateDrawTypeButtons();
        this.hideDrawBar();
    }

    /**
     * Refits the photo to the view, as rotation of the image or the screen needs.
     */
    public void refreshImageView() {
        this.imageView.fitToView();
    }

    /**
     * The R.id.visible tag marks a bar as logically open; the bar is enabled and slides in from
     * barWidth off the left edge.
     */
    private void slideIn(final ViewGroup view) {
        view.setTag(R.id.visible, "");
        view.setVisibility(View.VISIBLE);
        AppContextHolder.enableViews(view);
        final TranslateAnimation animation = new TranslateAnimation(-LayoutMetrics.barWidth, 0, 0, 0);
        animation.setDuration(300L);
        view.clearAnimation();
        view.startAnimation(animation);
    }

    /**
     * Does nothing for a bar that is not VISIBLE. The tag is cleared and the children disabled at
     * once, while getVisibility stays VISIBLE during the slide; a TaggedHideListener is attached
     * to the animation.
     */
    private void slideOut(final ViewGroup view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        view.setTag(R.id.visible, null);
        AppContextHolder.disableViews(view);
        final TranslateAnimation animation = new TranslateAnimation(0, -LayoutMetrics.barWidth, 0, 0);
        animation.setDuration(300L);
        animation.setAnimationListener(new TaggedHideListener(this, view));
        view.clearAnimation();
        view.startAnimation(animation);
    }

    /**
     * Both magnifiers receive the same image point; a magnifier missing from the layout is
     * skipped.
     */
    public void updateMagnifiers(final Offset imagePoint) {
        if (this.backgroundMagnifier != null) {
            this.backgroundMagnifier.updateView(imagePoint);
        }
        if (this.selectedMagnifier != null) {
            this.selectedMagnifier.updateView(imagePoint);
        }
    }

    /**
     * Both magnifiers share the model, bitmap, image info and zoom view. The background one shows
     * every shape, while the other shows only the selection.
     */
    private void setupMagnifiers() {
        this.magnifierView = this.findViewById(R.id.magnifier);
        if ((this.backgroundMagnifier = (Magnifier) this.findViewById(R.id.magnifier_background)) != null) {
            this.backgroundMagnifier.model = this.primitiveEditor;
            this.backgroundMagnifier.sourceBitmap = this.bitmap;
            this.backgroundMagnifier.imageInfo = this.imageInfo;
            this.backgroundMagnifier.showSelectedOnly = false;
            this.backgroundMagnifier.zoomView = this.imageView;
            this.backgroundMagnifier.reset();
        }
        if ((this.selectedMagnifier = (Magnifier) this.findViewById(R.id.magnifier_selected)) != null) {
            this.selectedMagnifier.model = this.primitiveEditor;
            this.selectedMagnifier.sourceBitmap = this.bitmap;
            this.selectedMagnifier.imageInfo = this.imageInfo;
            this.selectedMagnifier.showSelectedOnly = true;
            this.selectedMagnifier.zoomView = this.imageView;
            this.selectedMagnifier.reset();
        }
    }

    /**
     * The buttons are set for the selected shape's type before the menu appears. The menu slides
     * up from selectionMenuSize in portrait or in from its own width in landscape.
     */
    @SuppressLint("NewApi")
    public void showSelectionMenu() {
        this.updateSelectionButtons();
        this.selectionMenuVisible = true;
        this.selectionMenu.setVisibility(View.VISIBLE);
        AppContextHolder.enableViews(this.selectionMenu);
        TranslateAnimation animation;
        if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            animation = new TranslateAnimation(0, 0, LayoutMetrics.selectionMenuSize, 0);
        } else {
            animation = new TranslateAnimation(this.selectionMenu.getWidth(), 0, 0, 0);
        }
        animation.setDuration(300L);
        this.selectionMenu.clearAnimation();
        this.selectionMenu.startAnimation(animation);
        // Rebuilds the options menu so onPrepareOptionsMenu can hide the draw-type items while a
        // shape is selected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.invalidateOptionsMenu();
        }
        EntryTapTracker.track(this.selectedPrimitiveView);
    }
}
