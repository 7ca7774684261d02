package com.qualenix.photomeasures;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.qualenix.photomeasures.lite.R;

//--------------------------------------------------------------------------------------------------
/**
 * Unit choice of EditMeasure: remembers the chosen unit in unitCode and shows the feet and inches
 * fields for imperial unit2 (feet and inches, code 6), the single field for every other unit.
 * A cleared choice (id -1, a type with no button for unitCode) keeps unitCode, so toggling the type
 * back finds it again.
 */
class UnitChangeListener implements RadioGroup.OnCheckedChangeListener
{
	//--------------------------------------------------------------------------------------------------
	final EditMeasure owner;
	//--------------------------------------------------------------------------------------------------
	UnitChangeListener(EditMeasure owner)
	{
		this.owner = owner;
	}
	//--------------------------------------------------------------------------------------------------
	@Override public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// RadioGroup.check also reports the button it unchecks; only the checked state counts.
		if(checkedId != -1 && ! ((CompoundButton) group.findViewById(checkedId)).isChecked())
			return;
		RadioGroup unitType = (RadioGroup) owner.findViewById(R.id.unit_type);
		// Feet and inches only when the imperial type is checked and unit2 chosen; unit2 under
		// another type is a plain unit.
		owner.feetInches = (unitType.getCheckedRadioButtonId() == R.id.unit_imperial) && (checkedId == R.id.unit2);
		// A cleared choice (-1) leaves unitCode untouched, but feetInches still becomes false and
		// the single field shows.
		if(checkedId != -1)
			owner.unitCode = owner.feetInches ? 6 : owner.getSelectedUnit();

		// Exactly one input is visible: the single field, or the feet and inches pair.
		owner.findViewById(R.id.measure_edit_text).setVisibility(owner.feetInches ? View.GONE : View.VISIBLE);
		owner.findViewById(R.id.measure_edit_text_ft).setVisibility(owner.feetInches ? View.VISIBLE : View.GONE);
		owner.findViewById(R.id.measure_edit_text_in).setVisibility(owner.feetInches ? View.VISIBLE : View.GONE);
	}
}
