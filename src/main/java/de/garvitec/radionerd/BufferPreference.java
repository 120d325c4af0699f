/*
 * Dialog preference that stores one integer buffer value, shown with the pref_dialog_buffer
 * layout. The dialog UI reads and changes it through getBufferValue and setBufferValue, and the
 * default comes from the XML android:defaultValue through onGetDefaultValue.
 */
package de.garvitec.radionerd;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

public class BufferPreference extends DialogPreference
{
  private int mDialogLayoutResId = R.layout.pref_dialog_buffer;
  private int mBufferValue;

  public BufferPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public BufferPreference(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  public BufferPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public BufferPreference(Context context)
  {
    super(context);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index)
  {
    // A missing default attribute becomes 0.
    return a.getInt(index, 0);
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
  {
    // When restoring, the persisted int is read with the current field as fallback (0 on a new
    // instance); otherwise the XML default is unboxed, so a null default would throw here.
    setBufferValue(restoreValue ? getPersistedInt(mBufferValue) : (Integer) defaultValue);
  }

  public int getBufferValue() {
    return mBufferValue;
  }

  public void setBufferValue(int bufferValue)
  {
    mBufferValue = bufferValue;
    // Each set is persisted at once, so the stored preference always matches the field.
    persistInt(mBufferValue);
  }

  @Override
  public int getDialogLayoutResource() {
    return mDialogLayoutResId;
  }
}
