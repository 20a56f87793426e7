/*
 * Shows one of several one-off screens, picked by the byte extra "key": an agreement text with a
 * remember box (1), version information (2), a key-hand-mode chooser (3), a notice (4), a flow
 * confirmation (8) and a share view (9). Any other value finishes at once. Screens 1 and 9 become
 * the content view, and the rest are dialogs kept in ImeState.pendingDialog. The activity ends
 * when its dialog is dismissed or answered, and whenever it is stopped.
 */
package com.baidu.input_spec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.layout.share.ShareView;
import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.DeviceUtil;
import com.baidu.input.pub.ImeState;

public final class ImeUserExperienceActivity extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {

   /**
    * Static, so every instance shares it and it is set from outside. A null value means the flow
    * dialog's answer is dropped.
    */
   public static FlowDialogCallback resultCallback;
   /**
    * Read from the "key" extra; the default 0 falls into the branch that finishes at once.
    */
   byte dialogType;
   /**
    * Index of the selected box (0, 1 or 2). KeyHandModeConfirmListener saves whatever value it
    * holds.
    */
   int  handMode;


   CheckBox[] handModeBoxes;
   private byte sourceType = -1;
   /**
    * Indexes 0 and 1 feed the agreement; 2, 3, 6 and 7 the version dialog; 8 the chooser title; 9
    * the notice. The notice therefore needs at least ten entries.
    */
   private String[] labels;
   private CheckBox rememberCheckBox;


   /**
    * Stores the mode under "KEYHANDMODE" in the same "<package>_preferences" file that
    * showKeyHandChooser reads, with a synchronous commit. It then copies the mode into
    * ImeSettings.keyHandMode as a byte.
    */
   final void saveKeyHandMode(int hand) {
      SharedPreferences mPreferences = this.getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

      if (mPreferences != null) {
         SharedPreferences.Editor editor = mPreferences.edit();
         editor.putInt("KEYHANDMODE", hand);
         editor.commit();
         ImeSettings.keyHandMode= (byte) hand;
      }
   }

   private View createShareView(Intent intent) {
      return new ShareView(this, intent);
   }

   /**
    * Builds the agreement screen: the text of asset "zh/ue" decoded as UTF-16LE, then the remember
    * box, whose starting state comes from flag 1839, all inside a scroll view.
    */
   private View createAgreementView() {
      boolean remember = false;
      byte[] license = AssetUtil.readAsset(this, "zh/ue");
      String licenseString = "";

      // A missing asset or a failed decode leaves the text empty instead of stopping the screen.
      if (license != null) {
         try {
            licenseString = new String(license, "UTF-16LE");
         } catch (Exception e) {
         }
      }

      this.setTitle(this.labels[0]);
      TextView mTextView = new TextView(this);
      LinearLayout mLinearLayout = new LinearLayout(this);
      mLinearLayout.setOrientation(LinearLayout.VERTICAL);
      mTextView.setText(licenseString);
      rememberCheckBox = new CheckBox(this);
      rememberCheckBox.setText(labels[1]);
      remember = ImeState.prefs.getBoolean(1839);
      rememberCheckBox.setChecked(remember);
      mLinearLayout.addView(mTextView);
      mLinearLayout.addView(rememberCheckBox);

      ScrollView mScrollView = new ScrollView(this);
      mScrollView.addView(mLinearLayout);
      return mScrollView;
   }

   /**
    * Shows a non-cancelable chooser of three boxes. Confirming saves the selection through
    * KeyHandModeConfirmListener. Because this activity is the dismiss listener, any close finishes
    * it.
    */
   private void showKeyHandChooser(boolean isKeyboard) {
      AlertDialog.Builder builder = new AlertDialog.Builder(ImeUserExperienceActivity.this);

      builder.setTitle(labels[8]);
      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View view = inflater.inflate(R.layout.keyhand_chooser, null);
      builder.setView(view);

      this.handModeBoxes = new CheckBox[3];
      this.handModeBoxes[0] = (CheckBox) view.findViewById(R.id.half_radio);
      this.handModeBoxes[1] = (CheckBox) view.findViewById(R.id.full_radio);
      this.handModeBoxes[2] = (CheckBox) view.findViewById(R.id.none_radio);
      KeyHandModeClickListener keyHandClickListener = new KeyHandModeClickListener(this);
      handModeBoxes[0].setOnClickListener(keyHandClickListener);
      handModeBoxes[1].setOnClickListener(keyHandClickListener);
      handModeBoxes[2].setOnClickListener(keyHandClickListener);

      // From the keyboard, the first box is preselected. Otherwise the saved mode is shown, or 2
      // (the third box) when nothing is saved.
      if (isKeyboard) {
         this.handMode = 0;
      } else {
         SharedPreferences mPreferences = this.getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
         this.handMode = mPreferences.getInt("KEYHANDMODE", 2);
      }

      // Passes false because handMode was already assigned above, so this call only updates the
      // check marks.
      this.setHandMode(this.handMode, false);

      builder.setPositiveButton(R.string.bt_confirm, new KeyHandModeConfirmListener(this));
      ImeState.pendingDialog= builder.create();
      ImeState.pendingDialog.setOnDismissListener(this);
      ImeState.pendingDialog.setCancelable(false);
      ImeState.pendingDialog.show();
   }

   /**
    * Makes the three boxes act like a radio group by checking exactly one: mode 0 checks the
    * first, 1 the second, and any other value, such as 2 or 7, the third. Only a click (clicked
    * true) records the mode.
    */
   final void setHandMode(int mode, boolean clicked) {
      switch (mode) {
         case 0:
            handModeBoxes[0].setChecked(true);
            handModeBoxes[1].setChecked(false);
            handModeBoxes[2].setChecked(false);

            break;
         case 1:
            handModeBoxes[0].setChecked(false);
            handModeBoxes[1].setChecked(true);
            handModeBoxes[2].setChecked(false);

            break;
         default:
            handModeBoxes[0].setChecked(false);
            handModeBoxes[1].setChecked(false);
            handModeBoxes[2].setChecked(true);

            break;
      }

      if (clicked) {
         this.handMode = mode;
      }
   }

   /**
    * Both buttons go to onClick. setCancelable(false) stops the back key from closing the dialog,
    * so the user must answer and onClick ends the activity.
    */
   private void showFlowDialog() {
      LinearLayout ll = new LinearLayout(this);
      ll.setOrientation(LinearLayout.VERTICAL);
      ll.setPadding(ImeState.paddingUnit, 0, ImeState.paddingUnit, ImeState.smallOffset);
      ll.setGravity(Gravity.CENTER_HORIZONTAL);

      TextView msg = new TextView(this);
      msg.setTextSize(ImeState.baseTextSize);
      msg.setGravity(Gravity.LEFT);
      msg.setTextColor(Color.WHITE);
      msg.setText(this.getString(R.string.flow_message));
      ll.addView(msg, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
      mBuilder.setTitle(R.string.flow_title);
      mBuilder.setView(ll);
      mBuilder.setIcon(R.drawable.noti);
      mBuilder.setPositiveButton(R.string.bt_confirm, this);
      mBuilder.setNegativeButton(R.string.bt_cancel, this);
      mBuilder.setCancelable(false);
      ImeState.pendingDialog= mBuilder.create();

      ImeState.pendingDialog.show();
   }

   /**
    * Acts only on the flow dialog (type 8). Confirm sets flag 1802 and calls onConfirm only for
    * sourceType 1..15 or 17..22, so 16 or 30 set the flag without a callback. Cancel passes any
    * sourceType to onCancel, and either answer finishes.
    */
   @Override
   public void onClick(DialogInterface dialog, int which) {
      if (dialogType == 8) {
         if (which == DialogInterface.BUTTON_POSITIVE) {
            ImeState.prefs.setBoolean(1802, true);

            // every known source except 16 is passed on to the callback
            switch (sourceType) {
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 10:
               case 11:
               case 12:
               case 13:
               case 14:
               case 15:
               case 17:
               case 18:
               case 19:
               case 20:
               case 21:
               case 22: {
                  if (resultCallback != null) {
                     resultCallback.onConfirm(sourceType);
                  }

                  break;
               }

               default:
                  break;
            }
         } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (resultCallback != null) {
               resultCallback.onCancel(sourceType);
            }
         }

         finish();
      }
   }


   /**
    * Request parameters are built and the type is read before the theme choice that depends on it.
    * Labels are loaded before the switch because each screen builder indexes them.
    */
   @Override
   protected final void onCreate(Bundle savedInstanceState) {
      DeviceUtil.buildRequestParams(this);
      this.dialogType= this.getIntent().getByteExtra("key", (byte) 0);
      // setTheme has to run before super.onCreate to take effect. An sdkVersion of 14 or more picks
      // Theme_DeviceDefault.
      if (this.dialogType == 1) {
         if (ImeState.sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.setTheme(android.R.style.Theme_DeviceDefault);
         } else {
            this.setTheme(android.R.style.Theme);
         }
      }

      super.onCreate(savedInstanceState);

      // Stays null for the dialog screens, which show over an activity with no content view.
      View contentView= null;
      this.labels = AssetUtil.loadStringArray(this, "ue2");
      switch (dialogType) {
         case 1: {
            contentView= createAgreementView();

            break;
         }

         case 2: {
            this.showVersionDialog();
            break;
         }

         case 3: {
            // Flag 1801 is cleared as soon as the chooser is requested, before the user answers.
            ImeState.prefs.setBoolean(1801, false);

            int type= this.getIntent().getByteExtra("khtype", (byte) 0);
            this.showKeyHandChooser(type == 1);

            break;
         }

         case 4: {
            this.showNoticeDialog();
            break;
         }

         case 8: {
            try {
               // A missing "from" extra (parseByte throws NumberFormatException on null), a
               // non-number, or a value outside -128..127 ends the activity before any dialog is
               // shown.
               sourceType = Byte.parseByte(getIntent().getStringExtra("from"));
            } catch (Exception e) {
               this.finish();
               return;
            }

            this.showFlowDialog();
            break;
         }

         case 9: {
            contentView= this.createShareView(this.getIntent());
            break;
         }

         default: {
            this.finish();
            return;
         }
      }
      if( null!= contentView ){
         this.setContentView(contentView);
      }
   }

   /**
    * Saves the agreement box, dismisses any stored dialog so its window does not outlive the
    * activity, and drops view and label references.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();

      // Non-null only when the agreement view was built, so only that path persists flag 1839,
      // and with it flags 1820/1821, the upload of the crash list's logs (CrashLogUploader).
      if (rememberCheckBox != null) {
         ImeState.prefs.setBoolean(1839, rememberCheckBox.isChecked());
         ImeState.prefs.setBoolean(1820, rememberCheckBox.isChecked());
         ImeState.prefs.setBoolean(1821, rememberCheckBox.isChecked());
         ImeState.prefs.save(true);
      }

      // pendingDialog is static, so this clears whatever dialog was last stored there. The null
      // reset stops a later pass from dismissing it again.
      if (ImeState.pendingDialog != null) {
         ImeState.pendingDialog.dismiss();
         ImeState.pendingDialog = null;
      }

      rememberCheckBox = null;
      handModeBoxes = null;
      labels = null;
   }

   /**
    * Dismiss listener for the chooser, notice and version dialogs, so closing any of them ends the
    * activity.
    */
   @Override
   public final void onDismiss(DialogInterface dialog) {
      this.finish();
   }

   /**
    * Finishing on every stop means the activity never comes back from the background. The check
    * avoids a second finish.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (!isFinishing()) {
         finish();
      }
   }

   /**
    * The close button has no listener, but clicking it still dismisses the dialog, which reaches
    * onDismiss and finishes.
    */
   private final void showNoticeDialog() {
      AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
      mBuilder.setMessage(labels[9]);
      mBuilder.setTitle(ImeState.appTitle);
      mBuilder.setNeutralButton(R.string.bt_close, null);
      mBuilder.setCancelable(false);
      ImeState.pendingDialog= mBuilder.create();
      ImeState.pendingDialog.setOnDismissListener(this);
      ImeState.pendingDialog.show();
   }

   /**
    * The first text reads "v" plus versionName, then "IC:core-cellSysVer". A hwVersions of exactly
    * four values, such as {1, 2, 3, 4}, adds "WT:1M2X3P4"; null or any other length adds nothing.
    * Centered labels[2] (three points larger), labels[3] and the encoded id follow, then labels[6]
    * and labels[7] right-aligned. The dialog has no buttons and can be cancelled, so the back key
    * closes it and onDismiss finishes.
    */
   private final void showVersionDialog() {
      ScrollView sv = new ScrollView(this);
      sv.setVerticalScrollBarEnabled(false);

      LinearLayout ll = new LinearLayout(this);
      ll.setOrientation(LinearLayout.VERTICAL);
      ll.setPadding(ImeState.paddingUnit, 0, ImeState.paddingUnit, ImeState.smallOffset);

      StringBuffer strCat = new StringBuffer();
      TextView msg = new TextView(this);
      msg.setTextSize(ImeState.baseTextSize);
      msg.setGravity(Gravity.LEFT);
      msg.setTextColor(Color.WHITE);
      strCat.append('v');
      strCat.append(ImeState.versionName);
      strCat.append('\n');
      strCat.append("IC:");
      strCat.append(ImeState.engine.PlGetCoreVersion());
      strCat.append("-");
      strCat.append(ImeState.engine.PlCellGetSysVER());

      if ((ImeState.hwVersions != null) && (ImeState.hwVersions.length == 4)) {
         strCat.append('\n');
         strCat.append("WT:");
         strCat.append(ImeState.hwVersions[0]);
         strCat.append("M");
         strCat.append(ImeState.hwVersions[1]);
         strCat.append("X");
         strCat.append(ImeState.hwVersions[2]);
         strCat.append("P");
         strCat.append(ImeState.hwVersions[3]);
      }

      strCat.append('\n');
      msg.setText(strCat.toString());
      ll.addView(msg);

      msg = new TextView(this);
      msg.setGravity(Gravity.CENTER);
      msg.setTextColor(Color.WHITE);
      msg.setTextSize(ImeState.baseTextSize + 3);
      msg.setText(labels[2]);
      ll.addView(msg);

      msg = new TextView(this);
      msg.setGravity(Gravity.CENTER);
      msg.setTextColor(Color.WHITE);
      msg.setTextSize(ImeState.baseTextSize);
      msg.setText(labels[3]);
      ll.addView(msg);

      msg = new TextView(this);
      msg.setGravity(Gravity.CENTER);
      msg.setTextColor(Color.WHITE);
      msg.setTextSize(ImeState.baseTextSize);
      msg.setText("ID:" + getEncodedDeviceId());
      ll.addView(msg);

      msg = new TextView(this);
      msg.setGravity(Gravity.RIGHT);
      msg.setTextColor(Color.WHITE);
      msg.setTextSize(ImeState.baseTextSize);
      msg.setText("\n" + labels[6] + "\n" + labels[7]);
      ll.addView(msg);

      sv.addView(ll);

      AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
      mBuilder.setTitle(R.string.app_name);
      mBuilder.setIcon(R.drawable.noti);
      mBuilder.setView(sv);
      ImeState.pendingDialog= mBuilder.create();
      ImeState.pendingDialog.setOnDismissListener(this);
      ImeState.pendingDialog.show();
   }

   // first 12 hash characters, hex letters mapped onto the digits 2..7
   private final String getHashCode() {
      // Hashes the device id written twice plus a fixed suffix; a null hash yields twelve '0'
      // characters. Otherwise 'a' (97 - 47 = 50) becomes '2', 'F' (70 - 15 = 55) becomes '7', and
      // digits are kept.
      char[] hash;
      String id = DeviceUtil.getDeviceId(this);
      hash = DeviceUtil.md5HexOfString(id + id + "_SALT_PLACEHOLDER");

      if (hash == null) {
         return "000000000000";
      } else {
         StringBuilder result = new StringBuilder();

         for (int i = 0; i < 12; i++) {
            if ((hash[i] >= 'a') && (hash[i] <= 'f')) {
               result.append((char) (hash[i] - 47));
            } else if ((hash[i] >= 'A') && (hash[i] <= 'F')) {
               result.append((char) (hash[i] - 15));
            } else {
               result.append(hash[i]);
            }
         }

         return result.toString();
      }
   }

   // letters are rotated by 12, digits by 5, and the result is reversed
   private final String getEncodedDeviceId() {
      // Returns "" for a null or empty id. Otherwise it returns the hash followed by the
      // transformed uppercased id. For example, "ab9" becomes "AB9", then 'A' (65 + 12 = 77) turns
      // into 'M', 'B' into 'N', and '9' (57 + 5 = 62, minus 10 = 52) into '4'. Inserting at the
      // front gives "4NM". 'Z' wraps: 90 + 12 = 102, minus 26 = 76, which is 'L'.
      if (DeviceUtil.getDeviceId(this) == null) {
         return "";
      }

      String deviceId = DeviceUtil.getDeviceId(this).toUpperCase();
      String hashCode = "";

      if (deviceId.length() == 0) {
         return "";
      } else {
         char[] idC = deviceId.toCharArray();
         StringBuilder sb = new StringBuilder();

         for (int c : idC) {
            if ((c > 64) && (c < 91)) {
               c += 12;

               if (c >= 91) {
                  c -= 26;
               }
            }

            if ((c > 47) && (c < 58)) {
               c += 5;

               if (c >= 58) {
                  c -= 10;
               }
            }

            sb.insert(0, (char) c);
         }

         deviceId = sb.toString();
         hashCode = getHashCode();
      }

      return hashCode + deviceId;
   }
}
