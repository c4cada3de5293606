/*
 * Turns NMEA text sentences into GGA, GSA, GSV, GST, RMC, VTG and PLTIT objects held in fields.
 * parseSentence rejects binary or non-ASCII input and then checks the XOR checksum, the talker and
 * the comma count. It then dispatches on the identifier's suffix to a parse method that walks the
 * comma-separated fields with a splitter and replaces the stored object. GSA and GSV sentences
 * come in groups, so they are collected in GsaList and GsvList, and the arrays are read from
 * those. The GGA, RMC and VTG getters return null for objects older than nmeaTimeout milliseconds,
 * measured with getCurrentTime.
 */
package pl.com.norveno.android.libs.gps.nmea;

import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class NmeaParser {

	private static final String TAG = NmeaParser.class.getSimpleName();

	private static final boolean debugMode = false;

	protected GSV[] gsv;
	private VTG vtg;
	private RMC rmc;
	private GSA[] gsa;
	protected GsaList tempGsa;
	private GsvList tempGsvList;

	private GGA gga;
	private GST gst;
	private PLTIT pltit;

	/**
	 * Age limit in milliseconds for cached sentences; the GSV list is built with three times this
	 * value.
	 */
	protected final int nmeaTimeout;

	public NmeaParser(int nmeaTimeout){
		this.nmeaTimeout = nmeaTimeout; 
	}

	/**
	 * XORs every character between the leading '$' and the first '*' (or the end) and compares the
	 * hex result, case-insensitively, with the sentence's last two characters. For "$AB*03",
	 * 0x41^0x42 = 0x03, which becomes "3" and is padded to "03", so it passes. A sentence without
	 * '$' always fails.
	 */
	private boolean computeChecksum(String sentence) {
		if (sentence.length() < 2)
			return false;
		String checkSum = sentence.substring(sentence.length() - 2);
		int sum = 0;
		if (sentence.startsWith("$")) {
			sentence = sentence.substring(1, sentence.length()); 
			int end = sentence.indexOf('*'); 
			if (end == -1)
				end = sentence.length(); 

			for (int i = 0; i < end; i++)
				sum = sum ^ sentence.charAt(i);
			String hex = Integer.toHexString(sum);
			if (hex.length() == 1) hex = "0" + hex;

			if (hex.equalsIgnoreCase(checkSum))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	public PLTIT getPltit() {
		return pltit;
	}

	/**
	 * Clears the cached fix once its receipt time is more than nmeaTimeout ms behind
	 * getCurrentTime, so a stale GGA is returned as null until a new one is parsed.
	 */
	public GGA getGga() {
		if (gga!=null)
		{
			long currentTime = getCurrentTime();
			if (currentTime - gga.dataTime > nmeaTimeout)
			{
				gga = null;
			}
		}
		return gga;
	}

	public GST getGST() {
		return gst;
	}


	public GSA[] getGsa() {
		// Copies the group only while tempGsa is still valid for nmeaTimeout; otherwise the
		// previously copied array, or null before any, is returned unchanged.
		if ( tempGsa != null && tempGsa.isValid(nmeaTimeout) ){
			gsa = tempGsa.getGsa();
		}
		return gsa;
	}

	/**
	 * Null until the first GSV sentence; after that, the array rebuilt by parseGsv, which is empty
	 * when the collected list has expired.
	 */
	public GSV[] getGsv() {
		return gsv;
	}

	public RMC getRmc() {
		// Same expiry rule as getGga, based on the RMC's dataTime.
		if (rmc != null){
			long currentTime = getCurrentTime();
			if (currentTime - rmc.dataTime > nmeaTimeout)
			{
				rmc = null;
			}
		}
		return rmc;
	}

	public VTG getVtg() {
		// Same expiry rule as getGga, based on the VTG's dataTime.
		if (vtg != null){
			long currentTime = getCurrentTime();
			if (currentTime - vtg.dataTime > nmeaTimeout)
			{
				vtg = null;
			}
		}
		return vtg;
	}


	/**
	 * Parses in list order and ignores each result, so a later sentence of the same type
	 * overwrites an earlier one.
	 */
	public void setSentences(List<String> sentences){
		for (int i = 0; i < sentences.size(); i++) {
			parseSentence(sentences.get(i));
		}

	}



	/**
	 * Cuts three characters ('*' plus two hex digits) from a field that carries the checksum, so
	 * "A*0B" becomes "A". An empty field or "nan" in any case becomes "0", so numeric parsing
	 * always gets a value.
	 */
	protected String getValueString (String s){
		int length = s.length();
		if (length == 0) return "0";
		if (s.contains("*")) s = s.substring(0, s.length() - 3);
		if (StringUtils.isNullOrEmpty(s)) s = "0";
		if(s.equals("")){s="0";}
		if (s.toLowerCase(Locale.ENGLISH).equals("nan")){s="0";}
		return s;
	}

	/**
	 * Applies the same cleaning as getValueString, then parses an int; "" gives 0.
	 */
	protected int getValueInt (String s){
		int length = s.length();
		if (length == 0) return Integer.valueOf("0");

		if (s.contains("*")) s = s.substring(0, s.length() - 3);
		if (StringUtils.isNullOrEmpty(s)) s = "0";
		if(s.equals("")){s="0";}
		if (s.toLowerCase(Locale.ENGLISH).equals("nan")){s="0";}
		return Integer.valueOf(s);
	}

	/**
	 * Returns true only when a known sentence type was dispatched. The checks run before any
	 * splitting, so the parse methods can read their fixed fields without running past the end.
	 */
	public boolean parseSentence(String sentence) {

		if (isBinarySentence(sentence)){
			return false;
		}

//		Check if sequence of characters in received string are equal to that in checksum
		if (computeChecksum(sentence) == false) {
			Log.e(TAG, "Checksum error at: "+sentence );
			return false;
		}

//		Check if number of characters in received string allow to parse string without exception
		if (checkSentenceLength(sentence) == false) {
			return false;
		}


		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(
				',');
		// The leading '$' is dropped so that the first split token is the bare identifier, e.g.
		// "GPVTG".
		splitter.setString(sentence.substring(1));
		String identifier = splitter.next();

		// The talker is the first two characters of the identifier, so PLTIT is parsed only if
		// "PL" is itself a TalkerIdentificator name.
		String talkerId = identifier.substring(0, 2);


		if (!talkerSupported(talkerId)){
			return false;
		}

		TalkerIdentificator talker = TalkerIdentificator.getTalkerIdByName(talkerId);

		if (identifier.endsWith("GGA")) {
			parseGga(splitter);
		} else if (identifier.endsWith("GSA")) {
			parseGsa(splitter, talker);
		} else if (identifier.endsWith("GSV")) {
			parseGsv(splitter, talker);
		} else if (identifier.endsWith("GST")) {
			parseGST(splitter);
		} else if (identifier.endsWith("RMC")) {
			parseRmc(splitter);
		} else if (identifier.endsWith("VTG")) {
			parseVtg(splitter);
		} else if (identifier.equals("PLTIT")) {
			parsePltit(splitter);
		} else {
			return false;
		}
		return true;
	}


	/**
	 * Rejects "$$" and "$BIN" prefixes, and any string that contains at least one character
	 * outside 0x00-0x7F.
	 */
	private boolean isBinarySentence(String sentence) {
		return sentence.startsWith("$$") ||
				sentence.startsWith("$BIN") ||
				sentence.matches("[\\x00-\\x7F]*?[^\\x00-\\x7F]+.*?");
	}

	private boolean talkerSupported (String talkerId){
		TalkerIdentificator[] talkers = TalkerIdentificator.values();
		for (TalkerIdentificator t: talkers) {
			if (t.toString().equals(talkerId) ){
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts commas across the whole sentence, identifier included, and compares the count with
	 * each type's expected value. An unknown identifier returns false without logging.
	 */
	private boolean checkSentenceLength(String sentence) {
		if (sentence.length() <= 1 || sentence.contains(",")==false) {
			Log.e(TAG, "Sentence length error at: "+sentence );
			return false;
		}

		int commas = StringUtils.countOccurrences(sentence, ',');
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(
				',');
		splitter.setString(sentence.substring(1));
		String identifier = splitter.next();
		if (identifier.endsWith("GGA")) {
			if (GGA.NUMBER_OF_SUBSTRINGS == commas) return true;
		} else if (identifier.endsWith("GSA")) {
			if (GSA.NUMBER_OF_SUBSTRINGS == commas || GSA.ALT_NUMBER_OF_SUBSTRINGS == commas) return true;		
		} else if (identifier.endsWith("GSV")) {
			if (isGSVsentenceCorrect(commas)) return true;
		} else if (identifier.endsWith("GST")) {
			if (GST.NUMBER_OF_STRINGS == commas) return true;
		} else if (identifier.endsWith("RMC")) {
			if (RMC.validSentenceLength(commas)) return true;
		} else if (identifier.endsWith("VTG")) {
			if (VTG.NUMBER_OF_SUBSTRINGS == commas) return true;
		} else if (identifier.equals("PLTIT")) {
			if (PLTIT.NUMBER_OF_SUBSTRINGS == commas) return true;
		} else {
			return false;
		}
		Log.e(TAG, "Sentence length error at: "+sentence );
		return false;
	}

	private boolean isGSVsentenceCorrect (int NumberOfCommas){
		// 3 header fields, then 4 fields per satellite, optionally one extra field
		if ( (NumberOfCommas - GSV.MIN_NUMBER_OF_SUBSTRINGS) % GSV.NUMBER_OF_SUBSTRINGS_PER_SAT == 0 ){
			return true;
		}
		// The second test accepts one extra trailing field after the satellite blocks.
		if ( (NumberOfCommas -1 - GSV.MIN_NUMBER_OF_SUBSTRINGS) % GSV.NUMBER_OF_SUBSTRINGS_PER_SAT == 0 ){
			return true;
		}
		return false;
	}

	/**
	 * Only an "HV" message replaces pltit; any other message leaves the previous object in place.
	 * Each unit is kept as the first character of its field.
	 */
	private void parsePltit(
			TextUtils.SimpleStringSplitter splitter) {
		if (getValueString(splitter.next()).trim().equals("HV")) {
			pltit = new PLTIT();

			pltit.setMessage("HV");
			pltit.setDistance(Double.valueOf(getValueString(splitter.next())));
			pltit.setDistanceUnit(getValueString(splitter.next()).charAt(0));
			pltit.setAzimuth(Double.valueOf(getValueString(splitter.next())));
			pltit.setAzimuthUnit(getValueString(splitter.next()).charAt(0));
			pltit.setInclination(Double.valueOf(getValueString(splitter.next())));
			pltit.setInclinationUnit(getValueString(splitter.next()).charAt(0));
			pltit.setSlope(Double.valueOf(getValueString(splitter.next())));
			pltit.setSlopeUnit(getValueString(splitter.next()).charAt(0));
		}
	}


	/**
	 * The unit letters are read and discarded; the mode comes from the last field, with its
	 * checksum cut by getValueString.
	 */
	private void parseVtg(TextUtils.SimpleStringSplitter splitter) {
		//$GPVTG,025.71,T,,M,0.04,N,0.07,K,A*0B	
		double bearing = Double.valueOf(getValueString(splitter.next()));
		splitter.next(); //T
		double magn = Double.valueOf(getValueString(splitter.next()));
		splitter.next(); //M
		double speedKnots = Double.valueOf(getValueString(splitter.next()));
		splitter.next(); //N
		double speedKm = Double.valueOf(getValueString(splitter.next()));
		splitter.next(); //K
		char mode = getValueString(splitter.next()).charAt(0);

		vtg = new VTG(getCurrentTime(), bearing, magn, speedKnots, speedKm, mode);
	}

	private void parseRmc(TextUtils.SimpleStringSplitter splitter) {
		Calendar timeoffix = Calendar.getInstance();
		Calendar date = Calendar.getInstance();


		String time = getValueString(splitter.next());
		// A field of at least hhmmss sets the hour, minute and second on a calendar with a zero
		// date; for example, "123519" gives 12:35:19.
		if (time.length() >= 6)
			timeoffix.set(0, 0, 0, getValueInt(time.substring(0, 2)), getValueInt(time.substring(2, 4)),
					getValueInt(time.substring(4, 6)));
		else
			timeoffix.set(0, 0, 0);
		char status = getValueString(splitter.next()).charAt(0);
		double lat = Double.valueOf(getValueString(splitter.next()));
		char latDir = getValueString(splitter.next()).charAt(0);
		double lon = Double.valueOf(getValueString(splitter.next()));
		char lonDir = getValueString(splitter.next()).charAt(0);
		double speed = Double.valueOf(getValueString(splitter.next()));
		double bearing = Double.valueOf(getValueString(splitter.next()));
		String stringdate = getValueString(splitter.next());
		// The date field is ddmmyy, so year, month and day come from positions 4-6, 2-4 and 0-4.
		// The two-digit year is taken as 20yy and the 1-based month is made 0-based for Calendar.
		if (stringdate.length() >= 6)
			date.set(2000 + getValueInt(stringdate.substring(4, 6)), getValueInt(stringdate.substring(2, 4)) - 1, getValueInt(stringdate.substring(0, 2)));
		else
			date.set(0, 0, 0);
		double magn = Double.valueOf(getValueString(splitter.next()));
		char magnDir = getValueString(splitter.next()).charAt(0);

		rmc = new RMC(getCurrentTime(), timeoffix, status, lat, latDir, lon, lonDir, speed,
				bearing, date, magn, magnDir);		
	}

	/**
	 * Skips the five leading fields and keeps only the latitude, longitude and altitude
	 * deviations. If either of the first two is empty, an all-zero GST is stored.
	 */
	private void parseGST(TextUtils.SimpleStringSplitter splitter) {
		splitter.next(); //time
		splitter.next(); //RMS value of std dev
		splitter.next(); //std dev of semi major axis
		splitter.next(); //std dev of semi minor axis
		splitter.next(); //orientation of semi major axis
		try {
			String latStdDev = splitter.next();
			String lonStdDev = splitter.next();
			if(latStdDev.isEmpty() || lonStdDev.isEmpty()){
				gst = new GST(0, 0, 0);
			}else{
				double latitude = Double.valueOf(latStdDev);
				double longitude = Double.valueOf(lonStdDev);
				// The altitude field is the last one and carries the checksum, so it goes through
				// getValueString.
				double altitude = Double.valueOf(getValueString(splitter.next()));
				gst = new GST(latitude, longitude, altitude);
			}
		} catch (NumberFormatException nfe) {
			Log.w(TAG, "Cannot parse GST sentence");
		}		
	}

	/**
	 * The header gives the total number of sentences in the group, this sentence's number and the
	 * count of satellites in view. The following four-field blocks become one GSV that is added to
	 * tempGsvList.
	 */
	protected void parseGsv(TextUtils.SimpleStringSplitter splitter, TalkerIdentificator TalkerID) {
		int totalSentences = getValueInt(splitter.next());
		int gsvNumber = getValueInt(splitter.next());
		
		if (tempGsvList == null){
			tempGsvList = new GsvList(nmeaTimeout * 3);
		}
		
		int count = Integer.valueOf(getValueString(splitter.next()));

		GSV newGsv = null;
		
		if (count > 0) {
			String nextStr;
			while (splitter.hasNext()) {
				nextStr = splitter.next();
				// A field with '*' in the PRN position is a trailing field that carries the
				// checksum; it is skipped.
				if (nextStr.contains("*")) continue;
				nextStr = getValueString(nextStr);
				// An empty PRN becomes "0" and marks an empty slot.
				if (nextStr.equals("0")) {
					// skip elevation, azimuth and signal of an empty satellite slot
					for (int i = 0; i < 3; i++) {
						splitter.next();
					}
				} else {
					int prn = Integer.valueOf(nextStr);
					if( splitter.hasNext() ){
						double elevation = Double.valueOf(getValueString(splitter.next()));
						double azimuth = Double
								.valueOf(getValueString(splitter.next()));
						double signal = Double.valueOf(getValueString(splitter.next()));
						
						// The first satellite creates the GSV with the header values; later ones
						// are appended to its detail list.
						if(newGsv==null){
							newGsv = new GSV(getCurrentTime(), count, new GSV.GSVSingleSatDetails(TalkerID.constellation, prn, elevation, azimuth, signal), TalkerID.constellation, gsvNumber, totalSentences);
						}else{
							GSV.GSVSingleSatDetails gssd = new GSV.GSVSingleSatDetails(TalkerID.constellation, prn, elevation, azimuth, signal);
							newGsv.gsvSingleSatDetailsList.add(gssd);
						}
						
					}

				}				

			}
		}
		
		if (newGsv != null){
			tempGsvList.addGsv(newGsv);
		}

		// The published array is rebuilt while holding this object's lock.
		synchronized (this) {
			gsv = prepareGsvArray();
		}	
	
	}

	/**
	 * Gives an empty array, not null, when no list exists or it has expired.
	 */
	protected GSV[] prepareGsvArray() {
		if (tempGsvList!=null && tempGsvList.isValid()) {
			return tempGsvList.getGsvArray();
		}else return new GSV [0];
	}

	protected void parseGsa(TextUtils.SimpleStringSplitter splitter, TalkerIdentificator talker) {

		long updateTime = new Date().getTime();

		// There are always twelve PRN slots; an empty slot is stored as 0.
		int[] prn = new int[12];

		char modeLetter = getValueString(splitter.next()).charAt(0);

		char mode = getValueString(splitter.next()).charAt(0);

		for (int i = 0; i < 12; i++) {
			prn[i] = Integer.valueOf(getValueString(splitter.next()));

		}
		double pdop = Double.valueOf(getValueString(splitter.next()));

		double hdop = Double.valueOf(getValueString(splitter.next()));
		double vdop = Double.valueOf(getValueString(splitter.next()));

		// The optional system ID field is allowed by GSA.ALT_NUMBER_OF_SUBSTRINGS in the length
		// check.
		if (splitter.hasNext()) splitter.next(); //systemID - Galileo - NMEA 4.1

		if (tempGsa == null){
			tempGsa = new GsaList ();
		}

		GSA newGSA = new GSA(getCurrentTime(), modeLetter, mode, prn, pdop, hdop, vdop, talker.constellation, updateTime);
		// The GSA is added with the current clock value, which tempGsa.isValid later compares
		// against nmeaTimeout.
		tempGsa.addGsa(newGSA, getCurrentTime());
		
			
		
	}

	/**
	 * The fields are read in order: time, latitude and hemisphere, longitude and hemisphere,
	 * quality, satellite count, HDOP, altitude, geoid separation and station ID. The two unit
	 * fields are discarded.
	 */
	private void parseGga(TextUtils.SimpleStringSplitter splitter) {
		long updateTime = new Date().getTime();
		Calendar gpgga_time = Calendar.getInstance();

		String stringgpgga_time = getValueString(splitter.next());
		if (stringgpgga_time.length() > 1) {
			gpgga_time.set(0, 0, 0, getValueInt(stringgpgga_time.substring(0, 2)),
					getValueInt(stringgpgga_time.substring(2, 4)),
					getValueInt(stringgpgga_time.substring(4, 6)));
		}
		else{
			gpgga_time.set(0,0,0);
		}
		
		double lat = Double.valueOf(getValueString(splitter.next()));
		char lat_dir = getValueString(splitter.next()).charAt(0);
		
		double lon = Double.valueOf(getValueString(splitter.next()));
		char lon_dir = getValueString(splitter.next()).charAt(0);
		
		int quality = Integer.valueOf(getValueString(splitter.next()));
		int satellites = Integer.valueOf(getValueString(splitter.next()));
		double hdop = Double.valueOf(getValueString(splitter.next()));
		double alt = Double.valueOf(getValueString(splitter.next()));
		splitter.next(); //units
		double geoid = Double.valueOf(getValueString(splitter.next()));
		splitter.next(); //units
		double radio_dataAge_ = Double.valueOf(getValueString(splitter.next()));
		String radioID = getValueString(splitter.next());



		gga = new GGA(getCurrentTime(), gpgga_time, lat, lat_dir, lon, lon_dir,
				quality, satellites, hdop, alt, geoid, radio_dataAge_, updateTime, radioID);

	}


	/**
	 * Every dataTime and expiry check goes through this method, so a subclass can supply another
	 * clock. The updateTime values in parseGsa and parseGga call Date directly and do not use it.
	 */
	protected long getCurrentTime(){
		return System.currentTimeMillis();
	}


}
