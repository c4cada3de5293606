/*
 * Lazily created singleton that holds an Orientation enum pairing the enabled and disabled states
 * with the integer codes 1 and 0.
 */
package pl.com.norveno.android.view;

public class ScreenOrientationSetter {

	private static ScreenOrientationSetter instance;
	
	private ScreenOrientationSetter(){}
	
	public static ScreenOrientationSetter getInstance(){
		if(instance == null){
			instance = new ScreenOrientationSetter();
		}
		return instance;
	}
	
	public enum Orientation{
		ENABLED(1),
		DISABLED(0);
		
		public final int enabled;
		
		private Orientation(int enabled){
			this.enabled = enabled;
		}
		
		public int getState(){
			return enabled;
		}
		
		/**
		 * Only 1 maps to ENABLED; any other value, such as 5, gives DISABLED.
		 */
		public static Orientation valueOf(int orientation){
			if(ENABLED.enabled == orientation){
				return ENABLED;
			}else{
				return DISABLED;
			}
		}
	}

}
