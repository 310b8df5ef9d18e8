/*
 * Holds one fixed resource id constant for the number picker layout.
 */
package app.picker;

public abstract class NumberPickerLayoutIds
{

  public final static int layoutId = 2130968973;
  
}
