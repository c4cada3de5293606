/*
 * Models a label's rotation as one of three RotationType kinds: a fixed value, the name of an
 * attribute to read the value from, or an automatic rotation that carries no data.
 */
package pl.com.norveno.android.sld;

public class LabelRotation {

	public static abstract class RotationType {}
	
	public static class FixedValue extends RotationType {
		private float value;

		public FixedValue(float value) {
			this.value = value;
		}
		
		public float getValue() {
			return value;
		}
	}
	
	public static class ValueFromAttribute extends RotationType {
		private String attribute;
		
		public ValueFromAttribute(String attribute) {
			this.attribute = attribute;
		}
		
		public String getAttribute(){
			return attribute;
		}
	}
	
	public static class AutoValue extends RotationType {
	}
	
}
