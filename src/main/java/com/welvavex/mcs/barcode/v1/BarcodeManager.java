package com.welvavex.mcs.barcode.v1;

import android.content.Context;
import android.net.Uri;

import java.util.List;

/**
   This class provides access to the imager settings such as symbologies, beeps and the keyboard wedge
 */
public class BarcodeManager {

	/**
	 * Opaque constructor.
	 */
	public BarcodeManager() {
		// Construction always ends in a RuntimeException, so no instance of this class can exist.
		// Every member is static and must be reached through the class name.
		throw new RuntimeException("stub");
	}

	/**
	 * Sets the Output mode for the imager
	 * 
	 * @param outputMode output mode is one of OUTPUT_MODE_BROADCAST_INTENT or OUTPUT_MODE_KEYSTROKES
	 * @return errorCode
	 * 
	 *         SUCCESS
	 *         <p>
	 *         BAD_PARAMETER
	 *         <p>
	 *         ALREADY_ENABLED
	 *         <p>
	 *         CAN_NOT_ENABLE
	 */
	public static int setOutputMode(int outputMode) {
		// This throws a RuntimeException for every outputMode, valid or not, so none of the
		// documented error codes can be observed from this body.
		throw new RuntimeException("stub");
	}

	/**
	 * Gets the Output mode for the imager
	 * 
	 * @return The output mode is one of OUTPUT_MODE_BROADCAST_INTENT or OUTPUT_MODE_KEYSTROKES
	 */
	public static int getOutputMode() {
		// This always throws a RuntimeException, so no output mode value is ever returned.
		throw new RuntimeException("stub");
	}

	/**
	 * Initialized Barcode engine<br />
	 * Note: Must call this method before calling any method.
	 * 
	 * @param context
	 * @param callback
	 * @return SUCCESS: Initialization succeeds<br />
	 *         INTERNAL_ERROR: Initialization failed<br />
	 *         BAD_PARAMETER: Callback is null
	 */
	public static int initForGlobalSettings(Context context, BarcodeStatusCallback callback) {
		// This always throws a RuntimeException before the context or callback is looked at, so
		// neither SUCCESS nor BAD_PARAMETER is ever returned here. Any caller that checks the
		// return code must also be ready for the exception.
		throw new RuntimeException("stub");
	}

	/**
	 * De-initialize Barcode engine
	 * 
	 * @return SUCCESS<br />
	 *         ALREADY_DEINITED if deinitialize is called before initialization<br />
	 *         CAN_NOT_DISABLE if fails to undo enable() called earlier
	 */
	public static int deinit() {
		// This throws a RuntimeException whether or not initialization happened first, so
		// ALREADY_DEINITED is never produced here.
		throw new RuntimeException("stub");
	}

	/**
	 * Gets status of barcode scanner service. true if barcode scanner service is enabled, false if barcode scanner service is disabled
	 * 
	 * @return true if enabled<br />
	 *         false if disabled<br />
	 *         If error encountered return value is less than 0
	 */
	public static int isEnabled() {
		// The return type is int, not boolean, so callers must compare against values rather than
		// test truth. Negative results are documented as errors. The body always throws a
		// RuntimeException, though, so no value is returned.
		throw new RuntimeException("stub");
	}

	/**
	 * The status of operation is delivered when enable returns and not the status of imager.<br />
	 * Note: Multiple concurrent client processes could enable barcode service at same time.
	 * 
	 * @return SUCCESS<br />
	 *         ALREADY_ENABLED When the module has previously been initialized<br />
	 *         CAN_NOT_ENABLE the module can't be enabled.
	 */
	public static int enable() {
		// This always throws a RuntimeException, so ALREADY_ENABLED and CAN_NOT_ENABLE are never
		// returned by this body.
		throw new RuntimeException("stub");
	}

	/**
	 * Disables barcode service user should call disable() before stopping.<br />
	 * Note: Multiple concurrent client processes could electively disable barcode
	 * 
	 * @return SUCCESS: After calling disable<br />
	 *         ALREADY_DISABLED: barcode service already in the disabled state<br />
	 *         CAN_NOT_DISABLE: other processes also have used enable() they need to call disable() before barcode service can affect disabled state
	 */
	public static int disable() {
		// This always throws a RuntimeException, so the documented disable results are not
		// returned here.
		throw new RuntimeException("stub");
	}

	/**
	 * Starts decoding session. The method will return as soon as it starts.<br />
	 * Client will get callbacks based on this call.
	 * 
	 * @return ERROR_DEFAULT<br />
	 *         ERROR_INVALID_HANDLER<br />
	 *         ERROR_INCORRECT_STATE<br />
	 *         SUCCESS
	 */
	public static int startScan() {
		// This always throws a RuntimeException, so no scan session starts and no callback follows
		// from this call.
		throw new RuntimeException("stub");
	}

	/**
	 * Starts decoding session. The method will return as soon as it starts.<br />
	 * Client will get callbacks based on this call.
	 * 
	 * @param timeoutValue 0 is infinite or maximum time to scan for a result
	 * @return ERROR_DEFAULT<br />
	 *         ERROR_INVALID_HANDLER<br />
	 *         ERROR_INCORRECT_STATE<br />
	 *         SUCCESS
	 */
	public static int startScanWithTimeout(int timeoutValue) {
		// The timeout value is never read, because the body throws a RuntimeException for every
		// input, including 0.
		throw new RuntimeException("stub");
	}

	/**
	 * Stops a decoding session.
	 * 
	 * @return ERROR_DEFAULT<br />
	 *         ERROR_INVALID_HANDLER<br />
	 *         ERROR_INCORRECT_STATE<br />
	 *         SUCCESS
	 */
	public static int stopScan() {
		// This always throws a RuntimeException, whether or not a scan is running.
		throw new RuntimeException("stub");
	}

	/**
	 * Gets the hardware supported symbologies
	 * 
	 * @return Update array of symbologies supported by hardware
	 */
	public static boolean[] getSupportedSymbologies() {
		// This always throws a RuntimeException, so no array is returned and its length or
		// ordering cannot be relied on.
		throw new RuntimeException("stub");
	}

	/**
	 * Gets the enabled symbologies
	 * 
	 * @return Update array of symbologies that are enabled
	 */
	public static boolean[] getEnabledSymbologies() {
		// This always throws a RuntimeException, so no array of enabled symbologies is returned.
		throw new RuntimeException("stub");
	}

	/**
	 * Enables the supplied symbologies
	 * 
	 * @param values An array of booleans corresponding to the symbologies you want to enable
	 * @return SUCCESS<br />
	 *         FAIL
	 */
	public static int enableSymbologySet(boolean[] values) {
		// The values array is never inspected. A null or empty array gets the same
		// RuntimeException as any other input.
		throw new RuntimeException("stub");
	}

	/**
	 * Class for dealing with the class AustralianPost
	 * 
	 */
	public static class AustralianPost {
		public AustralianPost() {
			// In every nested symbology class the constructor always throws a RuntimeException, so
			// these classes are only usable through their static methods.
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			// Across the symbology classes, getEnabled returns int rather than boolean. The body
			// here throws a RuntimeException, so no value is produced.
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			// In every symbology class, setEnabled always throws a RuntimeException, so
			// ERROR_OUT_OF_RANGE is never returned for either boolean value.
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Aztec
	 * 
	 */
	public static class Aztec {
		public Aztec() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if aztec runes are enabled or not
		 */
		public static int getAztecRunesEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return errorCode
		 * 
		 *         SUCCESS
		 */
		public static int setAztecRunesEnabled(boolean aztecRunesEnabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class BritishPost
	 * 
	 */
	public static class BritishPost {
		public BritishPost() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return true means the check digit is transmitted
		 */
		public static int getTransmitCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit Check Digit.
		 * 
		 * @param transmitCheckDigit The new value for Transmit Check Digit
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setTransmitCheckDigit(boolean transmitCheckDigit) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Codabar
	 * 
	 */
	public static class Codabar {
		public Codabar() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return Specifies one of VERIFYCHECK_NONE, VERIFYCHECK_SHOW or VERIFYCHECK_STRIP
		 */
		public static int getVerifyCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * Set the Verify Check Digit
		 * 
		 * @param verifyCheckDigit Specifies one of VERIFYCHECK_NONE, VERIFYCHECK_SHOW or VERIFYCHECK_STRIP
		 * @return
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setVerifyCheckDigit(int verifyCheckDigit) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return true means the check digit is transmitted
		 */
		public static int getTransmitCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit Check Digit.
		 * 
		 * @param transmitCheckDigit The new value for Transmit Check Digit
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setTransmitCheckDigit(boolean transmitCheckDigit) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return true means CLSI Library System is enabled
		 */
		public static int getCLSILibrarySystem() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets transmit CLSI Library System
		 * 
		 * @param CLSILibrarySystem The new value of transmit CLSI Library System
		 * @return errorCode
		 * 
		 *         SUCCESS
		 */
		public static int setCLSILibrarySystem(boolean CLSILibrarySystem) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Code11
	 * 
	 */
	public static class Code11 {
		public Code11() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the list of acceptable lengths
		 */
		public static List<Integer> getAcceptableLengths() {
			throw new RuntimeException("stub");
		}

		/**
		 * The acceptable length is specified in the list of numbers sent.
		 * 
		 * @param acceptableLengths list of acceptable lengths
		 * @return
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setAcceptableLengths(List<Integer> acceptableLengths) {
			// A null, empty or duplicate-containing list is treated the same as any other. Every
			// input reaches the same RuntimeException.
			throw new RuntimeException("stub");
		}

		/**
		 * @return Specifies one of VERIFYCHECK_NONE
		 */
		public static int getVerifyCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * Set the Verify Check Digit
		 * 
		 * @param verifyCheckDigit Specifies one of VERIFYCHECK_NONE, VERIFYCHECK_SHOW or VERIFYCHECK_STRIP
		 * @return
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setVerifyCheckDigit(int verifyCheckDigit) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return true means the check digit is transmitted
		 */
		public static int getTransmitCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit Check Digit.
		 * 
		 * @param transmitCheckDigit The new value for Transmit Check Digit
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setTransmitCheckDigit(boolean transmitCheckDigit) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Code128
	 * 
	 */
	public static class Code128 {
		public Code128() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * Returns GS1-128 output character.
		 * 
		 * @return Returns GS1-128 output character for FNC1
		 */
		public static int getFNC1OutputChar() {
			throw new RuntimeException("stub");
		}

		/**
		 * 
		 * This method sets FNC1 Output Character
		 * 
		 * @param fnc1OutputChar Values: Any printable character.
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setFNC1OutputChar(byte fnc1OutputChar) {
			// The byte parameter is never range-checked here. Every value, printable or not, ends
			// in a RuntimeException.
			throw new RuntimeException("stub");
		}

		/**
		 * @return Specifies one of VERIFYCHECK_NONE, VERIFYCHECK_SHOW or VERIFYCHECK_STRIP
		 */
		public static int getVerifyCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * Set the Verify Check Digit
		 * 
		 * @param verifyCheckDigit Specifies one of VERIFYCHECK_NONE, VERIFYCHECK_SHOW or VERIFYCHECK_STRIP
		 * @return
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setVerifyCheckDigit(int verifyCheckDigit) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Code39
	 * 
	 */
	public static class Code39 {
		public Code39() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return Specifies one of VERIFYCHECK_NONE, VERIFYCHECK_SHOW or VERIFYCHECK_STRIP
		 */
		public static int getVerifyCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * Set the Verify Check Digit
		 * 
		 * @param verifyCheckDigit Specifies one of VERIFYCHECK_NONE, VERIFYCHECK_SHOW or VERIFYCHECK_STRIP
		 * @return
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setVerifyCheckDigit(int verifyCheckDigit) {
			throw new RuntimeException("stub");
		}

		/**
		 * This method gets full ASCII mode
		 * 
		 * @return true means full ASCII mode is enabled
		 */
		public static int getFullASCIIMode() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets full ASCII mode
		 * 
		 * @param fullASCIIMode The new value of full ASCII mode
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setFullASCIIMode(boolean fullASCIIMode) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return true means the check digit is transmitted
		 */
		public static int getTransmitCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit Check Digit.
		 * 
		 * @param transmitCheckDigit The new value for Transmit Check Digit
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setTransmitCheckDigit(boolean transmitCheckDigit) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Code93
	 * 
	 */
	public static class Code93 {
		public Code93() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the list of acceptable lengths
		 */
		public static List<Integer> getAcceptableLengths() {
			throw new RuntimeException("stub");
		}

		/**
		 * The acceptable length is specified in the list of numbers sent.
		 * 
		 * @param acceptableLengths list of acceptable lengths
		 * @return
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setAcceptableLengths(List<Integer> acceptableLengths) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class CodablockA
	 * 
	 */
	public static class CodablockA {
		public CodablockA() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class CodablockF
	 * 
	 */
	public static class CodablockF {
		public CodablockF() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Datamatrix
	 * 
	 */
	public static class Datamatrix {
		public Datamatrix() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an int with a value of one of READ_MIRRORED_CODES_NORMAL_ONLY, READ_MIRRORED_CODES_MIRRORED_ONLY, or READ_MIRRORED_CODES_NORMAL_AND_MIRRORED
		 */
		public static int getReadMirroredCodes() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Read Mirrored Codes
		 * 
		 * @param readMirroredCodes whether mirrored codes are read
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setReadMirroredCodes(boolean readMirroredCodes) {
			// The getter documents three READ_MIRRORED_CODES values, but this setter only takes a
			// boolean. Here it throws a RuntimeException for both values.
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class DutchPost
	 * 
	 */
	public static class DutchPost {
		public DutchPost() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class EAN8
	 * 
	 */
	public static class EAN8 {
		public EAN8() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the check digit is transmitted
		 */
		public static int getTransmitCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit Check Digit.
		 * 
		 * @param transmitCheckDigit The new value for Transmit Check Digit
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setTransmitCheckDigit(boolean transmitCheckDigit) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class EAN13
	 * 
	 */
	public static class EAN13 {
		public EAN13() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return enabled or disabled
		 */
		public static int getTransmitCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit Check Digit.
		 * 
		 * @param transmitCheckDigit The new value for Transmit Check Digit
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setTransmitCheckDigit(boolean transmitCheckDigit) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class GS1CompositeAB
	 * 
	 */
	public static class GS1CompositeAB {
		public GS1CompositeAB() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class GS1CompositeC
	 * 
	 */
	public static class GS1CompositeC {
		public GS1CompositeC() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class GS1DatabarOmnidirectional
	 * 
	 */
	public static class GS1DatabarOmnidirectional {
		public GS1DatabarOmnidirectional() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class GS1DatabarLimited
	 * 
	 */
	public static class GS1DatabarLimited {
		public GS1DatabarLimited() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class GS1DatabarExpanded
	 * 
	 */
	public static class GS1DatabarExpanded {
		public GS1DatabarExpanded() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class GS1128
	 * 
	 */
	public static class GS1128 {
		public GS1128() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return enabled or disabled
		 */
		public static int getTransmitGTIN() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit GTIN (GS1-128)
		 * 
		 * @param transmitGTIN The new value for Transmit GTIN
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setTransmitGTIN(boolean transmitGTIN) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class ISBT
	 * 
	 */
	public static class ISBT {
		public ISBT() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return a bool where one indicates concatenation is required
		 */
		public static int getVerifyConcatenation() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Verify concatenation for ISBT
		 * 
		 * @param verifyConcatenation The new value for Verify Concatenation
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setVerifyConcatenation(boolean verifyConcatenation) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an int with a value of one of ISBT_CONCATENATION_MODE_OFF, ISBT_CONCATENATION_MODE_AUTO_DISCRIMINATE, or ISBT_CONCATENATION_MODE_ALWAYS
		 */
		public static int getConcatenationMode() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets ISBT Concatenation Mode
		 * 
		 * @param isbtConcatenationMode values are: ISBT_CONCATENATION_MODE_OFF ISBT_CONCATENATION_MODE_AUTO_DISCRIMINATE ISBT_CONCATENATION_MODE_ALWAYS
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setConcatenationMode(int isbtConcatenationMode) {
			// No concatenation mode value is validated. Every input throws a RuntimeException.
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Interleaved2Of5
	 * 
	 */
	public static class Interleaved2Of5 {
		public Interleaved2Of5() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the list of acceptable lengths
		 */
		public static List<Integer> getAcceptableLengths() {
			throw new RuntimeException("stub");
		}

		/**
		 * The acceptable length is specified in the list of numbers sent.
		 * 
		 * @param acceptableLengths list of acceptable lengths
		 * @return
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setAcceptableLengths(List<Integer> acceptableLengths) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return Specifies one of VERIFYCHECK_NONE, VERIFYCHECK_SHOW or VERIFYCHECK_STRIP
		 */
		public static int getVerifyCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * Set the Verify Check Digit
		 * 
		 * @param verifyCheckDigit Specifies one of VERIFYCHECK_NONE, VERIFYCHECK_SHOW or VERIFYCHECK_STRIP
		 * @return
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setVerifyCheckDigit(int verifyCheckDigit) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return true means the check digit is transmitted
		 */
		public static int getTransmitCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit Check Digit.
		 * 
		 * @param transmitCheckDigit The new value for Transmit Check Digit
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setTransmitCheckDigit(boolean transmitCheckDigit) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class IntelligentMail
	 * 
	 */
	public static class IntelligentMail {
		public IntelligentMail() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Maxicode
	 * 
	 */
	public static class Maxicode {
		public Maxicode() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Matrix2Of5
	 * 
	 */
	public static class Matrix2Of5 {
		public Matrix2Of5() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the list of acceptable lengths
		 */
		public static List<Integer> getAcceptableLengths() {
			throw new RuntimeException("stub");
		}

		/**
		 * The acceptable length is specified in the list of numbers sent.
		 * 
		 * @param acceptableLengths list of acceptable lengths
		 * @return
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setAcceptableLengths(List<Integer> acceptableLengths) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class MSI
	 * 
	 */
	public static class MSI {
		public MSI() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the list of acceptable lengths
		 */
		public static List<Integer> getAcceptableLengths() {
			throw new RuntimeException("stub");
		}

		/**
		 * The acceptable length is specified in the list of numbers sent.
		 * 
		 * @param acceptableLengths list of acceptable lengths
		 * @return
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setAcceptableLengths(List<Integer> acceptableLengths) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return Specifies one of VERIFY_MOD_10, VERIFY_MOD_10_MOD_10 or VERIFY_MOD_11_MOD_10
		 */
		public static int getVerifyCheckDigitMode() {
			throw new RuntimeException("stub");
		}

		/**
		 * Set the Verify Check Digit
		 * 
		 * @param verifyCheckDigitMode Specifies one of VERIFY_MOD_10, VERIFY_MOD_10_MOD_10 or VERIFY_MOD_11_MOD_10
		 * @return
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setVerifyCheckDigitMode(int verifyCheckDigitMode) {
			// Any int, including ones outside the listed VERIFY_MOD modes, gets the same
			// RuntimeException.
			throw new RuntimeException("stub");
		}

		/**
		 * @return true means the check digit is transmitted
		 */
		public static int getTransmitCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit Check Digit.
		 * 
		 * @param transmitCheckDigit The new value for Transmit Check Digit
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setTransmitCheckDigit(boolean transmitCheckDigit) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class PDF417
	 * 
	 */
	public static class PDF417 {
		public PDF417() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class MicroPDF417
	 * 
	 */
	public static class MicroPDF417 {
		public MicroPDF417() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Planet
	 * 
	 */
	public static class Planet {
		public Planet() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return true means the check digit is transmitted
		 */
		public static int getTransmitCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit Check Digit.
		 * 
		 * @param transmitCheckDigit The new value for Transmit Check Digit
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setTransmitCheckDigit(boolean transmitCheckDigit) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Postnet
	 * 
	 */
	public static class Postnet {
		public Postnet() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return true means the check digit is transmitted
		 */
		public static int getTransmitCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit Check Digit.
		 * 
		 * @param transmitCheckDigit The new value for Transmit Check Digit
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setTransmitCheckDigit(boolean transmitCheckDigit) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Plessey
	 * 
	 */
	public static class Plessey {
		public Plessey() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the list of acceptable lengths
		 */
		public static List<Integer> getAcceptableLengths() {
			throw new RuntimeException("stub");
		}

		/**
		 * The acceptable length is specified in the list of numbers sent.
		 * 
		 * @param acceptableLengths list of acceptable lengths
		 * @return
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setAcceptableLengths(List<Integer> acceptableLengths) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return true means the check digit is transmitted
		 */
		public static int getTransmitCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit Check Digit.
		 * 
		 * @param transmitCheckDigit The new value for Transmit Check Digit
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setTransmitCheckDigit(boolean transmitCheckDigit) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class QRCode
	 * 
	 */
	public static class QRCode {
		public QRCode() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Infomail
	 * 
	 */
	public static class Infomail {
		public Infomail() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class SwedenPost
	 * 
	 **/
	public static class SwedenPost {
		public SwedenPost() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Straight2Of5
	 * 
	 */
	public static class Straight2Of5 {
		public Straight2Of5() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the list of acceptable lengths
		 */
		public static List<Integer> getAcceptableLengths() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param acceptableLengths
		 * 
		 *            SUCCESS
		 *            <p>
		 *            ERROR_OUT_OF_RANGE
		 */
		public static int setAcceptableLengths(List<Integer> acceptableLengths) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return Specifies one of VERIFYCHECK_NONE, VERIFYCHECK_SHOW or VERIFYCHECK_STRIP
		 */
		public static int getVerifyCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * Set the Verify Check Digit
		 * 
		 * @param verifyCheckDigit Specifies one of VERIFYCHECK_NONE, VERIFYCHECK_SHOW or VERIFYCHECK_STRIP
		 * @return
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setVerifyCheckDigit(int verifyCheckDigit) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return true means the check digit is transmitted
		 */
		public static int getTransmitCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit Check Digit.
		 * 
		 * @param transmitCheckDigit The new value for Transmit Check Digit
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setTransmitCheckDigit(boolean transmitCheckDigit) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class TLC39
	 * 
	 */
	public static class TLC39 {
		public TLC39() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Trioptic
	 * 
	 */
	public static class Trioptic {
		public Trioptic() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class Telepen
	 * 
	 */
	public static class Telepen {
		public Telepen() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the list of acceptable lengths
		 */
		public static List<Integer> getAcceptableLengths() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param acceptableLengths
		 * 
		 *            SUCCESS
		 *            <p>
		 *            ERROR_OUT_OF_RANGE
		 */
		public static int setAcceptableLengths(List<Integer> acceptableLengths) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the Telepen format
		 */
		public static int getFormat() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param format the new Telepen format
		 * @return errorCode
		 */
		public static int setFormat(int format) {
			// The format is never checked, and the call always throws a RuntimeException.
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class UPCA
	 * 
	 */
	public static class UPCA {
		public UPCA() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return true means the check digit is transmitted, false means it is not
		 */
		public static int getTransmitCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit Check Digit.
		 * 
		 * @param transmitCheckDigit The new value for Transmit Check Digit
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setTransmitCheckDigit(boolean transmitCheckDigit) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return true means the number system is transmitted
		 */
		public static int getTransmitNumberSystem() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit Number System
		 * 
		 * @param transmitNumberSystem The new value of Transmit Number System
		 * @return errorCode
		 * 
		 *         SUCCESS
		 */
		public static int setTransmitNumberSystem(boolean transmitNumberSystem) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for dealing with the class UPCE
	 * 
	 */
	public static class UPCE {
		public UPCE() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return an ID which is unique among all the symbologies
		 */
		public static int getID() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return the name of the symbology
		 */
		public static String getName() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return if the symbology is enabled
		 */
		public static int getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @param enabled
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return true means the check digit is transmitted
		 */
		public static int getTransmitCheckDigit() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit Check Digit.
		 * 
		 * @param transmitCheckDigit The new value for Transmit Check Digit
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         ERROR_OUT_OF_RANGE
		 */
		public static int setTransmitCheckDigit(boolean transmitCheckDigit) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return true means the number system is transmitted
		 */
		public static int getTransmitNumberSystem() {
			throw new RuntimeException("stub");
		}

		/**
		 * This method sets Transmit Number System
		 * 
		 * @param transmitNumberSystem The new value of Transmit Number System
		 * @return errorCode
		 * 
		 *         SUCCESS
		 */
		public static int setTransmitNumberSystem(boolean transmitNumberSystem) {
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for adding a audio on beep success.
	 * 
	 */
	public static class SuccessBeep {
		public SuccessBeep() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return true or false.
		 */
		public static boolean getEnabled() {
			// Unlike the symbology getters, this returns boolean. The body still throws a
			// RuntimeException rather than returning either value.
			throw new RuntimeException("stub");
		}

		/**
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         INTERNAL_ERROR
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return Uri to success beep file.
		 */
		public static Uri getUri() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return errorCode
		 * 
		 *         SUCCESS
		 */
		public static int setUri(Uri uri) {
			// A null Uri is treated like any other. The call always throws a RuntimeException.
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for adding a audio on beep failure.
	 * 
	 */
	public static class FailureBeep {
		public FailureBeep() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return true or false.
		 */
		public static boolean getEnabled() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return errorCode
		 * <p>
		 * SUCCESS
		 * <p>
		 * INTERNAL_ERROR
		 */
		public static int setEnabled(boolean enabled) {
			throw new RuntimeException("stub");
		}

		/**
		 * @return Uri to failure beep file.
		 */
		public static Uri getUri() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return errorCode
		 * <p>
		 * SUCCESS
		 */
		public static int setUri(Uri uri) {
			// A null Uri is treated like any other. The call always throws a RuntimeException.
			throw new RuntimeException("stub");
		}

	}

	/**
	 * Class for setting the keyboard wedge parameters.
	 * 
	 */
	public static class KeyboardWedge {
		public KeyboardWedge() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return String
		 */
		public static String getPrefix() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return errorCode
		 * 
		 *         SUCCESS
		 *         <p>
		 *         INTERNAL_ERROR
		 */
		public static int setPrefix(String prefix) {
			// A null or empty prefix is never inspected. Every input throws a RuntimeException.
			throw new RuntimeException("stub");
		}

		/**
		 * @return String
		 */
		public static String getSuffix() {
			throw new RuntimeException("stub");
		}

		/**
		 * @return errorCode
		 * 
		 *         SUCCESS
		 */
		public static int setSuffix(String suffix) {
			// A null or empty suffix is never inspected. Every input throws a RuntimeException.
			throw new RuntimeException("stub");
		}

	}

}
