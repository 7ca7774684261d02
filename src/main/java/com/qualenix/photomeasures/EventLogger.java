package com.qualenix.photomeasures;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The stored settings of the app, read and written from any thread through the application
 * context, plus the log* events of the edit screens. Loading the class applies the stored font
 * and primitive sizes to Primitive, so labels have their size from the first draw.
 */
public class EventLogger {
	private static final String TAG = "EventLogger";

	/**
	 * This block reads the preferences. The class must therefore not be loaded before
	 * MainApplication.getAppContext can answer.
	 */
	static
	{
		Primitive.setBaseSize(getFontSize());
		// The default size 1.0 gives 1.7, the range 0.2 to 2.0 gives 0.34 to 3.4.
		Primitive.scaleY = 1.7f * getPrimitiveSize();
	}

	private static SharedPreferences prefs() {
		// Renaming this file or key would lose every stored setting.
		return MainApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private static void putBoolean(String key, boolean value) {
		// apply updates the in-memory values at once and writes to disk later. A get right after a
		// put already sees the new value.
		prefs().edit().putBoolean(key, value).apply();
	}

	private static void putInt(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}

	private static void putFloat(String key, float value) {
		prefs().edit().putFloat(key, value).apply();
	}

	//----------------------------------------------------------------------------------------------
	// Dropbox; off until switched on in Settings, which the lite build does not allow.

	public static boolean isDropboxEnabled() {
		return prefs().getBoolean("dropboxEnabled", false);
	}

	public static void setDropboxEnabled(boolean enabled) {
		putBoolean("dropboxEnabled", enabled);
	}

	public static void setDropboxLinked(boolean linked) {
		putBoolean("dropboxLinked", linked);
	}

	//----------------------------------------------------------------------------------------------
	// Settings screen options

	// 10 low, 11 medium, 12 high, 13 original
	public static int getExportQuality() {
		// The default 10 is low quality.
		return prefs().getInt("exportQuality", 10);
	}

	public static void setExportQuality(int quality) {
		putInt("exportQuality", quality);
	}

	public static boolean isCompressedExport() {
		return prefs().getBoolean("compressedExport", false);
	}

	public static void setCompressedExport(boolean compressed) {
		putBoolean("compressedExport", compressed);
	}

	public static boolean isHardwareAcceleration() {
		return prefs().getBoolean("hardwareAcceleration", true);
	}

	public static void setHardwareAcceleration(boolean enabled) {
		putBoolean("hardwareAcceleration", enabled);
	}

	// Drawings that already hold shapes open locked.
	public static boolean isProtectImage() {
		return prefs().getBoolean("protectImage", false);
	}

	public static void setProtectImage(boolean protect) {
		putBoolean("protectImage", protect);
	}

	public static boolean isTutorialsEnabled() {
		return prefs().getBoolean("tutorials", true);
	}

	public static void setTutorialsEnabled(boolean enabled) {
		putBoolean("tutorials", enabled);
	}

	//----------------------------------------------------------------------------------------------
	// Editor: draw type (0 line, 1 angle, 2 text), the palette index of each type's colour, sizes

	public static int getDrawType() {
		return prefs().getInt("drawType", 0);
	}

	public static void setDrawType(int type) {
		putInt("drawType", type);
	}

	// Colours default to 3 (red), the fallback index of the colour pickers.
	public static int getLineColor() {
		return prefs().getInt("lineColor", 3);
	}

	public static void setLineColor(int index) {
		putInt("lineColor", index);
	}

	public static int getAngleColor() {
		return prefs().getInt("angleColor", 3);
	}

	public static void setAngleColor(int index) {
		putInt("angleColor", index);
	}

	public static int getTextColor() {
		return prefs().getInt("textColor", 3);
	}

	public static void setTextColor(int index) {
		putInt("textColor", index);
	}

	// 20 to 100
	public static float getFontSize() {
		return prefs().getFloat("fontSize", 36.0f);
	}

	// Stores the size and applies it to the labels.
	public static void setFontSize(float size) {
		putFloat("fontSize", size);
		Primitive.setBaseSize(size);
	}

	// 0.2 to 2.0; Primitive.scaleY is 1.7 times this
	public static float getPrimitiveSize() {
		return prefs().getFloat("primitiveSize", 1.0f);
	}

	// Stores the size and applies it to the shapes.
	public static void setPrimitiveSize(float size) {
		putFloat("primitiveSize", size);
		// Applied at once, but strokes already drawn keep their width until their shape recomputes
		// them.
		Primitive.scaleY = 1.7f * size;
	}

	public static float getDefaultTextScale() {
		return prefs().getFloat("textScale", 1.0f);
	}

	// The unit last chosen for a measure; new measures start with it.
	public static int getDefaultUnit() {
		return prefs().getInt("unit", 0);
	}

	//----------------------------------------------------------------------------------------------
	// Events of the edit screens

	public static void logUnit(int unit) {
		// The only event that is stored. Storing it is what makes it the default unit for new
		// measures.
		putInt("unit", unit);
		Log.i(TAG, "unit " + unit);
	}

	public static void logColor(int index) {
		// Logged only. The colour itself is stored through setLineColor, setAngleColor or
		// setTextColor.
		Log.i(TAG, "color " + index);
	}

	public static void logMeasurePosition(int position) {
		Log.i(TAG, "measure position " + position);
	}

	public static void logArrowStyle(int style) {
		Log.i(TAG, "arrow style " + style);
	}
}
