package com.qualenix.photomeasures;

import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioGroup;
import com.qualenix.photomeasures.lite.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZzDebugTest {
	@Test public void dbg() {
		Measure measure = new Measure(); measure.mainText = "3"; measure.unit = 9;
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EditMeasure.class);
		Bundle b = new Bundle(); b.putParcelable("PK", measure); i.putExtra("PrimBundle", b);
		EditMeasure s = Robolectric.buildActivity(EditMeasure.class, i).setup().get();
		RadioGroup u = (RadioGroup) s.findViewById(R.id.unit);
		System.out.println("DBG start code=" + s.unitCode + " checked=" + u.getCheckedRadioButtonId() + " unit3=" + R.id.unit3);
		s.findViewById(R.id.unit_imperial).performClick();
		System.out.println("DBG imp code=" + s.unitCode + " checked=" + u.getCheckedRadioButtonId());
		s.findViewById(R.id.unit_symbols).performClick();
		System.out.println("DBG sym code=" + s.unitCode + " checked=" + u.getCheckedRadioButtonId());
		s.findViewById(R.id.unit_metric).performClick();
		System.out.println("DBG met code=" + s.unitCode + " checked=" + u.getCheckedRadioButtonId());
		EditText main = (EditText) s.findViewById(R.id.measure_edit_text);
		System.out.println("DBG focus " + main.requestFocus() + " " + main.isFocused() + " cur=" + s.getCurrentFocus());
		s.findViewById(R.id.button_keyboard_minus).performClick();
		System.out.println("DBG decor " + s.getWindow().getDecorView().findFocus() + " root=" + main.getRootView() + " decor=" + s.getWindow().getDecorView() + " hwf=" + s.hasWindowFocus());
		System.out.println("DBG text " + main.getText() + " cur=" + s.getCurrentFocus());
	}
}
