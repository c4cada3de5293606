/*
 * Declares a binder interface for a scan service. Its operations cover enabling the scanner,
 * starting and cancelling scans, choosing symbologies, beeps, prefix, suffix and output mode, and
 * reading and writing per-symbology options, each answering mostly with an int. It also holds the
 * usual Android Binder pairing: an abstract Stub extending Binder for the receiving side, and a
 * nested Proxy implementing the same interface for the calling side. In the shown code every
 * constructor and method body in Stub and Proxy throws a RuntimeException before doing anything
 * else, so no call reaches a binder, a parcel or any state. Neither class declares fields, so the
 * two share nothing. Because the Stub constructor throws, constructing any concrete subclass fails
 * at its implicit super call.
 */
package com.fenrozo.android.scanning;

import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Extending IInterface obliges every implementation to provide asBinder. Every operation below
 * declares RemoteException, the checked exception Android binder calls use when the transport
 * fails.
 */
public interface IScanService extends android.os.IInterface
{
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements com.fenrozo.android.scanning.IScanService
{
/** Construct the stub and attach it to the interface. */
public Stub() { throw new RuntimeException("stub"); }
/** Cast an IBinder object into an com.fenrozo.android.scanning.IScanService interface,
 * generating a proxy if needed.
 */
public static com.fenrozo.android.scanning.IScanService asInterface(android.os.IBinder obj) { throw new RuntimeException("stub"); }
/**
 * Overrides IInterface.asBinder. The body throws RuntimeException, so callers cannot reach the
 * Stub's binder through this method.
 */
@Override public android.os.IBinder asBinder() { throw new RuntimeException("stub"); }
/**
 * Binder invokes onTransact for each incoming transaction, passing the transaction code, the
 * argument parcel, the parcel for the reply and the call flags. It reads the boolean result as
 * whether the code was handled. Here every code ends in a RuntimeException, so no transaction is
 * dispatched to any service method.
 */
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException { throw new RuntimeException("stub"); }

/** Remote-side proxy that forwards calls over the binder. */
static class Proxy implements IScanService
{

	public IBinder asBinder() {
		throw new RuntimeException("stub");
	}

	/**
	 * Takes an int transaction value and answers with a boolean. RuntimeException is unchecked, so
	 * a caller that catches only RemoteException around this or any other Proxy call will not
	 * intercept what these bodies throw.
	 */
	@Override
	public boolean supportsTransaction(int transaction) throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Reports enablement as an int, while setScannerEnabled takes a boolean. The interface fixes
	 * no range for the result, so a caller must not assume it is limited to 0 and 1.
	 */
	@Override
	public int isScannerEnabled() throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Returns an int although the input is a single boolean. Nothing in the interface gives that
	 * int a meaning, so callers should not branch on particular values without the implementing
	 * side's definition.
	 */
	@Override
	public int setScannerEnabled(boolean fEnable)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Both the symbology and the on/off choice arrive as ints, unlike the boolean flags other
	 * setters take. The types allow any int for either, so range checking, if any, belongs to an
	 * implementing class.
	 */
	@Override
	public int enableSymbology(int iSym, int iEnable)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Takes a boolean[], the same type returned by getSupportedSymbologies and
	 * getEnabledSymbologies. The signature fixes no length and does not exclude null or an empty
	 * array.
	 */
	@Override
	public int enableSymbologySet(boolean[] rgfEnable)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Takes no argument and answers with an int. There is no scan handle in the result, so later
	 * calls such as cancelScan cannot name a particular scan.
	 */
	@Override
	public int startScan() throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * iTimeout is a bare int with no unit in its type. Zero and negative values are not ruled out
	 * by the signature.
	 */
	@Override
	public int startScanWithTimeout(int iTimeout)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Mirrors startScan in shape: no argument, an int back.
	 */
	@Override
	public int cancelScan() throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * The result type is boolean[], so the only per-entry information the signature carries is
	 * true or false. Its length is not fixed here.
	 */
	@Override
	public boolean[] getSupportedSymbologies() throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Returns the same boolean[] type as getSupportedSymbologies, which lets a caller compare the
	 * two arrays position by position if an implementation keeps their lengths equal.
	 */
	@Override
	public boolean[] getEnabledSymbologies() throws RemoteException {
		throw new RuntimeException("stub");
	}

	public String getInterfaceDescriptor() {
		throw new RuntimeException("stub");
	}

	/**
	 * Takes a boolean and returns an int, the same shape as setFailedBeepEnabled below.
	 */
	@Override
	public int setSuccessBeepEnabled(boolean fEnable)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int setFailedBeepEnabled(boolean fEnable)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * android.net.Uri is Parcelable, which is what lets it appear in a binder method signature.
	 * The parameter type does not exclude null.
	 */
	@Override
	public int setSuccessBeepUri(Uri uri) throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int setFailedBeepUri(Uri uri) throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * One of the few queries here that returns a plain boolean rather than an int. setPrefix below
	 * has no parameter or return type that depends on it.
	 */
	@Override
	public boolean supportsPrefix() throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * The prefix travels as a java.lang.String. Empty and null strings are not excluded by the
	 * type.
	 */
	@Override
	public int setPrefix(String Prefix) throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public boolean supportsSuffix() throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int setSuffix(String Suffix) throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Mode is a bare int, and this interface declares no constants for its values. The matching
	 * getter returns an int in the same form.
	 */
	@Override
	public int setBarcodeOutputMode(int Mode) throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int getBarcodeOutputMode() throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * From here the Proxy methods follow a per-symbology Get/Set naming pattern. Getters of on/off
	 * options return int rather than boolean, even where the matching setter takes a boolean.
	 */
	@Override
	public int AztecGetRunesEnabled() throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int AztecSetRunesEnabled(boolean fEnable)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * A getter with no parameters. Its setter below takes a boolean.
	 */
	@Override
	public int BPOGetTransmitCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int BPOSetTransmitCheckDigit(boolean fTransmit)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * The first of three Codabar getters. Each has a matching setter further down, in the same
	 * order as the interface lists them.
	 */
	@Override
	public int CodabarGetCLSISystem()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int CodabarGetTransmitCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int CodabarGetVerifyCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int CodabarSetCLSISystem(boolean fValue)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int CodabarSetTransmitCheckDigit(
			boolean fTransmit) throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Unlike the other Codabar setters, this one takes an int named CheckDigitCount rather than a
	 * boolean. The type does not rule out zero or negative counts.
	 */
	@Override
	public int CodabarSetVerifyCheckDigit(
			int CheckDigitCount) throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Read-length methods exchange an int[]. The interface fixes neither the array length nor the
	 * order or meaning of its values, and null is not excluded.
	 */
	@Override
	public int[] Code11GetReadLengths() throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Code11GetTransmitCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Code11GetVerifyCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Accepts the same int[] form that Code11GetReadLengths returns, so a caller can read, adjust
	 * and write back the array.
	 */
	@Override
	public int Code11SetReadLengths(int[] rgiLengths)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Code11SetTransmitCheckDigit(boolean fTransmit)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Code11SetVerifyCheckDigit(int Mode)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Returns the FNC1 setting as an int. Code128SetFNC1Char below takes it as an int too, not a
	 * char, so values beyond the char range are not excluded by the type.
	 */
	@Override
	public int Code128GetFNC1Char() throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Code128GetVerifyCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Code128SetFNC1Char(int Character)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Code128SetVerifyCheckDigit(int Mode)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Code39 keeps three Get/Set pairs, matching the pattern of Code11 and Interleaved2Of5.
	 */
	@Override
	public int Code39GetFullASCIIMode()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Code39GetTransmitCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Code39GetVerifyCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Code39SetFullASCIIMode(
			boolean FullASCIIMode) throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Code39SetTransmitCheckDigit(boolean fTransmit)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Code39SetVerifyCheckDigit(int Mode)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int[] Code93GetReadLengths() throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Code93SetReadLengths(int[] rgiLengths)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Takes no argument and returns an int. Its setter below takes a boolean fMirrored.
	 */
	@Override
	public int DatamatrixGetReadMirrored()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int DatamatrixSetReadMirrored(boolean fMirrored)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Returns the EAN128 GTIN option as an int. The setter below takes a boolean.
	 */
	@Override
	public int EAN128GetTransmitGTIN() throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int EAN128SetTransmitGTIN(boolean fTransmit)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int EAN13GetTransmitCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int EAN13SetTransmitCheckDigit(boolean fTransmit)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int EAN8GetTransmitCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int EAN8SetTransmitCheckDigit(boolean fTransmit)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * The ISBT methods come before the Interleaved2Of5 ones here, while the interface lists them
	 * the other way round. Java binds overrides by signature, so declaration order has no effect
	 * on which method runs.
	 */
	@Override
	public int ISBTGetConcatenationMode()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int ISBTGetVerifyConcatenation()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Mode is a bare int, while the verify option next to it is a boolean. The two settings
	 * therefore take different kinds of input.
	 */
	@Override
	public int ISBTSetConcatenationMode(int Mode)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int ISBTSetVerifyConcatenation(boolean fVerify)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int[] Interleaved2Of5GetReadLengths()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Interleaved2Of5GetTransmitCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Interleaved2Of5GetVerifyCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Interleaved2Of5SetReadLengths(
			int[] rgiLengths) throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Interleaved2Of5SetTransmitCheckDigit(
			boolean fTransmit) throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Interleaved2Of5SetVerifyCheckDigit(int Mode)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Matrix2Of5 exposes only read lengths, with no check-digit methods, unlike Interleaved2Of5
	 * and Straight2Of5.
	 */
	@Override
	public int[] Matrix2Of5GetReadLengths()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Matrix2Of5SetReadLengths(int[] rgiLengths)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int[] MSIGetReadLengths() throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int MSIGetTransmitCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int MSIGetVerifyCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int MSISetReadLengths(int[] rgiLengths)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int MSISetTransmitCheckDigit(boolean fTransmit)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int MSISetVerifyCheckDigit(int Mode)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Planet and Postnet each expose only a transmit-check-digit pair.
	 */
	@Override
	public int PlanetGetTransmitCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int PlanetSetTransmitCheckDigit(boolean fTransmit)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * Plessey has read lengths and transmit-check-digit methods but no verify-check-digit pair.
	 */
	@Override
	public int[] PlesseyGetReadLengths()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int PlesseyGetTransmitCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int PlesseySetReadLengths(int[] rgiLengths)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int PlesseySetTransmitCheckDigit(
			boolean fTransmit) throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int PostnetGetTransmitCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int PostnetSetTransmitCheckDigit(boolean fTransmit)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * QRCode exposes only read lengths, in the same int[] form as the linear symbologies above.
	 */
	@Override
	public int[] QRCodeGetReadLengths() throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int QRCodeSetReadLengths(int[] rgiLengths)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int[] Straight2Of5GetReadLengths()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Straight2Of5GetTransmitCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Straight2Of5GetVerifyCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Straight2Of5SetReadLengths(
			int[] rgiLengths) throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Straight2Of5SetTransmitCheckDigit(
			boolean fTransmit) throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int Straight2Of5SetVerifyCheckDigit(int Mode)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * The Telepen format is exchanged as a bare int in both directions. This interface declares no
	 * constants for its values.
	 */
	@Override
	public int TelepenGetFormat() throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int[] TelepenGetReadLengths()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int TelepenSetFormat(int Format)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int TelepenSetReadLengths(int[] rgiLengths)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * UPCA and UPCE each have two Get/Set pairs, one for the check digit and one for the number
	 * system. The setters take booleans and the getters return ints.
	 */
	@Override
	public int UPCAGetTransmitCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int UPCAGetTransmitNumberSystem()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int UPCASetTransmitCheckDigit(boolean fTransmit)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int UPCASetTransmitNumberSystem(boolean fSystem)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int UPCEGetTransmitCheckDigit()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int UPCEGetTransmitNumberSystem()
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	@Override
	public int UPCESetTransmitCheckDigit(boolean fTransmit)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

	/**
	 * The last Proxy method. Like every other one it throws RuntimeException before touching its
	 * argument.
	 */
	@Override
	public int UPCESetTransmitNumberSystem(boolean fSystem)
			throws RemoteException {
		throw new RuntimeException("stub");
	}

}
}
/**
 * The abstract operations that every implementation, including any concrete Stub subclass, must
 * supply. Most return int, and the rest return boolean, boolean[] or int[].
 */
public boolean supportsTransaction(int transaction) throws android.os.RemoteException;
public int isScannerEnabled() throws android.os.RemoteException;
public int setScannerEnabled(boolean fEnable) throws android.os.RemoteException;
/**
 * Two int parameters, so both the symbology and the enable choice can carry any int value.
 */
public int enableSymbology(int iSym, int iEnable) throws android.os.RemoteException;
public int enableSymbologySet(boolean[] rgfEnable) throws android.os.RemoteException;
public int startScan() throws android.os.RemoteException;
public int startScanWithTimeout(int iTimeout) throws android.os.RemoteException;
public int cancelScan() throws android.os.RemoteException;
public boolean[] getSupportedSymbologies() throws android.os.RemoteException;
public boolean[] getEnabledSymbologies() throws android.os.RemoteException;
public int setSuccessBeepEnabled(boolean fEnable) throws android.os.RemoteException;
public int setFailedBeepEnabled(boolean fEnable) throws android.os.RemoteException;
/**
 * The two Uri setters share one shape. Each takes an android.net.Uri and returns an int.
 */
public int setSuccessBeepUri(android.net.Uri uri) throws android.os.RemoteException;
public int setFailedBeepUri(android.net.Uri uri) throws android.os.RemoteException;
public boolean supportsPrefix() throws android.os.RemoteException;
public int setPrefix(java.lang.String Prefix) throws android.os.RemoteException;
public boolean supportsSuffix() throws android.os.RemoteException;
public int setSuffix(java.lang.String Suffix) throws android.os.RemoteException;
/**
 * The output mode is set and read as the same bare int type.
 */
public int setBarcodeOutputMode(int Mode) throws android.os.RemoteException;
public int getBarcodeOutputMode() throws android.os.RemoteException;
public int AztecGetRunesEnabled() throws android.os.RemoteException;
public int AztecSetRunesEnabled(boolean fEnable) throws android.os.RemoteException;
public int BPOGetTransmitCheckDigit() throws android.os.RemoteException;
public int BPOSetTransmitCheckDigit(boolean fTransmit) throws android.os.RemoteException;
public int CodabarGetCLSISystem() throws android.os.RemoteException;
public int CodabarGetTransmitCheckDigit() throws android.os.RemoteException;
public int CodabarGetVerifyCheckDigit() throws android.os.RemoteException;
public int CodabarSetCLSISystem(boolean fValue) throws android.os.RemoteException;
public int CodabarSetTransmitCheckDigit(boolean fTransmit) throws android.os.RemoteException;
public int CodabarSetVerifyCheckDigit(int CheckDigitCount) throws android.os.RemoteException;
/**
 * Every ReadLengths getter returns int[] and every ReadLengths setter takes int[]. That holds
 * across Code11, Code93, Interleaved2Of5, Matrix2Of5, MSI, Plessey, QRCode, Straight2Of5 and
 * Telepen.
 */
public int[] Code11GetReadLengths() throws android.os.RemoteException;
public int Code11GetTransmitCheckDigit() throws android.os.RemoteException;
public int Code11GetVerifyCheckDigit() throws android.os.RemoteException;
public int Code11SetReadLengths(int[] rgiLengths) throws android.os.RemoteException;
public int Code11SetTransmitCheckDigit(boolean fTransmit) throws android.os.RemoteException;
public int Code11SetVerifyCheckDigit(int Mode) throws android.os.RemoteException;
public int Code128GetFNC1Char() throws android.os.RemoteException;
public int Code128GetVerifyCheckDigit() throws android.os.RemoteException;
/**
 * The FNC1 character is declared as an int, so the signature allows values a char could not hold.
 */
public int Code128SetFNC1Char(int Character) throws android.os.RemoteException;
public int Code128SetVerifyCheckDigit(int Mode) throws android.os.RemoteException;
public int Code39GetFullASCIIMode() throws android.os.RemoteException;
public int Code39GetTransmitCheckDigit() throws android.os.RemoteException;
public int Code39GetVerifyCheckDigit() throws android.os.RemoteException;
public int Code39SetFullASCIIMode(boolean FullASCIIMode) throws android.os.RemoteException;
public int Code39SetTransmitCheckDigit(boolean fTransmit) throws android.os.RemoteException;
public int Code39SetVerifyCheckDigit(int Mode) throws android.os.RemoteException;
public int[] Code93GetReadLengths() throws android.os.RemoteException;
public int Code93SetReadLengths(int[] rgiLengths) throws android.os.RemoteException;
public int DatamatrixGetReadMirrored() throws android.os.RemoteException;
public int DatamatrixSetReadMirrored(boolean fMirrored) throws android.os.RemoteException;
public int EAN128GetTransmitGTIN() throws android.os.RemoteException;
public int EAN128SetTransmitGTIN(boolean fTransmit) throws android.os.RemoteException;
public int EAN13GetTransmitCheckDigit() throws android.os.RemoteException;
public int EAN13SetTransmitCheckDigit(boolean fTransmit) throws android.os.RemoteException;
public int EAN8GetTransmitCheckDigit() throws android.os.RemoteException;
public int EAN8SetTransmitCheckDigit(boolean fTransmit) throws android.os.RemoteException;
public int[] Interleaved2Of5GetReadLengths() throws android.os.RemoteException;
public int Interleaved2Of5GetTransmitCheckDigit() throws android.os.RemoteException;
public int Interleaved2Of5GetVerifyCheckDigit() throws android.os.RemoteException;
public int Interleaved2Of5SetReadLengths(int[] rgiLengths) throws android.os.RemoteException;
public int Interleaved2Of5SetTransmitCheckDigit(boolean fTransmit) throws android.os.RemoteException;
public int Interleaved2Of5SetVerifyCheckDigit(int Mode) throws android.os.RemoteException;
/**
 * Here the ISBT group follows Interleaved2Of5, the reverse of Proxy's order. Matching is by
 * signature, so the orders need not agree.
 */
public int ISBTGetConcatenationMode() throws android.os.RemoteException;
public int ISBTGetVerifyConcatenation() throws android.os.RemoteException;
public int ISBTSetConcatenationMode(int Mode) throws android.os.RemoteException;
public int ISBTSetVerifyConcatenation(boolean fVerify) throws android.os.RemoteException;
public int[] Matrix2Of5GetReadLengths() throws android.os.RemoteException;
public int Matrix2Of5SetReadLengths(int[] rgiLengths) throws android.os.RemoteException;
public int[] MSIGetReadLengths() throws android.os.RemoteException;
public int MSIGetTransmitCheckDigit() throws android.os.RemoteException;
public int MSIGetVerifyCheckDigit() throws android.os.RemoteException;
public int MSISetReadLengths(int[] rgiLengths) throws android.os.RemoteException;
public int MSISetTransmitCheckDigit(boolean fTransmit) throws android.os.RemoteException;
public int MSISetVerifyCheckDigit(int Mode) throws android.os.RemoteException;
public int PlanetGetTransmitCheckDigit() throws android.os.RemoteException;
public int PlanetSetTransmitCheckDigit(boolean fTransmit) throws android.os.RemoteException;
public int[] PlesseyGetReadLengths() throws android.os.RemoteException;
public int PlesseyGetTransmitCheckDigit() throws android.os.RemoteException;
public int PlesseySetReadLengths(int[] rgiLengths) throws android.os.RemoteException;
public int PlesseySetTransmitCheckDigit(boolean fTransmit) throws android.os.RemoteException;
public int PostnetGetTransmitCheckDigit() throws android.os.RemoteException;
public int PostnetSetTransmitCheckDigit(boolean fTransmit) throws android.os.RemoteException;
public int[] QRCodeGetReadLengths() throws android.os.RemoteException;
public int QRCodeSetReadLengths(int[] rgiLengths) throws android.os.RemoteException;
public int[] Straight2Of5GetReadLengths() throws android.os.RemoteException;
public int Straight2Of5GetTransmitCheckDigit() throws android.os.RemoteException;
public int Straight2Of5GetVerifyCheckDigit() throws android.os.RemoteException;
public int Straight2Of5SetReadLengths(int[] rgiLengths) throws android.os.RemoteException;
public int Straight2Of5SetTransmitCheckDigit(boolean fTransmit) throws android.os.RemoteException;
public int Straight2Of5SetVerifyCheckDigit(int Mode) throws android.os.RemoteException;
/**
 * Telepen pairs a format int with read lengths instead of check-digit options.
 */
public int TelepenGetFormat() throws android.os.RemoteException;
public int[] TelepenGetReadLengths() throws android.os.RemoteException;
public int TelepenSetFormat(int Format) throws android.os.RemoteException;
public int TelepenSetReadLengths(int[] rgiLengths) throws android.os.RemoteException;
public int UPCAGetTransmitCheckDigit() throws android.os.RemoteException;
public int UPCAGetTransmitNumberSystem() throws android.os.RemoteException;
public int UPCASetTransmitCheckDigit(boolean fTransmit) throws android.os.RemoteException;
public int UPCASetTransmitNumberSystem(boolean fSystem) throws android.os.RemoteException;
/**
 * The UPCE methods mirror the four UPCA methods above in parameter and return types.
 */
public int UPCEGetTransmitCheckDigit() throws android.os.RemoteException;
public int UPCEGetTransmitNumberSystem() throws android.os.RemoteException;
public int UPCESetTransmitCheckDigit(boolean fTransmit) throws android.os.RemoteException;
/**
 * The final declaration: a boolean goes in and an int comes back, like the other transmit-option
 * setters.
 */
public int UPCESetTransmitNumberSystem(boolean fSystem) throws android.os.RemoteException;
}
