/*
 * Back-key modes, each with an integer code; valueOf(int) maps a code back to its mode and returns
 * null for an unknown code.
 */
package pl.com.norveno.android.view;

public enum OnBackPressedMode {
	STANDARD(0),
	CONFIRM_TO_CLOSE(1),
	DISABLE_BACKBUTTON(2);
	
	public final int mode;
	
	private OnBackPressedMode(int mode){
		this.mode = mode;
	}
	
	public static OnBackPressedMode valueOf(int mode){
		for(OnBackPressedMode m : OnBackPressedMode.values()){
			if(m.mode == mode) return m;
		}
		return null;
	}
}
