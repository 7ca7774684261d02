package com.qualenix.photomeasures;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.qualenix.photomeasures.lite.R;
import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.SegmentedControl;

//--------------------------------------------------------------------------------------------------
/**
 * Unit type choice of EditMeasure: labels the four unit buttons for the chosen type and checks the
 * one whose code is the measure's unitCode, or none when the type has no such unit.
 */
class UnitTypeChangeListener implements RadioGroup.OnCheckedChangeListener
{
	/**
	 * Unit codes of unit0..unit3 per type, the same as EditMeasure.getSelectedUnit; 6 is feet and
	 * inches, 0 no unit.
	 */
	static final int[] METRIC = { 1, 2, 3, 9 };
	static final int[] IMPERIAL = { 4, 5, 6, 7 };
	static final int[] SYMBOLS = { 10, 8, 11, 0 };
	static final int[] BUTTONS = { R.id.unit0, R.id.unit1, R.id.unit2, R.id.unit3 };

	//--------------------------------------------------------------------------------------------------
	final EditMeasure owner;
	final SegmentedControl unit;
	//--------------------------------------------------------------------------------------------------
	UnitTypeChangeListener(EditMeasure owner, SegmentedControl unit)
	{
		this.owner = owner;
		this.unit = unit;
	}
	//--------------------------------------------------------------------------------------------------
	@Override public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Any id other than metric or imperial, including -1 from a cleared group, falls back to
		// the symbols.
		int[] codes = SYMBOLS;
		if(checkedId == R.id.unit_metric)
			codes = METRIC;
		else if(checkedId == R.id.unit_imperial)
			codes = IMPERIAL;

		int match = -1;
		for(int i = 0; i < BUTTONS.length; i++)
		{
			((RadioButton) unit.findViewById(BUTTONS[i])).setText(unitLabel(codes[i]));
			// Codes are unique within a row, so at most one button matches; a code of 0 matches a
			// measure with no unit.
			if(codes[i] == owner.unitCode)
				match = BUTTONS[i];
		}
		if(match != -1)
			unit.check(match);
		else
			unit.clearCheck();
	}
	//--------------------------------------------------------------------------------------------------
	/**
	 * The suffix a label shows for the unit, e.g. "mm" for 1 and ' " for feet and inches.
	 */
	static String unitLabel(int code)
	{
		// Feet and inches has no suffix of its own; it joins the suffixes of codes 4 and 5.
		if(code == 6)
			return Measure.unitSuffix(4) + " " + Measure.unitSuffix(5);
		if(code == 0)
			return AppContextHolder.getString(R.string.kNoUnit);
		// The suffix's surrounding blanks are trimmed for the label; only the code 6 label keeps
		// its joining space.
		return Measure.unitSuffix(code).trim();
	}
}
