/*
 * A settings row made of an optional check box (when label is given) and an optional
 * StateSwitchView (when states is given). Clicking the box reports this row to the
 * StateChangeListener. setChecked sets the box and enables and restyles the switch to match. A
 * faint line runs along the row's top edge.
 */
package com.baidu.input_spec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.baidu.input.pref.StateSwitchView;
import com.baidu.input.pub.ImeState;

class SettingRowView extends LinearLayout implements View.OnClickListener {

   /**
    * The ACTIVE and DISABLED colors pair up for a checked row, and INACTIVE and UNUSED for an
    * unchecked one.
    */
   private static final int ACTIVE_TEXT_COLOR = Color.parseColor("#3F403D");

   private static final int DISABLED_TEXT_COLOR = Color.parseColor("#757575");

   private static final int INACTIVE_TEXT_COLOR = Color.parseColor("#343434");

   private static final int UNUSED_TEXT_COLOR = Color.parseColor("#5c5c5c");


   /**
    * Null when no label was given, and then isSelected returns false.
    */
   private CheckBox checkBox;



   /**
    * Initial value only; after construction the box itself holds the state.
    */
   private boolean checked    = false;

   private String  label, states[];

   /**
    * Called from onClick, so it is needed whenever the row has a box.
    */
   private StateChangeListener listener;
   private StateSwitchView switchView;

   private boolean stateOn = false;


   public SettingRowView(
      Context         context,
      StateChangeListener listener,
      String          label,
      String[]        states,
      boolean         checked,
      boolean         stateOn
   ) {
      super(context);
      this.label   = label;
      this.states  = states;
      this.checked = checked;
      this.stateOn = stateOn;
      this.listener = listener;
      this.init();
   }


   /**
    * Top padding is half of paddingUnit. The box gets weight 1, so it fills the free width and
    * pushes the switch to the right edge.
    */
   private void init() {
      this.setFocusable(true);
      this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      this.setGravity(Gravity.CENTER_VERTICAL);

      this.setPadding(
        ImeState.paddingUnit,
        ImeState.paddingUnit >> 1,
        ImeState.paddingUnit,
        ImeState.paddingUnit
      );

      this.setOrientation(LinearLayout.HORIZONTAL);

      if (label != null) {
         LinearLayout.LayoutParams llParam =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

         this.checkBox = new CheckBox(this.getContext());
         this.checkBox.setText(label);
         llParam.weight = 1;
         this.checkBox.setChecked(checked);

         this.checkBox.setOnClickListener(this);
         this.addView(this.checkBox, llParam);
      }

      if (states != null) {
         this.switchView = new StateSwitchView(this.getContext());
         this.switchView.setStates(states);
         // stateOn selects state 0, which isOn reports as true.
         this.switchView.setState(stateOn ? 0 : 1);
         // The switch only responds while the box is checked.
         this.switchView.setEnabled(checked);
         this.switchView.setTextSize(
            ImeState.densityX *
            15.0F,
            ImeState.densityX *
            15.0F
         );
         // Same styling branch as in setChecked, so the two must change together.
         if (checked) {

            this.switchView.setTextColor(DISABLED_TEXT_COLOR, ACTIVE_TEXT_COLOR);
            this.switchView.setBackgroundResource(R.drawable.setting_9_26_unactive);
            this.switchView.setSwitchDrawable(getResources().getDrawable(R.drawable.setting_9_26_active), null);
         } else {
            this.switchView.setTextColor(UNUSED_TEXT_COLOR, INACTIVE_TEXT_COLOR);
            this.switchView.setBackgroundResource(R.drawable.setting_9_26_unactive_unused);
            this.switchView.setSwitchDrawable(getResources().getDrawable(R.drawable.setting_9_26_active_unused), null);
         }

         // Width grows with the number of states: two states at densityX 1.5 give 2 * 50 * 1.5 =
         // 150 pixels, and the height 35 * 1.5 = 52.5 truncates to 52.
         LinearLayout.LayoutParams pmBtn
            = new LinearLayout.LayoutParams(
             (int) (states.length * 50 * ImeState.densityX),
             (int) (35f * ImeState.densityX)
         );

         this.addView(this.switchView, pmBtn);
      }
   }

   /**
    * False when there is no switch; state 0 counts as on.
    */
   public boolean isOn() {
      if ((this.switchView != null) && (this.switchView.getState() == 0)) {
         return true;
      }

      return false;
   }

   /**
    * Drawn after the children so it sits on top: a gray line at alpha 0x7F across y = 0.
    */
   @Override
   protected final void dispatchDraw(Canvas canvas) {
      super.dispatchDraw(canvas);

      Paint mPaint = new Paint();
      mPaint.setColor(0x7F808080);
      canvas.drawLine(0.0F, 0, getWidth(), 0.0F, mPaint);
   }

   /**
    * Reports the box's checked state instead of the view's selection, and false without a box.
    */
   @Override
   public boolean isSelected() {
      if (checkBox != null) {
         return checkBox.isChecked();
      }

      return false;
   }

   /**
    * The box has already toggled itself when this runs, so the listener sees the new state.
    */
   @Override
   public void onClick(View v) {
      if (v instanceof CheckBox) {
         listener.inform(this);
      }
   }

   /**
    * Needs a box, so label must have been given. Setting it here does not fire onClick, so the
    * listener is not told.
    */
   public final void setChecked(boolean flag) {
      checkBox.setChecked(flag);


      if (this.switchView != null) {
         this.switchView.setEnabled(flag);

         if (flag) {
            this.switchView.setTextColor(DISABLED_TEXT_COLOR, ACTIVE_TEXT_COLOR);
            this.switchView.setBackgroundResource(R.drawable.setting_9_26_unactive);
            this.switchView.setSwitchDrawable(getResources().getDrawable(R.drawable.setting_9_26_active), null);
         } else {
            this.switchView.setTextColor(UNUSED_TEXT_COLOR, INACTIVE_TEXT_COLOR);
            this.switchView.setBackgroundResource(R.drawable.setting_9_26_unactive_unused);
            this.switchView.setSwitchDrawable(getResources().getDrawable(R.drawable.setting_9_26_active_unused), null);
         }
      }
   }
}
