/*
 * Builds the controller settings dialog for an open ROM. It is a four-item checklist whose indexes
 * must match the string array: hide virtual pad, turbo A, turbo B and second pad. Each toggle
 * updates the parent's fields and pushes the change at once through setVPadEnabled, setTurbo or
 * the view.
 */
package com.dormevex.johnneu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dormevex.engine.EmuEngine;
import com.dormevex.network.NetEmuActivity;

public class NesActivity extends NetEmuActivity {

	@Override
	protected void showControllerDlg() {
		// There is nothing to configure when no ROM is open.
		if(!EmuEngine.isOpened())
			return;

		{
			boolean[] valueArray = new boolean[4];

			// A turbo item shows as checked if either pad's bit is set, and toggling it sets or
			// clears both pads' bits together.
			valueArray[1] = (mTurboKeyState & (EmuEngine.EMU_PAD1_BUTTON_PRESS_A | EmuEngine.EMU_PAD2_BUTTON_PRESS_A)) != 0;
			valueArray[2] = (mTurboKeyState & (EmuEngine.EMU_PAD1_BUTTON_PRESS_B | EmuEngine.EMU_PAD2_BUTTON_PRESS_B)) != 0;

			valueArray[0] = mHideVPad;
			valueArray[3] = mPad2Enabled;

			AlertDialog.Builder ad = new AlertDialog.Builder(this);

			ad.setTitle(R.string.menu_main_controller);
			ad.setPositiveButton(R.string.button_ok, null);
			ad.setMultiChoiceItems(
				R.array.title_array_controller_settings,
				valueArray,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						switch(which) {
						case 0:
							mHideVPad = isChecked;
							setVPadEnabled(!mHideVPad);
							break;

						case 1:
							// For example, checking A from a state of 0 gives 0x00000101, and
							// unchecking it returns the state to 0.
							if(isChecked)
								mTurboKeyState |= EmuEngine.EMU_PAD1_BUTTON_PRESS_A
											  | EmuEngine.EMU_PAD2_BUTTON_PRESS_A;
							else
								mTurboKeyState &= ~(EmuEngine.EMU_PAD1_BUTTON_PRESS_A
												 | EmuEngine.EMU_PAD2_BUTTON_PRESS_A);

							setTurbo(mTurboKeyState);
							break;

						case 2:
							if(isChecked)
								mTurboKeyState |= EmuEngine.EMU_PAD1_BUTTON_PRESS_B
											  | EmuEngine.EMU_PAD2_BUTTON_PRESS_B;
							else
								mTurboKeyState &= ~(EmuEngine.EMU_PAD1_BUTTON_PRESS_B
												 | EmuEngine.EMU_PAD2_BUTTON_PRESS_B);

							setTurbo(mTurboKeyState);
							break;

						case 3:
							// Stores the flag and forwards it to the view.
							mPad2Enabled = isChecked;
							mView.setPad2Enabled(mPad2Enabled);
							break;

						default:
							break;
						}
					}
				}
			);

			ad.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
